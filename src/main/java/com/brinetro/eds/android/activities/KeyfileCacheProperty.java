/*
 * Settings item whose title and summary both come from string resources; it adds no click handling
 * or state of its own, so any further behaviour comes from ContainerPropertyItem.
 */
package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.settings.SettingsProvider;

/**
 * Shown only above feature level 0 (see ContainerSettingsActivity.onRestoreState).
 */
class KeyfileCacheProperty extends ContainerPropertyItem
{
	KeyfileCacheProperty(ContainerSettingsActivity activity, SettingsProvider provider)
	{
		super(activity, provider, R.string.cache_keyfiles);
	}

	@Override
	public String getSummary()
	{
		return getContext().getString(R.string.cache_keyfiles_summary);
	}
}
