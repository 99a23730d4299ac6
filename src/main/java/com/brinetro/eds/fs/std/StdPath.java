/*
 * A device path held as an absolute java.io.File, answering existence and type from the file
 * system on each call. Child, parent, file and directory objects are built from it with the same
 * StdFs. Equality and hashing are those of java.io.File, which compares path strings without
 * touching the disk.
 */
package com.brinetro.eds.fs.std;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;

import java.io.FileNotFoundException;
import java.io.IOException;

import fs.Directory;

public class StdPath implements Path
{
	public StdPath(StdFs fs, java.io.File file)
	{
		_fs = fs;
		// A relative file resolves against the process working directory here, so getParentPath
		// and equals always see a full path.
		_file = file.getAbsoluteFile();
	}

	public java.io.File getJavaFile()
	{
		return _file;
	}

	@Override
	public FileSystem getFileSystem()
	{
		return _fs;
	}

	@Override
	public boolean exists()
	{
		return _file.exists();
	}

	@Override
	public boolean isFile()
	{
		return _file.isFile();
	}

	@Override
	public boolean isDirectory()
	{
		return _file.isDirectory();
	}

	@Override
	public boolean isRootDirectory()
	{
		// Once the path is absolute, only the root has no parent: "/" qualifies, "/a" does not.
		return _file.getParentFile() == null;
	}

	@Override
	public String getPathString()
	{
		return _file.getPath();
	}

	@Override
	public String getName()
	{
		return _file.getName();
	}

	@Override
	public File getFile() throws IOException
	{
		return new StdFile(this);
	}

	@Override
	public Directory getDirectory() throws IOException
	{
		// Unlike getFile, this needs the directory to exist already.
		if(!_file.isDirectory())
			throw new FileNotFoundException("Not a directory: " + _file);
		return new StdDirectory(this);
	}

	@Override
	public Path combine(String part) throws IOException
	{
		// The child need not exist.
		return new StdPath(_fs, new java.io.File(_file, part));
	}

	@Override
	public Path getParentPath() throws IOException
	{
		java.io.File parent = _file.getParentFile();
		return parent == null ? null : new StdPath(_fs, parent);
	}

	@Override
	public boolean equals(Object o)
	{
		// Only the files are compared, not the StdFs instances.
		return o instanceof StdPath && ((StdPath) o)._file.equals(_file);
	}

	@Override
	public int hashCode()
	{
		return _file.hashCode();
	}

	@Override
	public String toString()
	{
		return getPathString();
	}

	private final StdFs _fs;
	private final java.io.File _file;
}
