/*
 * Runs once the operations service is connected. It lists the Dropbox folder through the service's
 * client and adds each file entry's name to the activity's spinner adapter, skipping entries of
 * other types. Any failure is shown on the activity, and names added before it stay in the
 * adapter.
 */
package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

/**
 * Fills the import screen's spinner with the names of the files in the Dropbox folder.
 */
class InitImportTask implements ServiceListener
{
	InitImportTask(ImportFromDropboxActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		try
		{
			for(Metadata m : service.dropboxManager.getClient().files().listFolder("").getEntries())
				if(m instanceof FileMetadata)
					_activity.spinnerAdapter.add(m.getName());
		}
		catch(Exception e)
		{
			ErrorHandler.showError(_activity, e);
		}
	}

	private final ImportFromDropboxActivity _activity;
}
