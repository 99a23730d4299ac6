/*
 * Heading row for the cache settings, using the activity as its settings provider.
 */
package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.R;

class CacheCategoryProperty extends CategoryProperty
{
	CacheCategoryProperty(ContainerSettingsActivity activity)
	{
		super(activity, R.string.category_cache);
	}
}
