/*
 * Settings item titled by R.string.pim that shows only a fixed summary from string resources; any
 * other behaviour comes from ContainerPropertyItem.
 */
package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.settings.SettingsProvider;

/**
 * Shown only above feature level 0 (see ContainerSettingsActivity.onRestoreState).
 */
class PimProperty extends ContainerPropertyItem
{
	PimProperty(ContainerSettingsActivity activity, SettingsProvider provider)
	{
		super(activity, provider, R.string.pim);
	}

	@Override
	public String getSummary()
	{
		return getContext().getString(R.string.pim_summary);
	}
}
