package com.brinetro.eds.android.fragments.locations;

import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.locations.Location;

/**
 * Shows the network shares with the share's address.
 */
class SharesAdapter extends LocationsAdapter
{
	SharesAdapter(FragmentActivity context)
	{
		super(context);
	}

	@Override
	protected String getDescription(Location loc)
	{
		return loc.getId();
	}
}
