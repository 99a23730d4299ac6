package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;

/**
 * Opens the file picker for the keyfiles. The chosen files come back to onActivityResult under
 * request 2, as the "keyfiles" list.
 */
class SelectKeyfilesTask implements ServiceListener
{
	static final int REQUEST_CODE = 2;

	SelectKeyfilesTask(CreateContainerActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		try
		{
			FileManagerActivity.selectFile(_activity, REQUEST_CODE, true, true, false, false);
		}
		catch(Exception e)
		{
			ErrorHandler.showError(e);
		}
	}

	private final CreateContainerActivity _activity;
}
