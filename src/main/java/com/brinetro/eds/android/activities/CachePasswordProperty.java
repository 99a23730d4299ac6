/*
 * Settings item for caching the password. Its summary is always the fixed cache password text, not
 * a current value.
 */
package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.settings.SettingsProvider;

/**
 * Shown only above feature level 0 (see ContainerSettingsActivity.onRestoreState).
 */
class CachePasswordProperty extends ContainerPropertyItem
{
	CachePasswordProperty(ContainerSettingsActivity activity, SettingsProvider provider)
	{
		super(activity, provider, R.string.cache_password);
	}

	@Override
	public String getSummary()
	{
		return getContext().getString(R.string.cache_password_summary);
	}
}
