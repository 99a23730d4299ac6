package com.brinetro.eds.fs.std;

import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;

import java.io.IOException;

/**
 * The device's own file system, through java.io.File. Paths are absolute.
 */
public class StdFs implements FileSystem
{
	public static StdFs getStdFs()
	{
		return _instance;
	}

	/**
	 * Joins the parts with "/" into a path of the device file system. Empty parts are skipped, so
	 * ("/a", "b", "") gives /a/b.
	 */
	public static Path makePath(String... parts)
	{
		StringBuilder sb = new StringBuilder();
		for(String p : parts)
		{
			if(p == null || p.isEmpty())
				continue;
			if(sb.length() > 0 && sb.charAt(sb.length() - 1) != '/' && !p.startsWith("/"))
				sb.append('/');
			sb.append(p);
		}
		return _instance.getPath(sb.toString());
	}

	@Override
	public Path getRootPath()
	{
		return new StdPath(this, new java.io.File("/"));
	}

	@Override
	public StdPath getPath(String pathString)
	{
		java.io.File f = new java.io.File(pathString.isEmpty() ? "/" : pathString);
		if(!f.isAbsolute())
			f = new java.io.File("/", pathString);
		return new StdPath(this, f);
	}

	/**
	 * The device file system stays open: this does nothing.
	 */
	@Override
	public void close(boolean force) throws IOException
	{
	}

	@Override
	public boolean isClosed()
	{
		return false;
	}

	private static final StdFs _instance = new StdFs();
}
