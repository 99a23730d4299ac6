package com.brinetro.eds.android.activities;

import android.net.Uri;
import android.os.Bundle;

import com.brinetro.eds.android.helpers.lifecycle.ActivityHost;
import com.brinetro.eds.android.helpers.lifecycle.LifecycleHelper;

/**
 * Keeps the chosen keyfiles and the accepted outer container across a recreation of the create
 * screen. A restored outer container is taken up again by PendingResumeTask on resume.
 */
class CreateContainerLifecycleHelper extends LifecycleHelper
{
	CreateContainerLifecycleHelper(ActivityHost host, CreateContainerActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if(savedInstanceState == null)
			return;
		_activity.keyfiles = savedInstanceState.getStringArrayList("keyfiles");
		Uri outer = savedInstanceState.getParcelable(KEY_OUTER_CONTAINER);
		if(outer != null)
		{
			_activity.outerContainerUri = outer;
			_activity.pendingResume = true;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if(_activity.outerContainerUri != null)
			outState.putParcelable(KEY_OUTER_CONTAINER, _activity.outerContainerUri);
	}

	private static final String KEY_OUTER_CONTAINER = "outer_container_uri";

	private final CreateContainerActivity _activity;
}
