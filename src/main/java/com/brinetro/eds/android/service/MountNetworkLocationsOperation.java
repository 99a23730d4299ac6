/*
 * Reads the BSSID of the current Wi-Fi connection, then opens each closed network location whose
 * stored bssid equals it. It announces each location it opened and logs, rather than stopping on,
 * each failure.
 */
package com.brinetro.eds.android.service;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.locations.NetworkLocation;

import java.util.List;

/**
 * Opens the network shares that belong to the Wi-Fi network the device is connected to.
 */
public class MountNetworkLocationsOperation extends ServiceOperation
{
	@Override
	public void run(OperationsService service, Object params, OperationTask task)
	{
		String bssid = ((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getBSSID();
		for(NetworkLocation loc : (List<NetworkLocation>) service.locationManager.getNetworkLocations())
		{
			if(task.isCancelled())
				break;
			// A null BSSID matches no location, so with no Wi-Fi connection nothing is opened.
			if(!loc.isMounted() && bssid != null && bssid.equals(loc.getNetworkSettings().bssid))
				try
				{
					loc.open();
					service.locationManager.broadcastLocationChanged(loc);
				}
				catch(Exception e)
				{
					ErrorHandler.logException(e);
				}
		}
	}
}
