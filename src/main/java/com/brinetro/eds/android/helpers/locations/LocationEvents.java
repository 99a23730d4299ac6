package com.brinetro.eds.android.helpers.locations;

import android.content.Context;

import mount.LocationRepository;

/**
 * The service's name of LocationsManager. It is also the other version's LocationRepository, so
 * that the media receiver reloads the service's own list.
 */
public class LocationEvents extends LocationRepository
{
	public LocationEvents(Context context)
	{
		super(context);
	}
}
