package com.brinetro.eds.android.helpers.locations;

import android.content.Context;

import com.brinetro.eds.locations.LocationsManager;

/**
 * The service's name of LocationsManager.
 */
public class LocationEvents extends LocationsManager
{
	public LocationEvents(Context context)
	{
		super(context);
	}
}
