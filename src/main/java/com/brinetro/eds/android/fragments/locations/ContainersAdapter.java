package com.brinetro.eds.android.fragments.locations;

import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.Location;

/**
 * Shows the containers with the path of the container file.
 */
class ContainersAdapter extends LocationsAdapter
{
	ContainersAdapter(FragmentActivity context)
	{
		super(context);
	}

	@Override
	protected String getDescription(Location loc)
	{
		return ((ContainerLocation)loc).getBaseLocation().toString();
	}
}
