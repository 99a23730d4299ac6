/*
 * Alarm receiver that hands each inactive-container check to OperationsService, starting it with
 * the inactive_containers_check flag.
 */
package com.brinetro.eds.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.service.OperationsService;

public class InactiveContainersCheckAlarmReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// ErrorHandler is initialised before the service start, as in the other receivers.
		ErrorHandler.init();
		Intent operationsServiceIntent = new Intent(context, OperationsService.class);
		operationsServiceIntent.putExtra("inactive_containers_check", true);
		context.startService(operationsServiceIntent);		
	}
}
