/*
 * Binder given to bound clients; getService hands them the running service object itself.
 */
package com.brinetro.eds.android.service;

import android.os.Binder;

public class OperationsServiceBinder extends Binder
{
	public OperationsServiceBinder(OperationsService service)
	{
		_service = service;
	}

	public OperationsService getService()
	{
		return _service;
	}

	private final OperationsService _service;
}
