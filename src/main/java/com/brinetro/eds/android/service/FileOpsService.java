/*
 * Maps each incoming service intent to a task object by its action string, and offers a static
 * helper that starts this same service with the sync-monitor action for one location.
 */
package com.brinetro.eds.android.service;

import android.content.Context;
import android.content.Intent;

import com.brinetro.eds.android.locations.SyncableContainerBasedLocation;

import services.StartSyncTask;
import services.SyncMonitorTask;
import services.TaskServiceBase;

public class FileOpsService extends TaskServiceBase
{
	/**
	 * The location's URI travels as the intent data and the boolean as an extra, and createTask
	 * later sees the "start_sync_monitor" action and returns a SyncMonitorTask.
	 */
	public static void startSyncMonitor(Context c, SyncableContainerBasedLocation loc, boolean uploadOnly)
	{
		Intent i = new Intent(c, FileOpsService.class);
		i.setAction("start_sync_monitor");
		i.setData(loc.getUri());
		i.putExtra("com.brinetro.eds.android.MONITOR_UPLOAD_PROGRESS", uploadOnly);
		c.startService(i);
	}
	
	@Override
	public ServiceOperation createTask(Intent intent)
	{
		switch (intent.getAction())
		{
		case "auto_mount_containers":
			return new MountContainersOperation();
		case "auto_mount_smb_shares":
			return new MountNetworkLocationsOperation();
		case "start_sync":
			return new StartSyncTask();
		case "start_sync_monitor":
			return new SyncMonitorTask(); 
		// Actions not matched here fall through to the base class's own mapping.
		default:
			return super.createTask(intent);
		}
	}
	
	public static final int NONE = 0;
}
