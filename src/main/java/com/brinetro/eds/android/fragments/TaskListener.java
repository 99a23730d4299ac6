package com.brinetro.eds.android.fragments;

import android.content.Context;

/**
 * A screen's answer to a finished task.
 */
public abstract class TaskListener implements TaskFragment.EventListener
{
	public TaskListener(Context context, int titleId)
	{
		this.context = context;
	}

	public final Context context;
}
