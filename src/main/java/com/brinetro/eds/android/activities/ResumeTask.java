package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;

/**
 * On every resume: leaves when the licence check has stopped the program, else connects Dropbox
 * when that is enabled.
 */
class ResumeTask implements ServiceListener
{
	ResumeTask(LocationsListActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		if(!LocationsListActivity.verifyServiceAccess(_activity, service))
			return;
		try
		{
			LocationsListActivity.connectDropbox(_activity);
		}
		catch(Exception e)
		{
			ErrorHandler.showError(e);
		}
	}

	private final LocationsListActivity _activity;
}
