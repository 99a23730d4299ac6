package com.brinetro.eds.android.activities;

import android.support.v4.app.Fragment;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.fragments.FragmentCallbacks;
import com.brinetro.eds.android.helpers.ErrorHandler;

/**
 * The main screen's answers to its task fragments: after the root check the launch intent is
 * handled; after closing locations the screen finishes and the program stops, as asked.
 */
class LocationsListPageListener implements FragmentCallbacks
{
	LocationsListPageListener(LocationsListActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void onTaskCompleted(Fragment task, Object result)
	{
		_activity.getSupportFragmentManager().beginTransaction().remove(task).commitAllowingStateLoss();
		if(task instanceof CheckRootAccessTaskFragment)
			LocationsListActivity.startIntentTask(_activity, ((CheckRootAccessTaskFragment) task).getSavedState());
		else if(task instanceof CloseLocationTaskFragment)
		{
			if(task.getArguments().getBoolean("stop_service", false))
				EdsApplication.stopProgram(_activity, true);
			if(task.getArguments().getBoolean("fin_activity", false))
				_activity.finish();
		}
	}

	@Override
	public void onTaskFailed(Fragment task, Throwable error)
	{
		ErrorHandler.showError(_activity, error);
	}

	private final LocationsListActivity _activity;
}
