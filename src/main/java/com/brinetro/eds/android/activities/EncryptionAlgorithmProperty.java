/*
 * Shows the open container's cipher as its summary, loaded from the container in loadState.
 */
package com.brinetro.eds.android.activities;

import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.settings.SettingsProvider;
import com.brinetro.eds.crypto.CipherAlgorithm;

/**
 * The cipher of the open container. It encrypts the data, so it stays as it is.
 */
class EncryptionAlgorithmProperty extends ContainerPropertyItem
{
	EncryptionAlgorithmProperty(ContainerSettingsActivity activity, SettingsProvider provider)
	{
		super(activity, provider, R.string.encryption_algorithm);
	}

	@Override
	public String getSummary()
	{
		return _name;
	}

	@Override
	public void loadState()
	{
		EdsContainer container = getContainer().getEdsContainer();
		if(container != null)
		{
			CipherAlgorithm alg = container.getEncryptionAlgorithm();
			// The name and mode are joined by a dash, so "AES" and "XTS" give "AES-XTS". With no
			// open container the previous name stays, and it may be null.
			_name = alg.getAlgorithmName() + "-" + alg.getModeName();
		}
		refresh();
	}

	private String _name;
}
