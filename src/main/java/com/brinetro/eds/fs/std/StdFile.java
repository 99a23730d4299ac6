/*
 * A file on the device, reached through the java.io.File of its StdPath. Where java.io.File
 * answers with a boolean, false becomes an IOException, and rename and move replace the held path
 * with one built for the target. Streams come straight from FileInputStream and FileOutputStream.
 * Random access goes through StdRandomAccessIO with the requested mode.
 */
package com.brinetro.eds.fs.std;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Date;

import fs.Directory;

/**
 * A file of the device file system. It need not exist yet: opening it for writing creates it.
 */
public class StdFile implements File
{
	public StdFile(StdPath path)
	{
		_path = path;
	}

	@Override
	public String getName()
	{
		return _path.getName();
	}

	@Override
	public void setName(String name)
	{
		// The new name resolves against the current parent, so only the last path component
		// changes.
		java.io.File dst = new java.io.File(_path.getJavaFile().getParentFile(), name);
		if(!_path.getJavaFile().renameTo(dst))
			throw new UncheckedIOException(new IOException("Failed renaming " + _path + " to " + name));
		_path = new StdPath((StdFs) _path.getFileSystem(), dst);
	}

	@Override
	public Path getPath()
	{
		return _path;
	}

	@Override
	public void delete() throws IOException
	{
		java.io.File f = _path.getJavaFile();
		// Checked first, as java.io.File.delete would also remove an empty directory.
		if(f.isDirectory())
			throw new IOException("Not a file: " + f);
		if(!f.delete())
			throw new IOException("Failed deleting " + f);
	}

	@Override
	public Date getModifiedDate()
	{
		// lastModified returns 0 for a missing file, so that case gives the epoch rather than an
		// error.
		return new Date(_path.getJavaFile().lastModified());
	}

	@Override
	public void setModifiedDate(Date date) throws IOException
	{
		if(!_path.getJavaFile().setLastModified(date.getTime()))
			throw new IOException("Failed setting the modification time of " + _path);
	}

	@Override
	public void moveTo(Directory destinationDirectory) throws IOException
	{
		if(!(destinationDirectory instanceof StdDirectory))
			throw new IOException("Can't move to another file system");
		java.io.File dst = new java.io.File(((StdDirectory) destinationDirectory).getJavaFile(), getName());
		// An existing target is refused before renameTo, so a file in the destination is never
		// replaced.
		if(dst.exists() || !_path.getJavaFile().renameTo(dst))
			throw new IOException("Failed moving " + _path + " to " + dst);
		_path = new StdPath((StdFs) _path.getFileSystem(), dst);
	}

	@Override
	public long getSize() throws IOException
	{
		java.io.File f = _path.getJavaFile();
		// length returns 0 for a missing file instead of failing, so isFile is checked first; a
		// directory fails here too.
		if(!f.isFile())
			throw new FileNotFoundException(f.getPath());
		return f.length();
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return new FileInputStream(_path.getJavaFile());
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		// FileOutputStream opens without append, so existing content is discarded, and a missing
		// file is created.
		return new FileOutputStream(_path.getJavaFile());
	}

	@Override
	public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
	{
		return new StdRandomAccessIO(_path.getJavaFile(), accessMode);
	}

	@Override
	public String toString()
	{
		return _path.toString();
	}

	private StdPath _path;
}
