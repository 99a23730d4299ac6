/*
 * Fills the platform two-line list item: the title goes into the upper line and the description
 * into the lower one. When a mountable location is open, its description is wrapped in the
 * open-state string.
 */
package com.brinetro.eds.android.fragments.locations;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brinetro.eds.android.R;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.MountableLocation;

/**
 * Shows each location as its title over its description; an open (or mounted) location is marked
 * open.
 */
class LocationsAdapter extends ArrayAdapter<Location>
{
	LocationsAdapter(FragmentActivity context)
	{
		// The base adapter first puts the item's toString() into text1, and getView then
		// overwrites it with the title.
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		Location loc = getItem(position);
		((TextView)v.findViewById(android.R.id.text1)).setText(loc.getTitle());
		String description = getDescription(loc);
		// Only mountable locations get the open mark; an open location of any other kind keeps its
		// bare description.
		if(loc instanceof MountableLocation && loc.isOpen())
			description = getContext().getString(R.string.location_state_open, description);
		((TextView)v.findViewById(android.R.id.text2)).setText(description);
		return v;
	}

	/**
	 * Subclasses override this to show another second line.
	 */
	protected String getDescription(Location loc)
	{
		return loc.getDescription();
	}
}
