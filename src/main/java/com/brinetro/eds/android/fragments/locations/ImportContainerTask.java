package com.brinetro.eds.android.fragments.locations;

import android.content.Intent;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;

/**
 * Adds the container file chosen in the file manager to the stored containers.
 */
class ImportContainerTask implements ServiceListener
{
	ImportContainerTask(ContainersFragment fragment, Intent data)
	{
		_fragment = fragment;
		_data = data;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		try
		{
			// The flag is handed on to the location manager, where true keeps the container
			// in the stored list.
			_fragment.addContainer(_data.getData(), true);
		}
		catch(Exception e)
		{
			ErrorHandler.showError(e);
		}
	}

	private final ContainersFragment _fragment;
	private final Intent _data;
}
