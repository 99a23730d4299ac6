/*
 * Renames source to the target's name, broadcasts that the location changed, and then refreshes
 * the browser whether or not the rename worked.
 */
package com.brinetro.eds.android.fragments;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;

/**
 * Renames a file or folder (RenameFileDialog): source and target lie in the same folder of the
 * location.
 */
public class MoveFileTask implements ServiceListener
{
	public MoveFileTask(ContainerBrowserFragment fragment, Location location, Path source, Path target)
	{
		_fragment = fragment;
		_location = location;
		_source = source;
		_target = target;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		try
		{
			// An existing target stops the rename with an IOException that is shown as an error,
			// so nothing is overwritten.
			if(_target.exists())
				throw new java.io.IOException("A file named " + _target.getName() + " already exists");
			// Only the target's name is used; the source is renamed where it lies.
			if(_source.isDirectory())
				_source.getDirectory().setName(_target.getName());
			else
				_source.getFile().setName(_target.getName());
			service.locationManager.broadcastLocationChanged(_location);
		}
		catch(Exception e)
		{
			ErrorHandler.showError(_fragment.getActivity(), e);
		}
		// Outside the try, so the list is reloaded after a failure too.
		_fragment.refreshLocation();
	}

	private final ContainerBrowserFragment _fragment;
	private final Location _location;
	private final Path _source, _target;
}
