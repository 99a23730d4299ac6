package com.brinetro.eds.android.fragments.locations;

import android.support.v4.app.FragmentActivity;

/**
 * Shows the device's storage locations with their paths.
 */
class DeviceLocationsAdapter extends LocationsAdapter
{
	DeviceLocationsAdapter(FragmentActivity context)
	{
		super(context);
	}
}
