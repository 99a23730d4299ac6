/*
 * Forwards a paste button click to the browser fragment's pasteSentFiles; the clicked view is
 * ignored.
 */
package com.brinetro.eds.android.fragments;

import android.view.View;

public class PasteButtonClickListener implements View.OnClickListener
{
	public PasteButtonClickListener(ContainerBrowserFragment fragment)
	{
		_fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		_fragment.pasteSentFiles();
	}

	private final ContainerBrowserFragment _fragment;
}
