package com.brinetro.eds.android.activities;

import android.os.Bundle;

import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;

/**
 * Handles the launch intent once the service is bound: builds the tabs, restoring the selected
 * one after a re-creation.
 */
class HandleIntentTask implements ServiceListener
{
	HandleIntentTask(LocationsListActivity activity, Bundle savedState)
	{
		_activity = activity;
		_savedState = savedState;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		if(!LocationsListActivity.verifyServiceAccess(_activity, service))
			return;
		if(_savedState == null)
			LocationsListActivity.processIntent(_activity, service, _activity.getIntent());
		else
			LocationsListActivity.processIntentAndRestoreTab(_activity, service, _activity.getIntent(), _savedState);
	}

	private final LocationsListActivity _activity;
	private final Bundle _savedState;
}
