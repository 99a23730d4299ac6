/*
 * Reacts to Wi-Fi network state broadcasts. Once a Wi-Fi connection with a BSSID is up, it loads
 * stored locations and asks OperationsService to auto-mount the network locations tied to that
 * BSSID. If SMB automount is enabled, it also asks for a sync check of containers. Nothing runs
 * when both container automount and SMB automount are off.
 */
package com.brinetro.eds.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.locations.NetworkLocation;

import java.util.List;

public class NetworkStateChangedReceiver extends BroadcastReceiver 
{		
	@Override
	public void onReceive(Context context, Intent intent) 
	{
        Settings settings = new AppSettings(context);
		if(settings.getAutoMountMode() == 0 &&  
		   !settings.isSmbAutoMountEnabled())
			return;
	    NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	    if(!netInfo.isConnected())
	    	return;
	    String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
	    if(bssid == null)
	    	return; //Not connected to wifi
		try
		{
			LocationsManager locMgr = new LocationsManager(settings);
			locMgr.loadStoredLocations();
			boolean hasAutoMountWifiLocations = false;
			// Any network location whose saved BSSID equals the current one triggers a single
			// auto_mount_smb start; the location's own automount flag is not checked here.
			for(NetworkLocation loc: (List<NetworkLocation>) locMgr.getNetworkLocations())
			{
				if(bssid.equals(loc.getNetworkSettings().bssid))
				{
					hasAutoMountWifiLocations = true;
					break;
				}
			}
			if(hasAutoMountWifiLocations)
			{
				Intent operationsServiceIntent = new Intent(context, OperationsService.class);
				operationsServiceIntent.putExtra("auto_mount_smb", true);
				context.startService(operationsServiceIntent);
			}
			// The sync check depends on the SMB automount setting, not on the container automount
			// mode.
			if(settings.isSmbAutoMountEnabled() && hasSyncLocations(locMgr))
			{
				Intent operationsServiceIntent = new Intent(context, OperationsService.class);
				operationsServiceIntent.putExtra("sync_check", true);
				context.startService(operationsServiceIntent);				
			}
		}
		catch (Exception e)
		{
			ErrorHandler.logException(e);
		}
	}

	/**
	 * Returns true at the first container with sync enabled; no containers gives false.
	 */
	private static boolean hasSyncLocations(LocationsManager locMgr)
	{
		for(ContainerLocation loc: (List<ContainerLocation>) locMgr.getContainerLocations())
		{
			if(loc.getContainerSettings().syncInfo.enabled)
				return true;
		}
		return false;
	}
}
