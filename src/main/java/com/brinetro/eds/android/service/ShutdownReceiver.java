/*
 * Whatever broadcast it is registered for, onReceive ignores the intent and calls the service's
 * unmountLocations, so every delivery unmounts.
 */
package com.brinetro.eds.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes every location when the device shuts down.
 */
class ShutdownReceiver extends BroadcastReceiver
{
	ShutdownReceiver(OperationsService service)
	{
		_service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		_service.unmountLocations();
	}

	private final OperationsService _service;
}
