package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import fs.Directory;

/**
 * A directory listing read ahead into a list, so that it holds nothing to close.
 */
public class PathList implements Directory.DirectoryIterator
{
	public PathList(Collection<? extends Path> paths)
	{
		_paths = new ArrayList<>(paths);
	}

	@Override
	public Iterator<Path> iterator()
	{
		return _paths.iterator();
	}

	@Override
	public void close()
	{
	}

	private final ArrayList<Path> _paths;
}
