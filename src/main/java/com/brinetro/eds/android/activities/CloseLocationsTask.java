/*
 * Fills in the close list once the service is bound and hands the arguments to the screen's
 * showCloseTask. The caller's bundle is changed in place, so a missing "location_uris" becomes
 * every listed URI before the close fragment reads it.
 */
package com.brinetro.eds.android.activities;

import android.os.Bundle;

import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.locations.LocationsManager;

/**
 * Starts closing the locations in args; without "location_uris", every location the service
 * holds.
 */
class CloseLocationsTask implements ServiceListener
{
	CloseLocationsTask(LocationsListActivity activity, Bundle args)
	{
		_activity = activity;
		_args = args;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		if(!_args.containsKey("location_uris"))
			_args.putStringArrayList("location_uris", LocationsManager.toUriStrings(service.locationManager.getLocationUris()));
		_activity.showCloseTask(_args);
	}

	private final LocationsListActivity _activity;
	private final Bundle _args;
}
