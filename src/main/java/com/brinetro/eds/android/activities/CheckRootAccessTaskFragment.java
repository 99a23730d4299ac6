/*
 * Runs a root-shell probe when the settings ask for root, and reports the outcome to the hosting
 * screen through its page listener. With root on, the shell runs the id command on a new thread;
 * with root off, nothing is probed. In both cases the report is posted to the main looper. The
 * saved state given at creation is kept and returned by getSavedState.
 */
package com.brinetro.eds.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.brinetro.eds.android.fragments.PageListenerProvider;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.util.root.RootShell;

/**
 * Checks, when root is enabled in the settings, that the root shell answers; then reports to the
 * screen, which goes on with its launch intent.
 */
public class CheckRootAccessTaskFragment extends Fragment
{
	public static CheckRootAccessTaskFragment newInstance(Bundle savedState)
	{
		CheckRootAccessTaskFragment f = new CheckRootAccessTaskFragment();
		f._savedState = savedState;
		return f;
	}

	Bundle getSavedState()
	{
		return _savedState;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final boolean useRoot = new AppSettings(getActivity()).shouldUseRoot();
		final Handler handler = new Handler(Looper.getMainLooper());
		Runnable check = new Runnable()
		{
			@Override
			public void run()
			{
				Throwable error = null;
				if(useRoot)
					try
					{
						RootShell.execute("id");
					}
					catch(Throwable e)
					{
						error = e;
					}
				final Throwable result = error;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						report(result);
					}
				});
			}
		};
		// Without root the check runs inline, but its report is still posted, so it reaches the
		// screen only after onCreate returns.
		if(useRoot)
			new Thread(check).start();
		else
			check.run();
	}

	private void report(Throwable error)
	{
		PageListenerProvider host = (PageListenerProvider) getActivity();
		if(host == null)
			return;
		if(error != null)
			host.getPageListener().onTaskFailed(this, error);
		host.getPageListener().onTaskCompleted(this, null);
	}

	private Bundle _savedState;
}
