/*
 * Holds what files and folders of a share have in common: an SmbPath and a flag for whether it
 * names a folder. Each call rebuilds a jcifs SmbFile from the path, in folder or file URL form by
 * that flag. setName and moveTo rename on the server first and only then replace _path, so if the
 * rename throws, the entry keeps its old path.
 */
package com.brinetro.eds.locations.smb;

import com.brinetro.eds.fs.Path;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;

import fs.Directory;
import fs.FileEntry;

/**
 * What a file and a folder of an SMB share have in common.
 */
abstract class SmbEntry implements FileEntry
{
	SmbEntry(SmbPath path, boolean directory)
	{
		_path = path;
		_directory = directory;
	}

	@Override
	public String getName()
	{
		return _path.getName();
	}

	@Override
	public void setName(String name)
	{
		try
		{
			// The new name stays in the same parent, so "/docs/a.txt" renamed to "b.txt" gives
			// "/docs/b.txt".
			SmbPath dst = (SmbPath)_path.getParentPath().combine(name);
			_path.getSmbFile(_directory).renameTo(dst.getSmbFile(_directory));
			_path = dst;
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public Path getPath()
	{
		return _path;
	}

	/**
	 * Deletes the file, or the folder with what it holds.
	 */
	@Override
	public void delete() throws IOException
	{
		_path.getSmbFile(_directory).delete();
	}

	@Override
	public Date getModifiedDate()
	{
		try
		{
			// lastModified is in milliseconds since the epoch, the unit Date takes.
			return new Date(_path.getSmbFile(_directory).lastModified());
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void setModifiedDate(Date date) throws IOException
	{
		_path.getSmbFile(_directory).setLastModified(date.getTime());
	}

	@Override
	public void moveTo(Directory destinationDirectory) throws IOException
	{
		// Only the class of the target is checked, not which share it belongs to.
		if(!(destinationDirectory instanceof SmbDirectory))
			throw new IOException("Can't move to another file system");
		// The entry keeps its name, so moving "/docs/a.txt" into "/old" gives "/old/a.txt".
		SmbPath dst = (SmbPath)destinationDirectory.getPath().combine(getName());
		_path.getSmbFile(_directory).renameTo(dst.getSmbFile(_directory));
		_path = dst;
	}

	@Override
	public String toString()
	{
		return _path.toString();
	}

	/**
	 * Package-visible so the subclasses can build their SmbFiles from it; it changes after setName
	 * or moveTo.
	 */
	SmbPath _path;
	/**
	 * Picks the URL form passed to getSmbFile: true for a folder (trailing "/"), false for a file.
	 */
	private final boolean _directory;
}
