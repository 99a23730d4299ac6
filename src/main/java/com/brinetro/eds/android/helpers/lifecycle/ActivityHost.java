package com.brinetro.eds.android.helpers.lifecycle;

import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.android.helpers.ActivityTaskHelper;

/**
 * A screen (activity or fragment) that gives its helpers the activity, the service task helper
 * and the helper that follows its lifecycle.
 */
public interface ActivityHost
{
	FragmentActivity getActivity();

	ActivityTaskHelper getTaskHelper();

	LifecycleHelper getLifecycleHelper();
}
