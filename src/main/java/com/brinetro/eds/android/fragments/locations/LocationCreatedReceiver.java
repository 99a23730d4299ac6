package com.brinetro.eds.android.fragments.locations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the list when a location has been created or removed.
 */
class LocationCreatedReceiver extends BroadcastReceiver
{
	LocationCreatedReceiver(LocationCategoryFragmentBase fragment)
	{
		_fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		_fragment.refreshLocations();
	}

	private final LocationCategoryFragmentBase _fragment;
}
