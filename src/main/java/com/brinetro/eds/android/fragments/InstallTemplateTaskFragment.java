/*
 * Starts the template work on a named thread in onCreate and posts the outcome to the main thread.
 * There onWorkEnded shows any error, removes the fragment and refreshes the browser. doWork is the
 * hook a subclass overrides. The worker and onWorkEnded share _thread and the volatile _cancelled
 * flag.
 */
package com.brinetro.eds.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.TemplatesHelper;
import com.brinetro.eds.fs.Path;

/**
 * Installs a template in the current folder on its own thread: arguments "template_name" and
 * "folder_name" (the new folder). When the work ends the folder is listed again and the fragment
 * leaves its manager; cancel() stops it before that.
 */
public class InstallTemplateTaskFragment extends Fragment
{
	public static final String TAG = "InstallTemplateTaskFragment";

	public static InstallTemplateTaskFragment newInstance(String templateName, String folderName)
	{
		InstallTemplateTaskFragment f = new InstallTemplateTaskFragment();
		Bundle args = new Bundle();
		args.putString("template_name", templateName);
		args.putString("folder_name", folderName);
		f.setArguments(args);
		return f;
	}

	public void cancel()
	{
		_cancelled = true;
		if(_thread != null)
			_thread.interrupt();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retained, so the fragment and its thread survive an activity re-creation instead of
		// being created again.
		setRetainInstance(true);
		final FileManagerActivity act = (FileManagerActivity) getActivity();
		// Read here on the main thread, so the worker uses the folder that was current when the
		// task was created.
		final Path currentPath = act.currentLocation.getCurrentPath();
		final Bundle args = getArguments();
		final Handler handler = new Handler(Looper.getMainLooper());
		_thread = new Thread(TAG)
		{
			@Override
			public void run()
			{
				Throwable error = null;
				try
				{
					doWork(act, currentPath, args);
				}
				catch(Throwable e)
				{
					error = e;
				}
				// Final copy so the posted Runnable can capture it; null means the work succeeded.
				final Throwable result = error;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						onWorkEnded(result);
					}
				});
			}
		};
		_thread.start();
	}

	protected void doWork(FileManagerActivity activity, Path currentPath, Bundle args) throws Exception
	{
		TemplatesHelper.installTemplate(currentPath, args.getString("folder_name"), args.getString("template_name"));
	}

	private void onWorkEnded(Throwable error)
	{
		// After cancel() nothing happens: no error is shown, the fragment stays in its manager and
		// the list is not refreshed.
		if(_cancelled)
			return;
		FragmentActivity act = getActivity();
		if(error != null)
			ErrorHandler.showError(act, error);
		if(act != null)
		{
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			ContainerBrowserFragment browser = ((FileManagerActivity) act).getBrowserFragment();
			if(browser != null)
				browser.refreshLocation();
		}
	}

	private Thread _thread;
	private volatile boolean _cancelled;
}
