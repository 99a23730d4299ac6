/*
 * This ServiceListener holds no state but the fragment. It can be handed to
 * ActivityTaskHelper.addTask, which calls it at once or after the binding completes.
 */
package com.brinetro.eds.android.fragments.locations;

import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;

/**
 * Reloads the containers list once the service is connected.
 */
class RefreshContainersTask implements ServiceListener
{
	RefreshContainersTask(ContainersFragment fragment)
	{
		_fragment = fragment;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		_fragment.refreshLocations();
	}

	private final ContainersFragment _fragment;
}
