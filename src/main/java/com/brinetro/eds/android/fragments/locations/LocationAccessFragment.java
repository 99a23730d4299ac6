/*
 * Base fragment for work on a single location, held in the location field. It registers a receiver
 * for the location manager's broadcasts between onCreate and onDestroy. When an activity started
 * with request code 200 returns RESULT_OK, it queues a ReloadLocationTask on the host's service
 * helper. It saves the location URI under location_uri.
 */
package com.brinetro.eds.android.fragments.locations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.app.SherlockFragment;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceHost;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.locations.Location;

public class LocationAccessFragment extends SherlockFragment
{
	protected Location location;
	
	protected static void onLocationSet()
	{

	}
	
	protected static void onLocationCleared()
	{

	}	

	protected final BroadcastReceiver receiver = new LocationReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The receiver is registered on the activity, and onDestroy unregisters it from that same
		// activity.
		getActivity().registerReceiver(receiver, LocationsManager.getLocationsIntentFilter());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Casts the attached activity to ServiceHost and throws ApplicationException when the fragment
	 * is detached, so onActivityResult shows an error instead of failing on null.
	 */
	protected final ServiceHost getServiceHost() throws ApplicationException
	{
		FragmentActivity act = getActivity();
		if(act==null)
			throw new ApplicationException("Not attached to activity");
		return (ServiceHost)act;
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(requestCode == 200)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				try
				{
					getServiceHost().getServiceHelper().addTask(new ReloadLocationTask(this));
				}
				catch (ApplicationException e)
				{
					ErrorHandler.showError(e);
				}
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// location must be set by the time state is saved, because its URI is read without a
		// check.
		outState.putParcelable("location_uri", location.getUri());
	}
}
