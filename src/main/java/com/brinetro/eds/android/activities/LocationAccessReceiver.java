/*
 * Listens for location broadcasts on behalf of a LocationAccessFragmentActivity. Each intent is
 * matched against the activity's current location by URI, and the activity finishes only when the
 * URIs match and the action is the close or removed broadcast. Intents for other locations, and
 * any that arrive before the activity has a location, are ignored.
 */
package com.brinetro.eds.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;

/**
 * Closes the activity when its location is closed or removed.
 */
class LocationAccessReceiver extends BroadcastReceiver
{
	LocationAccessReceiver(LocationAccessFragmentActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Location loc = _activity.getLocation();
		Uri uri = intent.getParcelableExtra(LocationsManager.EXTRA_LOCATION_URI);
		// An intent without the URI extra never matches, because comparing a URI with null gives
		// false.
		if(loc != null && loc.getUri().equals(uri) &&
				(LocationsManager.BROADCAST_LOCATION_CLOSE.equals(intent.getAction()) || LocationsManager.BROADCAST_LOCATION_REMOVED.equals(intent.getAction())))
			_activity.finish();
	}

	private final LocationAccessFragmentActivity _activity;
}
