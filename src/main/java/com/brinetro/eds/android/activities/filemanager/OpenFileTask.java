package com.brinetro.eds.android.activities.filemanager;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.fs.Path;

/**
 * Opens a file in a viewer app. The service is the context, so that openFile can hand the file
 * out through the service's file server.
 */
class OpenFileTask implements ServiceListener
{
	OpenFileTask(FileManagerActivity activity, Path path)
	{
		_activity = activity;
		_path = path;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		try
		{
			OperationsService.openFile(service, _path);
		}
		catch(Exception e)
		{
			ErrorHandler.showError(_activity, e);
		}
	}

	private final FileManagerActivity _activity;
	private final Path _path;
}
