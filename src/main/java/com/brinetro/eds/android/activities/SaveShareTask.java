package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;

/**
 * Saves the share of the settings screen once the service is connected.
 */
class SaveShareTask implements ServiceListener
{
	SaveShareTask(SmbShareSettingsActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		_activity.saveShare(service);
	}

	private final SmbShareSettingsActivity _activity;
}
