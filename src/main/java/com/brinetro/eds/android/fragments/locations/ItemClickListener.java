/*
 * Passes the tapped row's item, cast to Location, to the fragment's onLocationSelected, so the
 * adapter's items must be Location objects or the cast fails.
 */
package com.brinetro.eds.android.fragments.locations;

import android.view.View;
import android.widget.AdapterView;

import com.brinetro.eds.locations.Location;

/**
 * A tap on a list row selects the row's location.
 */
class ItemClickListener implements AdapterView.OnItemClickListener
{
	ItemClickListener(LocationCategoryFragmentBase fragment)
	{
		_fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		_fragment.onLocationSelected((Location) parent.getItemAtPosition(position));
	}

	private final LocationCategoryFragmentBase _fragment;
}
