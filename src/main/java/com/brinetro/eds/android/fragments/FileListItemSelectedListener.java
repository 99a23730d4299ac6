package com.brinetro.eds.android.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.brinetro.eds.android.helpers.ActivityHelper;

/**
 * A row got the focus (keyboard or d-pad): the menu items that depend on the row are updated.
 */
public class FileListItemSelectedListener implements AdapterView.OnItemSelectedListener
{
	public FileListItemSelectedListener(ContainerBrowserFragment fragment)
	{
		_fragment = fragment;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		ActivityHelper.invalidateOptionsMenu(_fragment.getActivity());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		ActivityHelper.invalidateOptionsMenu(_fragment.getActivity());
	}

	private final ContainerBrowserFragment _fragment;
}
