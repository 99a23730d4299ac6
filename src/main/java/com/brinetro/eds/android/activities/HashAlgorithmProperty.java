/*
 * Holds the chosen hash in its package field, starting from the open container's hash in
 * loadState. A click lists the format's hashes by label and replaces the choice. Saved state keeps
 * only the label, which is matched against the format's list when the screen is restored.
 */
package com.brinetro.eds.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.settings.SettingsProvider;
import com.brinetro.eds.crypto.hash.RIPEMD160;

import java.security.MessageDigest;
import java.util.List;

/**
 * The hash that derives the header key. It starts as the open container's; "change password"
 * writes the header with the one chosen here.
 */
class HashAlgorithmProperty extends ContainerPropertyItem
{
	HashAlgorithmProperty(ContainerSettingsActivity activity, SettingsProvider provider)
	{
		super(activity, provider, R.string.hash_algorithm);
	}

	@Override
	public String getSummary()
	{
		return hash == null ? null : getLabel(hash);
	}

	@Override
	public void onClick()
	{
		EdsContainer container = getContainer().getEdsContainer();
		if(container == null)
			return;
		final List<MessageDigest> hashes = container.getFormat().getSupportedHashAlgorithms();
		String[] labels = new String[hashes.size()];
		// Hashes are compared by label, not by identity; -1 leaves no item checked when nothing
		// matches.
		int checked = -1;
		for(int i = 0; i < labels.length; i++)
		{
			labels[i] = getLabel(hashes.get(i));
			if(hash != null && labels[i].equals(getLabel(hash)))
				checked = i;
		}
		new AlertDialog.Builder(activity)
			.setTitle(R.string.hash_algorithm)
			.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					hash = hashes.get(which);
					refresh();
					dialog.dismiss();
				}
			})
			.show();
	}

	@Override
	public void loadState()
	{
		EdsContainer container = getContainer().getEdsContainer();
		hash = container == null ? null : container.getHashAlgorithm();
		refresh();
	}

	@Override
	public void saveState(Bundle outState)
	{
		if(hash != null)
			outState.putString("hash", getLabel(hash));
	}

	/**
	 * The chosen hash is looked up by its label among the container format's hashes.
	 */
	@Override
	public void loadState(Bundle state)
	{
		// The container's own hash is loaded first, so an unknown or missing saved label leaves
		// that hash chosen.
		loadState();
		EdsContainer container = getContainer().getEdsContainer();
		String label = state.getString("hash");
		if(container != null && label != null)
			for(MessageDigest md: container.getFormat().getSupportedHashAlgorithms())
				if(label.equals(getLabel(md)))
					hash = md;
		refresh();
	}

	static String getLabel(MessageDigest hash)
	{
		// RIPEMD160 gets a fixed label, and every other hash is shown by the name getAlgorithm
		// returns. The lookups by label in this class rely on this text.
		return hash instanceof RIPEMD160 ? "RIPEMD-160" : hash.getAlgorithm();
	}

	MessageDigest hash;
}
