package com.brinetro.eds.android.fragments.locations;

import android.net.Uri;
import android.os.Bundle;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.dialogs.PasswordDialog;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.lifecycle.LifecycleHelper;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.ExternalLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.MountableLocation;

import java.util.ArrayList;

/**
 * Opens and mounts the locations of an openable list. A container is opened with the password
 * (and keyfile) the user enters in a PasswordDialog; the work runs as a service task
 * (MountLocationOperation). When it has ended, a location opened by startMountAction or openLink
 * is shown, and after mount the next location of the "mount_list" option is mounted.
 * Options: "should_mount_location" mounts the location, "dont_mount" only opens it.
 */
class OpenableFragmentMountHelper extends LifecycleHelper implements PasswordDialog.PasswordReceiver
{
	OpenableFragmentMountHelper(OpenableLocationCategoryFragment fragment)
	{
		_fragment = fragment;
	}

	@Override
	public void startMountAction(Location location, Bundle options)
	{
		options.putBoolean(OPTION_SHOW_LOCATION, true);
		mount(location, options);
	}

	@Override
	public void openLink(ExternalLocation location)
	{
		Bundle options = new Bundle();
		options.putBoolean("dont_mount", true);
		startMountAction(location, options);
	}

	/**
	 * Asks for the password when the location needs one, else starts the work at once. A location
	 * that is already open (or mounted, when mounting is asked for) is taken as done.
	 */
	@Override
	public void mount(Location location, Bundle options)
	{
		if(isDone(location, options))
			onMountFinished(location, options, true);
		else if(location instanceof ContainerLocation && (((ContainerLocation) location).isPasswordRequired() || ((ContainerLocation) location).isKeyFileRequired()))
		{
			Bundle args = new Bundle();
			args.putString(PasswordDialog.ARG_TITLE, location.getTitle());
			args.putParcelable("location_uri", location.getUri());
			args.putBundle("options", options);
			PasswordDialog.showDialog(_fragment, args);
		}
		else
			startOperation(location, options, null, null);
	}

	@Override
	public void onPasswordEntered(Bundle args, SecureBuffer password, String keyFile)
	{
		try
		{
			Location location = _fragment.getService().locationManager.getLocation((Uri) args.getParcelable("location_uri"));
			startOperation(location, args.getBundle("options"), password, keyFile);
		}
		catch(ApplicationException e)
		{
			ErrorHandler.showError(e);
		}
	}

	@Override
	public void onPasswordNotEntered(Bundle args)
	{
		mountNext(args.getBundle("options"));
	}

	/**
	 * Called on the main thread when the work for the location has ended.
	 */
	void onMountFinished(Location location, Bundle options, boolean success)
	{
		if(_fragment.getActivity() == null)
			return;
		if(_fragment.needsRefresh)
		{
			_fragment.needsRefresh = false;
			_fragment.refreshLocations();
		}
		if(success && options.getBoolean(OPTION_SHOW_LOCATION))
			_fragment.processLocation(location);
		else
			mountNext(options);
	}

	/**
	 * @return true to mount the location, false to open it only
	 */
	static boolean shouldMount(Bundle options)
	{
		return options.getBoolean("should_mount_location") && !options.getBoolean("dont_mount");
	}

	private static final String OPTION_SHOW_LOCATION = "show_location";

	private final OpenableLocationCategoryFragment _fragment;

	private static boolean isDone(Location location, Bundle options)
	{
		return shouldMount(options) ?
				location instanceof MountableLocation && ((MountableLocation) location).isMounted() :
				location.isOpen();
	}

	private void startOperation(Location location, Bundle options, SecureBuffer password, String keyFile)
	{
		try
		{
			_fragment.getService().runTask(new MountLocationOperation(this, location, options, password, keyFile), null);
		}
		catch(ApplicationException e)
		{
			ErrorHandler.showError(e);
		}
	}

	private void mountNext(Bundle options)
	{
		ArrayList uris = options.getParcelableArrayList("mount_list");
		if(uris == null || uris.isEmpty())
			return;
		try
		{
			_fragment.mountLocations(_fragment.getService(), uris, options);
		}
		catch(ApplicationException e)
		{
			ErrorHandler.showError(e);
		}
	}
}
