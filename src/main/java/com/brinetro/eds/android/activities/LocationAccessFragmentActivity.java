/*
 * Abstract base for activities that work on a single Location. It registers a
 * LocationAccessReceiver for the locations intent filter in onCreate and unregisters it in
 * onDestroy. openLocation takes the URI under "location_uri" from saved state if present,
 * otherwise the intent's data. It then queues an OpenLocationTask. onSaveInstanceState writes the
 * current location's URI under that same key, so a recreated activity reopens the same location.
 */
package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brinetro.eds.android.helpers.ActivityTaskHelper;
import com.brinetro.eds.android.helpers.ServiceHost;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.locations.Location;

public abstract class LocationAccessFragmentActivity extends SherlockFragmentActivity implements ServiceHost
{
	/**
	 * Read by getLocation; while null, onSaveInstanceState stores no URI.
	 */
	public Location location;
	
	/**
	 * Bundle from onCreate, dropped when request 200 returns anything but RESULT_OK.
	 */
	public Bundle savedState;

	protected void onRestoreState(Bundle savedState) {		
	}
	
	protected final ActivityTaskHelper serviceHelper = new ActivityTaskHelper(this);
	@Override
	public final ActivityTaskHelper getServiceHelper()
	{
		return serviceHelper;
	}
	
	public final Location getLocation()
	{
		return location;
	}
	
	protected static Location locationFromUri(OperationsService os, Uri uri)
	{
		// A null URI yields null without touching the service.
		Location loc = null;
		if (uri != null)
			loc = os.locationManager.getLocation(uri);
		return loc;
	}
	
	public final void openLocation(Bundle savedState, boolean recreateOnError)
	{
		Intent intent =getIntent();
        // A saved URI wins over the intent's data, so recreation keeps the location that was open
        // rather than the launch one.
        Uri uri = savedState!=null && savedState.containsKey("location_uri")?(Uri) savedState.getParcelable("location_uri") : intent.getData();
        getServiceHelper().addTask(new OpenLocationTask(this, uri, recreateOnError, savedState));
	}
	
	protected final BroadcastReceiver receiver = new LocationAccessReceiver(this);
	
	protected Location getDefaultLocation()
	{
		return LocationsManager.getDefaultLocation(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) 
	{
        // For request 200 without RESULT_OK, the superclass is not called; every other result goes
        // to super.
        if (requestCode == 200 && resultCode != Activity.RESULT_OK)
        	savedState = null;
        else
        	super.onActivityResult(requestCode, resultCode, result);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Paired with unregisterReceiver in onDestroy; both must stay to avoid leaking the
		// receiver.
		registerReceiver(receiver, LocationsManager.getLocationsIntentFilter());		
		savedState = savedInstanceState;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(receiver);
		serviceHelper.unbind();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Location loc = getLocation();
		if(loc != null)
		{
        	outState.putParcelable("location_uri",loc.getUri());
		}
	}
}
