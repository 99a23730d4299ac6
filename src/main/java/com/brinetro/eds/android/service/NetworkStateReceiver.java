package com.brinetro.eds.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * When the connection is lost, unmounts the shares bound to a Wi-Fi network; when one comes,
 * checks the synced containers. Mounting on a known Wi-Fi is NetworkStateChangedReceiver's part.
 */
class NetworkStateReceiver extends BroadcastReceiver
{
	NetworkStateReceiver(OperationsService service)
	{
		_service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if(ni == null || !ni.isConnected())
			OperationsService.unmountNetworkLocations(_service, true);
		else if(_service.syncManager != null)
			_service.syncManager.checkSync();
	}

	private final OperationsService _service;
}
