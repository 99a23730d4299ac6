/*
 * After the device boots, starts OperationsService with the auto_mount_containers flag if
 * automount is on and at least one stored container location is marked for automount.
 */
package com.brinetro.eds.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.LocationsManager;

import java.util.List;

public class BootCompletedReceiver extends BroadcastReceiver 
{		
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// ErrorHandler is set up first so that later failures can be logged.
		ErrorHandler.init();
        Settings settings = new AppSettings(context);
		// Mode 0 means automount is disabled, so stored locations are not even loaded.
		if(settings.getAutoMountMode() == 0)
			return;
		// Any exception while loading locations or starting the service is logged and ends the
		// handling without starting it.
		try
		{
			boolean hasAutomountContainers = false;
			LocationsManager locMgr = new LocationsManager(settings);
			locMgr.loadStoredLocations();
			for(ContainerLocation loc: (List<ContainerLocation>) locMgr.getContainerLocations())
			{
				if(loc.getContainerSettings().autoMount)
				{
					hasAutomountContainers = true;
					break;
				}
			}
			if(hasAutomountContainers)
			{
				Intent operationsServiceIntent = new Intent(context, OperationsService.class);
				operationsServiceIntent.putExtra("auto_mount_containers", true);
				context.startService(operationsServiceIntent);
			}
		}
		catch (Exception e)
		{
			ErrorHandler.logException(e);
		}
	}
}
