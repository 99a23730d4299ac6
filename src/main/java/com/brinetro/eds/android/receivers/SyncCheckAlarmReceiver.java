/*
 * Schedules, cancels and handles an hourly alarm; each time it fires, OperationsService is started
 * with the sync_check extra.
 */
package com.brinetro.eds.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinetro.eds.android.service.OperationsService;

/**
 * While it is scheduled, starts the service's sync check of the synced containers every hour.
 */
public class SyncCheckAlarmReceiver extends BroadcastReceiver
{
	public static void schedule(Context context)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The alarm is inexact and runs on elapsed time, so the first check comes about an hour
		// after scheduling, and it does not wake a sleeping device.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, getAlarmIntent(context));
	}

	public static void cancel(Context context)
	{
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getAlarmIntent(context));
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent i = new Intent(context, OperationsService.class);
		i.putExtra("sync_check", true);
		context.startService(i);
	}

	private static PendingIntent getAlarmIntent(Context context)
	{
		// Uses the same request code and intent on every call, so cancel matches the PendingIntent
		// that schedule registered.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, SyncCheckAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
	}
}
