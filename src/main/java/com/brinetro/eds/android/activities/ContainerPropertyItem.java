package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.settings.PropertyItem;
import com.brinetro.eds.android.settings.SettingsProvider;
import com.brinetro.eds.locations.ContainerLocation;

/**
 * A property item of the container settings screen.
 */
abstract class ContainerPropertyItem extends PropertyItem
{
	ContainerPropertyItem(ContainerSettingsActivity activity, SettingsProvider provider, int titleId)
	{
		super(provider, titleId);
		this.activity = activity;
	}

	final ContainerLocation getContainer()
	{
		return (ContainerLocation) activity.getLocation();
	}

	/**
	 * @return the first item of the class in the screen's list
	 */
	final <T> T findProperty(Class<T> cls)
	{
		for(Object item: getHost().getPropertiesManager())
			if(cls.isInstance(item))
				return cls.cast(item);
		return null;
	}

	final ContainerSettingsActivity activity;
}
