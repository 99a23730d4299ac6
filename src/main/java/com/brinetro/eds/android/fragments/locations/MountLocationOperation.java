package com.brinetro.eds.android.fragments.locations;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.service.OperationTask;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.service.ServiceOperation;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.MountableLocation;

import java.util.Collections;

/**
 * Opens or mounts one location in the service: a container with the password and keyfile, any
 * other mountable location through its mounter. While something is open the service shows its
 * notification. The error of a failed attempt (a wrong password) is shown. The helper hears of the
 * end on the main thread.
 */
class MountLocationOperation extends ServiceOperation
{
	MountLocationOperation(OpenableFragmentMountHelper helper, Location location, Bundle options, SecureBuffer password, String keyFile)
	{
		_helper = helper;
		_location = location;
		_options = options;
		_password = password;
		_keyFile = keyFile;
	}

	@Override
	public void run(OperationsService service, Object params, OperationTask task)
	{
		boolean success = false;
		try
		{
			mountLocation();
			service.startForeground(OperationsService.NOTIFICATION_ID, service.getForegroundNotification());
			service.scheduleInactiveContainersCheck();
			success = true;
		}
		catch(Exception e)
		{
			ErrorHandler.showError(service, e);
		}
		final boolean res = success;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				_helper.onMountFinished(_location, _options, res);
			}
		});
	}

	private final OpenableFragmentMountHelper _helper;
	private final Location _location;
	private final Bundle _options;
	private final SecureBuffer _password;
	private final String _keyFile;

	private void mountLocation() throws Exception
	{
		boolean mount = OpenableFragmentMountHelper.shouldMount(_options);
		if(_location instanceof ContainerLocation)
		{
			ContainerLocation cl = (ContainerLocation) _location;
			cl.setKeyFiles(_keyFile == null ? null : Collections.singletonList(StdFs.makePath(_keyFile)));
			if(mount)
			{
				cl.prepareMount();
				cl.mount(_password);
			}
			else
				cl.open(_password);
		}
		else if(_location instanceof MountableLocation)
			((MountableLocation) _location).getMountInfo().mounter.mount((MountableLocation) _location);
		else
			_location.open();
	}
}
