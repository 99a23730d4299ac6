/*
 * Decides whether opening a mountable location should also mount it, and runs the open as a task
 * when it should. openLocation takes the plain base open path if the location is already mounted
 * or mounting is not wanted; otherwise it packs the opener tag, the location, the mount decision
 * and an optional mount path into a bundle and starts the task. The task handler reads that bundle
 * back in onLocationReady, mounts through the FUSE helper when asked, then loads the file system
 * and saves the location.
 */
package com.brinetro.eds.android.locations.opener.fragments;

import android.os.Bundle;

import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.settings.Settings;

import prefs.SettingsProvider;

import mount.Location;
import com.brinetro.eds.locations.LocationsManager;
import mount.Mountable;
import mount.MountHandler;

import mounting.MountHelperBase;
import mounthelpers.FuseMountHandler;

public class MountDecisionOpenerFragment extends OpenerFragment
{
	@Override
	public TaskFragment createTaskFragment()
	{
		return new MountingOpenerTaskHandler();
	}

	@Override
	public void openLocation()
	{
		Mountable m = (Mountable) getContainer();
		// The same decision is evaluated again below for the task bundle, so the task receives an
		// explicit flag rather than relying on defaults.
		if(m.isMounted() || !shouldMountLocation(getArguments(), SettingsProvider.get(getActivity()), m))
		{
			super.openLocation();
			return;
		}
		
		Location l = getContainer();		
		
		Bundle args = new Bundle();		
		args.putString("com.brinetro.eds.android.OPENER_TAG", getTag());
		LocationsManager.putLocation(args, l, null);

		Bundle ca = getArguments();
		if(ca != null)
		{
			Settings settings = SettingsProvider.get(getActivity());
			//Set or recalculate shouldMount
			args.putBoolean("com.brinetro.eds.android.SHOULD_MOUNT_LOCATION", shouldMountLocation(ca, settings, (Mountable)l));
			if(ca.containsKey("com.brinetro.eds.android.MOUNT_PATH") && !args.containsKey("com.brinetro.eds.android.MOUNT_PATH"))
				args.putString("com.brinetro.eds.android.MOUNT_PATH", ca.getString("com.brinetro.eds.android.MOUNT_PATH"));
		}
		
		//Run open/mount task
		startTaskFragment(args);
	}
	
	public static boolean shouldMountLocation(Bundle args, Settings settings, Mountable container)
	{
		boolean mount = false;
		if(args != null)
		{
			SettingsProvider spf = (SettingsProvider) settings;
			// An explicit flag in the arguments wins; the settings-based expression is only the
			// fallback. For example, with auto-mount on, mount mode 2 and a mount policy of -1,
			// the result equals shouldMountByDefault(); with policy 0 it is false. Null arguments
			// always yield false.
			mount = args.getBoolean("com.brinetro.eds.android.SHOULD_MOUNT_LOCATION",
				spf.isAutoMount() &&							
					spf.getMountMode() != 0 &&
					(
						container.getMountOptions().getMountPolicy()==1 || 
						(
								container.getMountOptions().getMountPolicy()<0 && 
								container.shouldMountByDefault()
						) 
					)				
			);				
		}
		return mount;
	}
	
	
	public static class MountingOpenerTaskHandler extends LocationOpenerBase.TaskOpenerHandler
	{
		@Override
		public void onLocationReady(TaskFragment.TaskContext tc, Location l, Bundle args)
		{
			try
			{
				MountHandler mountHandler = null;
				// Missing flag means no mount, so only the file system is opened and saved.
				if(args.getBoolean("com.brinetro.eds.android.SHOULD_MOUNT_LOCATION", false))
				{				
					Mountable m = (Mountable) l;
					mountHandler = OpenerFragmentBase.createFuseMountHelper(context, new FuseMountHandler.DefaultPathResolver());
					if(args.containsKey("com.brinetro.eds.android.MOUNT_PATH"))
						((MountHelperBase)mountHandler).mountPath = args.getString("com.brinetro.eds.android.MOUNT_PATH");
					((FuseMountHandler)mountHandler).mount(m);
				}
				Exception ex = null;
				try
				{
					l.getFileSystem();
				}
				catch(Exception ex1)
				{
					ex = ex1;
				}
				// The location is saved even when getFileSystem failed, and only afterwards is
				// that failure rethrown.
				LocationsManager.saveLocation(context, l);
				if(ex != null)
					throw ex;
			}
			catch(Throwable e)
			{
				// Inferring T as RuntimeException lets any checked Throwable leave this method,
				// which declares none; sneakyThrow never returns, so the outer throw only
				// satisfies the compiler.
				throw MountingOpenerTaskHandler.<RuntimeException>sneakyThrow(e);
			}
		}

		//Rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
		
	}

}
