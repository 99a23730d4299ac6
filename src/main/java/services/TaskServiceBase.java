package services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brinetro.eds.android.service.OperationTask;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.service.OperationsServiceBinder;
import com.brinetro.eds.android.service.ServiceOperation;

/**
 * Base of the services that turn the action of a start intent into a task (createTask). The task
 * runs in the one OperationsService: this service binds to it, hands the task with the intent as
 * its parameters to runTask, and stops.
 */
public abstract class TaskServiceBase extends Service
{
	/**
	 * @return the task of the intent's action, null for none. "cancel_task" cancels the tasks
	 * running in OperationsService.
	 */
	public ServiceOperation createTask(Intent intent)
	{
		if(!"cancel_task".equals(intent.getAction()))
			return null;
		return new ServiceOperation()
		{
			@Override
			public void run(OperationsService service, Object params, OperationTask task)
			{
				synchronized(service.tasks)
				{
					for(Object t: service.tasks.values())
						if(t != task)
							((OperationTask) t).cancel();
				}
			}
		};
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		if(intent == null || intent.getAction() == null)
		{
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		bindService(new Intent(this, OperationsService.class), new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				ServiceOperation op = createTask(intent);
				if(op != null)
					((OperationsServiceBinder) binder).getService().runTask(op, intent);
				unbindService(this);
				stopSelf(startId);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
