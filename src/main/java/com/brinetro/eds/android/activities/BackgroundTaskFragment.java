package com.brinetro.eds.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.helpers.lifecycle.ActivityHost;
import com.brinetro.eds.android.service.OperationsService;

/**
 * A headless fragment of a screen that does its work on a thread of its own once the screen's
 * service is bound, then hands the result or the error back on the main thread (to the screen it
 * is attached to then, since the fragment is retained across recreation).
 */
abstract class BackgroundTaskFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		// A fragment restored after the process ended has lost its work; it does not start again
		if(_started || savedInstanceState != null)
			return;
		_started = true;
		onStartTask();
		((ActivityHost) getActivity()).getTaskHelper().addTask(new ServiceListener()
		{
			@Override
			public void onServiceConnected(final OperationsService service)
			{
				new Thread(getClass().getName())
				{
					@Override
					public void run()
					{
						Object result = null;
						Throwable error = null;
						try
						{
							result = doWork(service);
						}
						catch(Throwable e)
						{
							error = e;
						}
						finishWork(result, error);
					}
				}.start();
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		deliver();
	}

	/**
	 * Called on the main thread before the work starts, with the screen attached.
	 */
	protected void onStartTask()
	{
	}

	/**
	 * Runs on the task's thread.
	 */
	protected abstract Object doWork(OperationsService service) throws Exception;

	protected abstract void onCompleted(Object result);

	protected abstract void onFailed(Throwable error);

	private void finishWork(final Object result, final Throwable error)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				_result = result;
				_error = error;
				_done = true;
				deliver();
			}
		});
	}

	private void deliver()
	{
		if(!_done || _delivered || getActivity() == null)
			return;
		_delivered = true;
		if(_error != null)
			onFailed(_error);
		else
			onCompleted(_result);
	}

	private boolean _started, _done, _delivered;
	private Object _result;
	private Throwable _error;
}
