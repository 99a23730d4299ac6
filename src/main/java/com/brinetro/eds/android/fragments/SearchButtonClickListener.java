/*
 * Forwards a search button click to the browser fragment's startSearch; the clicked view is
 * ignored.
 */
package com.brinetro.eds.android.fragments;

import android.view.View;

public class SearchButtonClickListener implements View.OnClickListener
{
	public SearchButtonClickListener(ContainerBrowserFragment fragment)
	{
		_fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		_fragment.startSearch();
	}

	private final ContainerBrowserFragment _fragment;
}
