/*
 * Presents a file system and a changeable current path as an unencrypted, writable Location.
 * getUri is built from the current path, so setCurrentPath also changes the URI.
 */
package mount;

import android.net.Uri;

import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationPath;

/**
 * A plain location at a path of a file system: not encrypted, nothing to close.
 */
public class PathLocation implements Location
{
	public PathLocation(FileSystem fs, Path path)
	{
		_fs = fs;
		_path = path;
	}

	@Override
	public Uri getUri()
	{
		return LocationPath.toUri(_path.getPathString());
	}

	@Override
	public boolean isEncrypted()
	{
		return false;
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	/**
	 * Empty: the force flag has no effect, and the file system stays usable.
	 */
	@Override
	public void closeFileSystem(boolean force)
	{
	}

	@Override
	public Path getCurrentPath()
	{
		return _path;
	}

	@Override
	public void setCurrentPath(Path path)
	{
		_path = path;
	}

	@Override
	public FileSystem getFS()
	{
		return _fs;
	}

	private final FileSystem _fs;
	private Path _path;
}
