/*
 * Asks the file manager to list its current location again once the service is bound.
 */
package com.brinetro.eds.android.fragments;

import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;

/**
 * Lists the current folder again.
 */
public class RefreshLocationTask implements ServiceListener
{
	public RefreshLocationTask(ContainerBrowserFragment fragment)
	{
		_fragment = fragment;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		// Does nothing when the fragment has no activity or no location is open yet.
		if(_fragment.getActivity() != null && _fragment.getFileManagerActivity().currentLocation != null)
			_fragment.getFileManagerActivity().listFiles();
	}

	private final ContainerBrowserFragment _fragment;
}
