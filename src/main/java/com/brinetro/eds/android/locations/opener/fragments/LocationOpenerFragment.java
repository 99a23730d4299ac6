/*
 * Opens a container location in two stages. openLocation first checks whether the location is an
 * OpenableLocation that is not yet open; if so, it hands the work to a separately added
 * OpenerFragment, passing its own tag so results come back here. Otherwise it goes straight to
 * openLocationDirect, which runs the base class task. The nested task handler runs in the
 * background: it mounts when needed, records recent locations and signals the documents provider.
 * onTaskResult turns the task outcome into a read-only notice, an error message or a finish call.
 */
package com.brinetro.eds.android.locations.opener.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.Toast;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.exceptions.ApplicationException;
import com.brinetro.eds.fs.fuse.FuseException;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import mount.ContainerItem;
import mount.Location;
import com.brinetro.eds.locations.LocationsManager;
import mount.Mountable;
import mount.MountHandler;
import mount.OpenableLocation;

import service.LocationsServiceBase;
import com.brinetro.eds.android.helpers.ErrorHandler;

public class LocationOpenerFragment extends OpenerFragmentBase implements OpenerFragment.OpenerResultListener
{
	@Override
	public TaskFragment createTaskFragment()
	{
		return new LocationOpenerTaskHandler();
	}

	@Override
	public void onTaskSuccess(Bundle args, Location l)
	{
		// Re-enters openLocation; once the location reports itself open, the isOpen check fails
		// and control falls through to openLocationDirect.
		openLocation();
	}

	@Override
	public void onTaskFailure(Bundle args)
	{
		finish(false, null);
	}

	@Override
	public void openLocation()
	{
		Location l = getContainer().getLocation();
		if(l instanceof OpenableLocation)
		{
			OpenableLocation ol = (OpenableLocation)l;
			if(!ol.isOpen())
			{
				// The added fragment finds this one again through the receiver tag stored below,
				// and is itself tagged by location so a second open of the same location can be
				// found by tag.
				Fragment f = OpenerFragment.createFragment(l);
				Bundle args = new Bundle();
				LocationsManager.putLocation(args, l, null);
				args.putString("com.brinetro.eds.android.locations.opener.fragments.LocationOpenerFragment.RECEIVER_FRAGMENT_TAG", getTag());
				f.setArguments(args);
				getFragmentManager().beginTransaction().add(f, OpenerFragment.getTaskTag(l)).commit();
				return;
			}
		}
		openLocationDirect();
	}

	@Override
	public void onTaskResult(Bundle args, TaskFragment.TaskResult result)
	{
		try
		{
			// getResult rethrows the task's failure, so each catch branch below covers one failure
			// kind; a cancelled task is ignored silently, and every failure path reaches
			// finish(false, null).
			Location l = (Location)result.getResult();
			if(l.isReadOnly())
				Toast.makeText(getActivity(), R.string.container_opened_read_only, Toast.LENGTH_LONG).show();
			finish(true, l);
			return;
		}
		catch(CancellationException ignored){}
		catch(ApplicationException e)
		{
			// Error code 1 only gets a short syncing notice and a log entry; any other code gets
			// the full error display.
			if(e.getCode() != 1)
				ErrorHandler.showError(getActivity(), e);
			else
			{
				Toast.makeText(getActivity(), R.string.err_container_is_syncing, Toast.LENGTH_LONG).show();
				ErrorHandler.logException(e);
			}
		}
		catch(Throwable e)
		{
			ErrorHandler.showError(getActivity(), e);
		}
		finish(false, null);
	}

	@Override
	public ContainerItem getContainer()
	{
		return (ContainerItem)super.getContainer();
	}

	public void openLocationDirect()
	{
		super.openLocation();
	}

	static public class LocationOpenerTaskHandler extends OpenerTaskHandler
	{
		@Override
		public void notifyRootsChanged(Location l, Bundle args)
		{
			if(!l.isEncrypted())
			{
				// The file system is requested before the roots URI change is sent; for encrypted
				// locations no notification is sent at all.
				l.getFileSystem();
				context.getContentResolver().notifyChange(DocumentsContract.buildRootsUri("com.brinetro.eds.android.providers.documents"), null, false);
			}
		}
		
		@Override
		public void onLocationPrepared(OpenableLocation l, Bundle args)
		{
			if(!l.isOpen())
			{
				super.onLocationPrepared(l, args);
				if(l instanceof ContainerItem)
					LocationsServiceBase.addRecentLocation(context, (ContainerItem) l);
			}
		}		
		
		@Override
		public void mountLocation(Mountable m, Bundle args) throws ApplicationException, FuseException, IOException, IllegalAccessException
		{
			if(!m.isMounted())
			{
				m.setHidden(false);
				MountHandler mountHandler = createMountHandler(m, args);
				// A subclass may return null here, in which case the location is left unmounted
				// but still unhidden and possibly added to recent locations.
				if(mountHandler != null)
					mountHandler.mount(m);
				if(m instanceof ContainerItem && !((ContainerItem) m).isOpen())
					LocationsServiceBase.addRecentLocation(context, (ContainerItem) m);
			}
		}
	}


}
