package com.brinetro.eds.android.settings;

import java.util.Comparator;

/**
 * Orders items by the order PropertiesManager gave them when they were added.
 */
public class PropertyComparator implements Comparator<PropertyItem>
{
	public PropertyComparator(PropertiesManager manager)
	{
	}

	@Override
	public int compare(PropertyItem a, PropertyItem b)
	{
		return Integer.compare(a.getOrder(), b.getOrder());
	}
}
