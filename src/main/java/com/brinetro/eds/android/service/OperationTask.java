package com.brinetro.eds.android.service;

import com.brinetro.eds.android.helpers.ErrorHandler;

/**
 * A running ServiceOperation: its thread, its id in OperationsService.tasks, and its cancel flag.
 * The task removes itself from the service when the work ends.
 */
public class OperationTask
{
	public OperationTask(OperationsService service, ServiceOperation operation, Object params)
	{
		_service = service;
		_operation = operation;
		_params = params;
		_id = OperationsService.nextId();
	}

	public Integer getId()
	{
		return _id;
	}

	public void start()
	{
		_thread = new Thread("OperationTask " + _id)
		{
			@Override
			public void run()
			{
				try
				{
					_operation.run(_service, _params, OperationTask.this);
				}
				catch(Throwable e)
				{
					if(!_cancelled)
						ErrorHandler.showError(_service, e);
				}
				finally
				{
					_service.removeTask(_id);
				}
			}
		};
		_thread.start();
	}

	public void cancel()
	{
		_cancelled = true;
		if(_thread != null)
			_thread.interrupt();
	}

	public boolean isCancelled()
	{
		return _cancelled;
	}

	private final OperationsService _service;
	private final ServiceOperation _operation;
	private final Object _params;
	private final int _id;
	private Thread _thread;
	private volatile boolean _cancelled;
}
