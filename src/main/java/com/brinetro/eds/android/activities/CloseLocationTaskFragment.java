/*
 * Waits for the service through the screen's service helper, then closes each listed location on a
 * new thread and posts the outcome to the main looper for the screen's page listener. Each
 * location is unmounted; one that is not a MountableLocation also gets unmountFile, and a change
 * broadcast follows. Errors do not stop the loop. Each failing location overwrites the kept error,
 * so only the last one is reported, as a failure ahead of the completion call.
 */
package com.brinetro.eds.android.activities;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.brinetro.eds.android.fragments.PageListenerProvider;
import com.brinetro.eds.android.helpers.ServiceHost;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.MountableLocation;

import java.util.ArrayList;

/**
 * Closes the locations in its "location_uris" argument on a worker thread ("dont_unmount" skips
 * that; "force_unmount" forces it), then reports to the screen, which may finish it and stop the
 * program ("fin_activity", "stop_service").
 */
public class CloseLocationTaskFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		((ServiceHost) getActivity()).getServiceHelper().addTask(new ServiceListener()
		{
			@Override
			public void onServiceConnected(final OperationsService service)
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						closeLocations(service);
					}
				}).start();
			}
		});
	}

	private void closeLocations(OperationsService service)
	{
		Bundle args = getArguments();
		Throwable error = null;
		if(!args.getBoolean("dont_unmount", false))
		{
			// The force flag is decided once and used for every location in the list.
			boolean force = args.getBoolean("force_unmount", false) || service.settings.alwaysForceClose();
			ArrayList<String> uris = args.getStringArrayList("location_uris");
			for(String uri : uris)
			{
				try
				{
					Location loc = service.locationManager.getLocation(Uri.parse(uri));
					service.unmountLocation(loc, force);
					if(!(loc instanceof MountableLocation))
						service.unmountFile(loc, force);
					service.locationManager.broadcastLocationChanged(loc);
				}
				catch(Throwable e)
				{
					error = e;
				}
			}
		}
		final Throwable result = error;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// A null activity means the fragment was detached while closing ran; nothing is
				// reported then.
				PageListenerProvider host = (PageListenerProvider) getActivity();
				if(host == null)
					return;
				if(result != null)
					host.getPageListener().onTaskFailed(CloseLocationTaskFragment.this, result);
				host.getPageListener().onTaskCompleted(CloseLocationTaskFragment.this, null);
			}
		});
	}
}
