package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.settings.PropertyItem;
import com.brinetro.eds.android.settings.SettingsProvider;

/**
 * A heading row of the container settings list.
 */
abstract class CategoryProperty extends PropertyItem
{
	CategoryProperty(SettingsProvider provider, int titleId)
	{
		super(provider, titleId);
	}

	@Override
	public boolean isCategory()
	{
		return true;
	}
}
