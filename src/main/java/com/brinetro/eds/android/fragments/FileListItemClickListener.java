/*
 * Forwards each row click to the fragment's onItemClicked with the row position; the view and id
 * are ignored.
 */
package com.brinetro.eds.android.fragments;

import android.view.View;
import android.widget.AdapterView;

public class FileListItemClickListener implements AdapterView.OnItemClickListener
{
	public FileListItemClickListener(FSBrowserFragment fragment)
	{
		_fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		_fragment.onItemClicked(position);
	}

	private final FSBrowserFragment _fragment;
}
