package com.brinetro.eds.android.helpers;

import com.brinetro.eds.android.service.OperationsService;

/**
 * A piece of screen work that needs the bound service; ActivityTaskHelper runs it once the
 * service is connected.
 */
public interface ServiceListener
{
	void onServiceConnected(OperationsService service);
}
