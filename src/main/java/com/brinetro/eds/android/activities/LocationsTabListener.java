/*
 * ActionBar tab callback for the locations list, where each tab owns one fragment class and tag.
 * On first selection the fragment is added under android.R.id.content with the activity's
 * launchArgs; later selections reattach it and unselecting detaches it, so the fragment keeps its
 * state between tab switches. Reselecting does nothing.
 */
package com.brinetro.eds.android.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

/**
 * Shows a tab's fragment, made with the launch arguments the first time its tab is selected.
 */
class LocationsTabListener implements ActionBar.TabListener
{
	LocationsTabListener(LocationsListActivity activity, Class clazz, String tag)
	{
		_activity = activity;
		_class = clazz;
		_tag = tag;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Looking the fragment up by tag also finds one the fragment manager restored after a
		// recreation, so it is not created a second time.
		Fragment f = _activity.getSupportFragmentManager().findFragmentByTag(_tag);
		if(f == null)
			ft.add(android.R.id.content, Fragment.instantiate(_activity, _class.getName(), _activity.launchArgs), _tag);
		else
			ft.attach(f);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		Fragment f = _activity.getSupportFragmentManager().findFragmentByTag(_tag);
		if(f != null)
			ft.detach(f);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	private final LocationsListActivity _activity;
	private final Class _class;
	private final String _tag;
}
