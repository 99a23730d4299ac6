package com.brinetro.eds.android.activities.filemanager;

import android.net.Uri;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;

/**
 * Opens the location of the activity's data URI; without one the device storage, unless the
 * browser lets the user choose a location first ("select_location").
 */
class OpenLocationTask implements ServiceListener
{
	OpenLocationTask(FileManagerActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		if(_activity.currentLocation != null)
			return;
		try
		{
			Uri uri = _activity.getIntent().getData();
			Location loc;
			if(uri != null)
				loc = service.locationManager.getLocation(uri);
			else if(_activity.getIntent().getBooleanExtra("select_location", false))
				return;
			else
				loc = LocationsManager.getDefaultLocation(_activity);
			_activity.openLocation(loc);
		}
		catch(Exception e)
		{
			ErrorHandler.showError(_activity, e);
		}
	}

	private final FileManagerActivity _activity;
}
