/*
 * Saves a container's external settings as a background task. onStartTask takes the container from
 * the host ContainerSettingsActivity, doWork saves it, and on either outcome the fragment removes
 * itself; a failure is also shown to the user.
 */
package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.locations.ContainerLocation;

/**
 * Stores the container's changed settings.
 */
public class WriteSettingsTaskFragment extends BackgroundTaskFragment
{
	public static WriteSettingsTaskFragment newInstance()
	{
		return new WriteSettingsTaskFragment();
	}

	@Override
	protected void onStartTask()
	{
		// doWork reads this field, so onStartTask must run first; the casts need the host to be a
		// ContainerSettingsActivity whose location is a ContainerLocation.
		_container = (ContainerLocation) ((ContainerSettingsActivity) getActivity()).getLocation();
	}

	@Override
	protected Object doWork(OperationsService service) throws Exception
	{
		_container.saveExternalSettings();
		return null;
	}

	@Override
	protected void onCompleted(Object result)
	{
		// commitAllowingStateLoss lets the removal go through after the activity has saved its
		// state, where commit would throw.
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}

	@Override
	protected void onFailed(Throwable error)
	{
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		ErrorHandler.showError(error);
	}

	private ContainerLocation _container;
}
