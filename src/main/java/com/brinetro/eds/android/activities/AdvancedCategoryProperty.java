/*
 * Heading row titled with the advanced category string, drawing its settings from the given
 * provider.
 */
package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.settings.SettingsProvider;

class AdvancedCategoryProperty extends CategoryProperty
{
	AdvancedCategoryProperty(ContainerSettingsActivity activity, SettingsProvider provider)
	{
		super(provider, R.string.category_advanced);
	}
}
