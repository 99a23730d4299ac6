package com.brinetro.eds.android.settings;

import android.content.Context;

/**
 * The screen that hosts a list of property items.
 */
public interface SettingsProvider
{
	Context getContext();
	PropertiesManager getPropertiesManager();
}
