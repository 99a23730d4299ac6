package com.brinetro.eds.android.sync;

import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.MountableLocation;

import java.util.List;

/**
 * The service's sync engine: syncs the containers whose sync is on with their Dropbox copy, one at
 * a time on the service's worker thread.
 */
public class SyncManager
{
	public SyncManager(OperationsService service)
	{
		_service = service;
	}

	/**
	 * Posts a sync of each synced container that is not open (an open container's file is in use).
	 * @return true when a sync was started
	 */
	public boolean checkSync()
	{
		boolean started = false;
		if(!isAvailable() || _service.syncWorker == null)
			return false;
		for(final ContainerLocation loc : (List<ContainerLocation>) _service.locationManager.getContainerLocations())
		{
			SyncInfo si = loc.getContainerSettings().syncInfo;
			if(si == null || !si.enabled || loc.isOpen())
				continue;
			started = true;
			synchronized(this)
			{
				_running++;
			}
			_service.syncWorker.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						syncLocation(loc);
					}
					catch(Exception e)
					{
						com.brinetro.eds.android.helpers.ErrorHandler.logException(e);
					}
					finally
					{
						synchronized(SyncManager.this)
						{
							_running--;
						}
					}
				}
			});
		}
		return started;
	}

	public synchronized boolean isSyncRunning()
	{
		return _running > 0;
	}

	public boolean isAvailable()
	{
		return _service.dropboxManager != null && _service.dropboxManager.isEnabled();
	}

	public boolean isLinked()
	{
		return isAvailable() && _service.dropboxManager.isConnected();
	}

	public void syncLocation(MountableLocation loc) throws Exception
	{
		_service.dropboxManager.syncLocation(loc);
	}

	private final OperationsService _service;
	private int _running;
}
