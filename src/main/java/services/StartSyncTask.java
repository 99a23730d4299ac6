package services;

import com.brinetro.eds.android.service.OperationTask;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.service.ServiceOperation;

/**
 * Starts a sync of the synced containers that are not in use.
 */
public class StartSyncTask extends ServiceOperation
{
	@Override
	public void run(OperationsService service, Object params, OperationTask task)
	{
		service.syncManager.checkSync();
	}
}
