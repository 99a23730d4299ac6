/*
 * A directory on the device, held as a StdPath and handled through its java.io.File, with false
 * results from that class turned into IOExceptions. Rename and move build a StdPath for the target
 * and replace the held one, so later calls reach the moved directory. Each child gets a new
 * StdPath under the same StdFs. getSubdirectory creates on demand. createFile and createDirectory
 * fail when the name is taken. resolveFile creates nothing. Size and free space describe the
 * partition, not the contents.
 */
package com.brinetro.eds.fs.std;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.PathList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;

import fs.Directory;

/**
 * A directory of the device file system.
 */
public class StdDirectory implements Directory
{
	public StdDirectory(StdPath path)
	{
		_path = path;
	}

	public java.io.File getJavaFile()
	{
		return _path.getJavaFile();
	}

	@Override
	public String getName()
	{
		return _path.getName();
	}

	@Override
	public void setName(String name)
	{
		// The new name resolves in the same parent, so only the last component changes; the
		// checked exception is wrapped because setName declares none.
		java.io.File dst = new java.io.File(getJavaFile().getParentFile(), name);
		if(!getJavaFile().renameTo(dst))
			throw new UncheckedIOException(new IOException("Failed renaming " + _path + " to " + name));
		// The StdFs comes from the old path, so the new path belongs to the same file system.
		_path = new StdPath((StdFs) _path.getFileSystem(), dst);
	}

	@Override
	public Path getPath()
	{
		return _path;
	}

	/**
	 * Deletes the directory, which must be empty.
	 */
	@Override
	public void delete() throws IOException
	{
		// java.io.File.delete returns false for a non-empty directory as for any other failure, so
		// both end in this one IOException.
		if(!getJavaFile().delete())
			throw new IOException("Failed deleting " + _path);
	}

	@Override
	public Date getModifiedDate()
	{
		return new Date(getJavaFile().lastModified());
	}

	@Override
	public void setModifiedDate(Date date) throws IOException
	{
		if(!getJavaFile().setLastModified(date.getTime()))
			throw new IOException("Failed setting the modification time of " + _path);
	}

	@Override
	public void moveTo(Directory destinationDirectory) throws IOException
	{
		// Only another StdDirectory counts as the same file system; any other Directory is refused
		// rather than copied.
		if(!(destinationDirectory instanceof StdDirectory))
			throw new IOException("Can't move to another file system");
		java.io.File dst = new java.io.File(((StdDirectory) destinationDirectory).getJavaFile(), getName());
		// An existing target is refused before renameTo, so nothing in the destination is
		// replaced.
		if(dst.exists() || !getJavaFile().renameTo(dst))
			throw new IOException("Failed moving " + _path + " to " + dst);
		_path = new StdPath((StdFs) _path.getFileSystem(), dst);
	}

	/**
	 * Returns the subdirectory, creating it when it does not exist.
	 */
	@Override
	public Directory getSubdirectory(String name) throws IOException
	{
		java.io.File f = new java.io.File(getJavaFile(), name);
		// An existing directory is reused, so calling getSubdirectory("a") twice gives no error; a
		// file named "a" makes mkdir fail and this throw.
		if(!f.isDirectory() && !f.mkdir())
			throw new IOException("Failed creating directory " + f);
		return new StdDirectory(new StdPath((StdFs) _path.getFileSystem(), f));
	}

	@Override
	public File resolveFile(String name)
	{
		return new StdFile(new StdPath((StdFs) _path.getFileSystem(), new java.io.File(getJavaFile(), name)));
	}

	@Override
	public File createFile(String name) throws IOException
	{
		java.io.File f = new java.io.File(getJavaFile(), name);
		// createNewFile returns false when anything of that name already exists.
		if(!f.createNewFile())
			throw new IOException("A file named " + name + " already exists");
		return new StdFile(new StdPath((StdFs) _path.getFileSystem(), f));
	}

	@Override
	public Directory createDirectory(String name) throws IOException
	{
		java.io.File f = new java.io.File(getJavaFile(), name);
		if(!f.mkdir())
			throw new IOException("Failed creating directory " + f);
		return new StdDirectory(new StdPath((StdFs) _path.getFileSystem(), f));
	}

	@Override
	public DirectoryIterator listPaths()
	{
		// listFiles returns null on an I/O error or when this is not a directory; the error is
		// unchecked because listPaths declares no IOException.
		java.io.File[] files = getJavaFile().listFiles();
		if(files == null)
			throw new UncheckedIOException(new IOException("Failed listing " + _path));
		ArrayList<Path> res = new ArrayList<>();
		for(java.io.File f : files)
			res.add(new StdPath((StdFs) _path.getFileSystem(), f));
		// The list is a snapshot; entries added or removed later are not seen.
		return new PathList(res);
	}

	/**
	 * @return the size of the partition holding the directory
	 */
	@Override
	public long getSize() throws IOException
	{
		return getJavaFile().getTotalSpace();
	}

	@Override
	public long getFreeSpace() throws IOException
	{
		// Usable space counts what this process may write, which can be less than the raw free
		// space.
		return getJavaFile().getUsableSpace();
	}

	@Override
	public String toString()
	{
		return _path.toString();
	}

	private StdPath _path;
}
