/*
 * Binds at most once to OperationsService and queues ServiceListener tasks until the binding
 * delivers the service. Queued tasks then run in the order they were added, and later tasks run at
 * once while the service field is set. After a disconnect the field is null again, so new tasks
 * wait in the queue for the next connection. unbind releases the binding.
 */
package com.brinetro.eds.android.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.service.OperationsServiceBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds an activity to OperationsService and runs the activity's tasks once it is connected:
 * at once when it already is, else in order when the connection comes.
 */
public class ActivityTaskHelper implements ServiceConnection
{
	public ActivityTaskHelper(FragmentActivity activity)
	{
		_activity = activity;
	}

	/**
	 * Set from onServiceConnected; null before that, after a disconnect and after unbind.
	 */
	public OperationsService service;

	public void init()
	{
		// _bound keeps a second bindService from being issued while the first binding is pending
		// or active.
		if(!_bound)
			_bound = _activity.bindService(new Intent(_activity, OperationsService.class), this, Context.BIND_AUTO_CREATE);
	}

	public void unbind()
	{
		if(_bound)
			_activity.unbindService(this);
		// Cleared even when nothing was bound, so a later init binds again.
		_bound = false;
		service = null;
	}

	public void addTask(ServiceListener task)
	{
		if(service != null)
			task.onServiceConnected(service);
		else
		{
			_pending.add(task);
			init();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		service = ((OperationsServiceBinder) binder).getService();
		// The queue is copied and cleared before any task runs, so the loop never walks the live
		// list.
		List<ServiceListener> tasks = new ArrayList<ServiceListener>(_pending);
		_pending.clear();
		for(ServiceListener task: tasks)
			task.onServiceConnected(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		service = null;
	}

	private final FragmentActivity _activity;
	private final List<ServiceListener> _pending = new ArrayList<ServiceListener>();
	private boolean _bound;
}
