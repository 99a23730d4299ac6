package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.locations.ContainerLocation;

/**
 * After the screen was recreated, takes up again the outer container it had accepted (its URI
 * restored by CreateContainerLifecycleHelper), so that its free space is known again.
 */
class PendingResumeTask implements ServiceListener
{
	PendingResumeTask(CreateContainerActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		if(_activity.outerContainerUri == null)
			return;
		try
		{
			CreateContainerActivity.setOuterContainer(_activity, (ContainerLocation) service.locationManager.getLocation(_activity.outerContainerUri));
		}
		catch(ClassCastException e)
		{
			ErrorHandler.showError(e);
		}
	}

	private final CreateContainerActivity _activity;
}
