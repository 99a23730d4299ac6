package com.brinetro.eds.locations;

import android.net.Uri;

import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;

import java.io.IOException;

/**
 * A folder of the device's own file system (StdFs). Its URI is the file URI of the current path
 * ("file:///sdcard/Download"), and toString() is that path.
 */
public class DeviceLocation implements Location
{
	public DeviceLocation(String title, String rootPath)
	{
		this(title, rootPath, null);
	}

	/**
	 * @param currentPath the folder to start at, null for the root
	 */
	public DeviceLocation(String title, String rootPath, String currentPath)
	{
		_title = title;
		_rootPathString = rootPath;
		if(currentPath != null)
			_currentPath = StdFs.makePath(currentPath);
	}

	@Override
	public Uri getUri()
	{
		return LocationPath.toUri(getCurrentPath().getPathString());
	}

	@Override
	public String getId()
	{
		return LocationPath.toUri(_rootPathString).toString();
	}

	@Override
	public String getTitle()
	{
		return _title;
	}

	@Override
	public boolean isEncrypted()
	{
		return false;
	}

	@Override
	public boolean isReadOnly()
	{
		return !new java.io.File(getCurrentPath().getPathString()).canWrite();
	}

	@Override
	public void closeFileSystem(boolean force)
	{
	}

	@Override
	public Path getRootPath()
	{
		return StdFs.makePath(_rootPathString);
	}

	@Override
	public Path getCurrentPath()
	{
		if(_currentPath == null)
			_currentPath = getRootPath();
		return _currentPath;
	}

	@Override
	public void setCurrentPath(Path path)
	{
		_currentPath = path;
	}

	@Override
	public FileSystem getFS() throws IOException
	{
		return getRootPath().getFileSystem();
	}

	@Override
	public String toString()
	{
		return getCurrentPath().getPathString();
	}

	private final String _title, _rootPathString;
	private Path _currentPath;
}
