package com.brinetro.eds.android.activities;

import android.os.Bundle;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.dialogs.HiddenContainerDialog;
import com.brinetro.eds.locations.ContainerLocation;

/**
 * Shows the notice about a hidden container inside this one.
 */
class HiddenContainerProperty extends ContainerPropertyItem
{
	HiddenContainerProperty(ContainerSettingsActivity activity)
	{
		super(activity, activity, R.string.hidden_container);
	}

	@Override
	public String getSummary()
	{
		return getContext().getString(R.string.hidden_container_summary);
	}

	@Override
	public void onClick()
	{
		ContainerLocation cl = getContainer();
		dialogState = new Bundle();
		dialogState.putBoolean(HiddenContainerDialog.ARG_OPEN_FOR_WRITING, cl.isOpen() && !cl.isReadOnly());
		try
		{
			HiddenContainerDialog.showDialog(activity.getSupportFragmentManager(), dialogState);
		}
		catch(IllegalStateException e)
		{
			// The screen's state is saved already: the notice shows when it resumes
			pendingState = dialogState;
		}
	}

	/**
	 * The notice waiting for the screen to resume, or null.
	 */
	Bundle pendingState;
	Bundle dialogState;
}
