/*
 * Runs once the service is bound: it looks up the location for the intent's URI through the
 * service's location manager and opens it in the file manager.
 */
package com.brinetro.eds.android.fragments;

import android.content.Intent;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;

/**
 * Browses the location chosen in LocationsListActivity (the result's data URI).
 */
public class LocationSelectedTask implements ServiceListener
{
	public LocationSelectedTask(ContainerBrowserFragment fragment, Intent data)
	{
		_fragment = fragment;
		_data = data;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		try
		{
			_fragment.getFileManagerActivity().openLocation(service.locationManager.getLocation(_data.getData()));
		}
		catch(Exception e)
		{
			// A failure in the lookup or the opening is shown as an error, and nothing is opened.
			ErrorHandler.showError(_fragment.getActivity(), e);
		}
	}

	private final ContainerBrowserFragment _fragment;
	private final Intent _data;
}
