/*
 * Turns the confirmed paths into delete records and starts a DeleteFilesOperation through the
 * service. Multi-select mode is left afterwards in every case.
 */
package com.brinetro.eds.android.fragments;

import android.os.Bundle;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.DeleteFilesOperation;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.SingleSourceDest;
import com.brinetro.eds.fs.util.SourceDest;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;

import java.util.ArrayList;

/**
 * Runs the deletion confirmed in DeleteConfirmationDialog: the location and paths stored by
 * LocationsManager.storePathsInBundle, wiped first when "wipe_files" is set.
 */
public class StartOperationTask implements ServiceListener
{
	public StartOperationTask(ContainerBrowserFragment fragment, Bundle args)
	{
		_fragment = fragment;
		_args = args;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		try
		{
			// The location is found again from the URI stored in the bundle, and the stored paths
			// are resolved against it.
			Location location = service.locationManager.getLocation((android.net.Uri) _args.getParcelable(LocationsManager.EXTRA_LOCATION_URI));
			ArrayList<SourceDest> records = new ArrayList<SourceDest>();
			for(Path p: LocationsManager.getPathsFromBundle(location, _args))
				records.add(new SingleSourceDest(p, null));
			// A missing "wipe_files" defaults to false, which gives a plain delete.
			service.runTask(new DeleteFilesOperation(_args.getBoolean("wipe_files", false)), DeleteFilesOperation.makeParams(records));
		}
		catch(Exception e)
		{
			ErrorHandler.showError(_fragment.getActivity(), e);
		}
		finally
		{
			// In finally, so multi-select ends whether the task started or failed.
			_fragment.disableMultiSelect();
		}
	}

	private final ContainerBrowserFragment _fragment;
	private final Bundle _args;
}
