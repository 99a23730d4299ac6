/*
 * Walks the container locations once and opens each one that is closed, set to auto-mount, and
 * needs neither password nor key file, announcing each one opened.
 */
package com.brinetro.eds.android.service;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.locations.ContainerLocation;

import java.util.List;

/**
 * Opens the auto-mount containers that need no password or key file.
 */
public class MountContainersOperation extends ServiceOperation
{
	@Override
	public void run(OperationsService service, Object params, OperationTask task)
	{
		for(ContainerLocation loc : (List<ContainerLocation>) service.locationManager.getContainerLocations())
		{
			if(task.isCancelled())
				break;
			if(!loc.isMounted() && loc.getContainerSettings().autoMount && !loc.isPasswordRequired() && !loc.isKeyFileRequired())
				try
				{
					loc.open();
					service.locationManager.broadcastLocationChanged(loc);
				}
				catch(Exception e)
				{
					// A container that fails to open is only logged, so the loop goes on to the
					// next.
					ErrorHandler.logException(e);
				}
		}
	}
}
