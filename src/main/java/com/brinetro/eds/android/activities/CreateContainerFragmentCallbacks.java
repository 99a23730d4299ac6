/*
 * Receives the create task's outcome in the screen; both callbacks remove the task fragment first.
 */
package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.fragments.FragmentCallbacks;
import com.brinetro.eds.android.helpers.ErrorHandler;

/**
 * Takes the outcome of CreateContainerTaskFragment: a created container ends the screen with
 * RESULT_OK; an existing file is overwritten only after the user confirms; errors are reported.
 */
class CreateContainerFragmentCallbacks implements FragmentCallbacks
{
	CreateContainerFragmentCallbacks(CreateContainerActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void onTaskCompleted(Fragment task, Object result)
	{
		_activity.fragmentManager.beginTransaction().remove(task).commitAllowingStateLoss();
		// RESULT_CONFIRM_OVERWRITE is a unique object, so this identity test cannot match a URI
		// result. Yes starts creation again with confirmed set; no leaves the screen open with
		// nothing created.
		if(result == CreateContainerTaskFragment.RESULT_CONFIRM_OVERWRITE)
			new AlertDialog.Builder(_activity)
				.setMessage(_activity.getString(R.string.container_file_exists_overwrite, _activity.pathEdit.getText().toString()))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						_activity.createContainer(true);
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
		else
		{
			// Any other result ends the screen with RESULT_OK, whether it is the new container's
			// URI or, for a hidden container, the outer container's URI.
			_activity.setResult(Activity.RESULT_OK);
			_activity.finish();
		}
	}

	@Override
	public void onTaskFailed(Fragment task, Throwable error)
	{
		_activity.fragmentManager.beginTransaction().remove(task).commitAllowingStateLoss();
		ErrorHandler.showError(error);
	}

	private final CreateContainerActivity _activity;
}
