/*
 * Keeps the shared volume registry session open while the service runs and reacts to network-state
 * broadcasts by starting sync for repository locations. onCreate registers one receiver for two
 * actions. onDestroy unregisters it and closes and clears the static VolumeRegistry.instance under
 * a lock on the class. A static helper turns sync on or off for the remote containers of
 * sync-enabled locations and schedules or cancels the periodic check alarm to match.
 */
package com.brinetro.eds.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.brinetro.eds.android.locations.SyncableContainerBasedLocation;
import com.brinetro.eds.android.receivers.SyncCheckAlarmReceiver;
import com.brinetro.eds.locations.LocationIterator;
import com.brinetro.eds.locations.MountableLocation;

import java.io.IOException;
import java.util.List;

import services.LocationsServiceBase;

import mount.Container;
import com.brinetro.eds.locations.LocationsManager;

import registry.VolumeRegistry;
import session.Session;
import com.brinetro.eds.android.helpers.ErrorHandler;

public class LocationsService extends LocationsServiceBase
{   
	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			// A Wi-Fi supplicant disconnect syncs with force true, so only locations whose sync
			// state has a password. A connectivity loss syncs with force false, so every location
			// that is not already syncing.
			connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction())) {
                        if (!intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false))
                            syncLocations(LocationsService.this, true);
                    }
                    else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                            syncLocations(LocationsService.this, false);
                    }
                }
            };
			// The same receiver is registered once per filter, and onDestroy removes both
			// registrations with a single unregister call.
			IntentFilter f = new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
			registerReceiver(connectivityReceiver, f);
			f = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectivityReceiver, f);
		}
		catch(Exception e)
		{
			ErrorHandler.showError(this, e);
		}		
	}

	@Override
	public void onDestroy()
	{
		// This stays null when onCreate failed before assigning it. It is cleared afterwards so a
		// repeated call does not unregister twice.
		if(connectivityReceiver!=null)
		{
			unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
		try
		{
			// Locking the class object serializes this close-and-clear with any other code that
			// locks VolumeRegistry.class.
			synchronized (VolumeRegistry.class)
			{
				Session s = VolumeRegistry.instance;
				if (s != null)
				{
					if (s.isOpen())
						VolumeRegistry.instance.close();
					VolumeRegistry.instance = null;
				}
			}
		}
		catch (IOException e)
		{
			ErrorHandler.showError(this, e);
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(LocationsManager.getInstance(this).isEnabled())
		{
			try
			{
				Session r = VolumeRegistry.getInstance(this.getApplicationContext());
				// The session is opened only when it is not open yet and the lock manager is
				// inactive; otherwise the call is left alone.
				if(!r.isOpen() && !lockManager.isActive())
					r.open();
			}
			catch (IOException e)
			{
				ErrorHandler.showError(this, e);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns true only if at least one enabled location's container call succeeded. disable turns
	 * false for any enabled location even when its call throws. For example, with add true and two
	 * enabled locations that both fail, the alarm is still scheduled and the method returns false.
	 */
	public static boolean scheduleSyncChecks(Context context, boolean add)
	{
		List locs = LocationsManager.getLocations(context, true);
		boolean found = false, disable = true;
		for (SyncableContainerBasedLocation loc: new LocationIterator<SyncableContainerBasedLocation>(locs, false))
		{
			if (loc.getSyncState().enabled)
			{
				try
				{
					Container c = loc.getRemoteContainer();
					if (add)
						c.enableSync(loc.getUri());
					else
						c.disableSync(loc.getUri());
					found = true;
				}
				catch (Exception e)
				{
					ErrorHandler.showError(e);
				}
				disable = false;
			}
		}
		if (add && !disable)
			SyncCheckAlarmReceiver.schedule(context);
		else
			SyncCheckAlarmReceiver.cancel(context);
		return found;
	}

	public BroadcastReceiver connectivityReceiver;

	/**
	 * Per-location errors are caught inside the loop so one failure does not stop the rest. The
	 * outer catch covers a failure in listLocations itself.
	 */
	public static void syncLocations(LocationsService svc, boolean force) {
		try
		{
			for (MountableLocation loc: svc.repository.listLocations(false)) {
				if (loc.isSyncing())
					continue;
				try
				{
					// When force is set, only locations that have a secret are processed
					if (!force || loc.getSyncState().getPassword() != null) {
						// The location is flagged as syncing in the repository before the sync
						// call starts.
						svc.repository.setSyncing(loc, true);
						svc.syncManager.syncLocation(loc);
					}
				}
				catch (Exception e)
				{
					ErrorHandler.showError(e);
				}
			}
		}
		catch (Exception e)
		{
			ErrorHandler.showError(e);
		}
	}
}
