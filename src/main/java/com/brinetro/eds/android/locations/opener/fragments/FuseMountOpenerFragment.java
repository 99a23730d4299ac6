/*
 * Supplies a location opener whose mount step always uses the FUSE mount helper from
 * OpenerFragmentBase, with its own path resolver that maps each FUSE request path to a path in the
 * opened file system.
 */
package com.brinetro.eds.android.locations.opener.fragments;

import android.os.Bundle;

import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.fuse.FuseMountIFS;

import java.io.FileNotFoundException;

import util.Strings;
import fuse.FuseRequest;

import mount.Mountable;
import mount.MountHandler;

public class FuseMountOpenerFragment extends LocationOpenerFragment
{
	@Override
	public TaskFragment createTaskFragment()
	{
		return new FuseMountOpenerTaskHandler();
	}

	public static class FuseMountOpenerTaskHandler extends LocationOpenerFragment.LocationOpenerTaskHandler
	{
		@Override
		public MountHandler createMountHandler(Mountable m, Bundle args)
		{
			// Neither the mountable nor the arguments affect the result; each call builds a fresh
			// helper bound to this task's context.
			return OpenerFragmentBase.createFuseMountHelper(context, new FuseMountPathResolver());
		}
	}
	
	public static class FuseMountPathResolver implements FuseMountIFS.PathResolver
	{
		@Override
		public Path resolve(FileSystem fs, FuseRequest r) throws FileNotFoundException
		{
			Path root = fs.getRoot();
			Path filePath = Strings.findPath(root, r.getPath());
			// A request path that findPath cannot locate under the root becomes a
			// FileNotFoundException instead of a null path.
			if(filePath == null)
				throw new FileNotFoundException();
			return filePath;
		}
	}

}
