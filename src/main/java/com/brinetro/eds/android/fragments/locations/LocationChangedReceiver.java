package com.brinetro.eds.android.fragments.locations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the list when a location is opened, closed, added, removed or changed.
 */
class LocationChangedReceiver extends BroadcastReceiver
{
	LocationChangedReceiver(OpenableLocationCategoryFragment fragment)
	{
		_fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		_fragment.refreshLocations();
	}

	private final OpenableLocationCategoryFragment _fragment;
}
