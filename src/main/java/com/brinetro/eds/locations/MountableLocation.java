package com.brinetro.eds.locations;

import android.content.Intent;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.UnmountFailedException;
import com.brinetro.eds.fs.fuse.FuseException;

/**
 * A location that is opened ("mounted") before use and closed afterwards: a container or a
 * network share. Its MountInfo tells how it was mounted and who unmounts it.
 */
public interface MountableLocation extends Location
{
	/**
	 * How a mounted location was mounted.
	 */
	class MountInfo
	{
		/**
		 * 1: the location stays mounted when all locations are unmounted.
		 */
		public int mountMode;
		public Mounter mounter;
	}

	/**
	 * Mounts and unmounts a location.
	 */
	interface Mounter
	{
		void mount(MountableLocation location) throws ApplicationException;
		void unmount(MountableLocation location, boolean force) throws UnmountFailedException, FuseException, ApplicationException;
	}

	@Override
	boolean isMounted();

	/**
	 * @return true if the location can be mounted without asking the user (no password needed)
	 */
	boolean isAutoMountable();

	/**
	 * @return the intent that opens the location, or null to browse it in the file manager
	 */
	Intent getOpenIntent();

	MountInfo getMountInfo();
}
