package com.brinetro.eds.android.fragments;

import android.support.v4.app.Fragment;

/**
 * How a screen's task fragment reports back to the screen.
 */
public interface FragmentCallbacks
{
	void onTaskCompleted(Fragment task, Object result);

	void onTaskFailed(Fragment task, Throwable error);
}
