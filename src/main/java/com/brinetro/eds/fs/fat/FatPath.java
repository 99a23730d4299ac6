/*
 * Names a location in a FatFS by a normalized path string, and asks the file system for the entry
 * whenever existence or type is needed. The boolean queries treat an I/O error as absence, while
 * getDirectory lets it through. Equality ignores case and needs the same FatFS instance. hashCode
 * lowercases with Locale.ROOT, so paths that differ only in case hash alike.
 */
package com.brinetro.eds.fs.fat;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import fs.Directory;

/**
 * A path in a FatFS: "/" and names joined by "/". Names match regardless of case, as in FAT.
 */
public class FatPath implements Path
{
	FatPath(FatFS fs, String path)
	{
		_fs = fs;
		// Normalizing once here lets isRootDirectory, getName and equals work on the string alone.
		_path = FatFS.normalize(path);
	}

	@Override
	public FileSystem getFileSystem()
	{
		return _fs;
	}

	@Override
	public boolean exists()
	{
		return findEntry() != null;
	}

	@Override
	public boolean isFile()
	{
		DirEntry e = findEntry();
		return e != null && !e.isDirectory();
	}

	@Override
	public boolean isDirectory()
	{
		DirEntry e = findEntry();
		return e != null && e.isDirectory();
	}

	@Override
	public boolean isRootDirectory()
	{
		return _path.equals("/");
	}

	@Override
	public String getPathString()
	{
		return _path;
	}

	@Override
	public String getName()
	{
		return FatFS.nameOf(_path);
	}

	@Override
	public File getFile() throws IOException
	{
		// No existence check, as a file handle may name a file not yet created.
		return new FatFile(_fs, this);
	}

	@Override
	public Directory getDirectory() throws IOException
	{
		DirEntry e = _fs.findEntry(_path);
		if(e == null)
			throw new FileNotFoundException(_path);
		if(!e.isDirectory())
			throw new IOException("Not a directory: " + _path);
		return new FatDirectory(_fs, this);
	}

	@Override
	public Path combine(String part) throws IOException
	{
		// The joined string, such as "//a" from the root, goes through normalize in the
		// constructor.
		return new FatPath(_fs, _path + "/" + part);
	}

	@Override
	public Path getParentPath() throws IOException
	{
		String parent = FatFS.parentOf(_path);
		// A null from parentOf gives null, and no path is built.
		return parent == null ? null : new FatPath(_fs, parent);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof FatPath && ((FatPath) o)._fs == _fs && ((FatPath) o)._path.equalsIgnoreCase(_path);
	}

	@Override
	public int hashCode()
	{
		// Lowercasing keeps the hash consistent with equalsIgnoreCase in equals.
		return _path.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString()
	{
		return _path;
	}

	private final FatFS _fs;
	private final String _path;

	/**
	 * Any IOException counts as not found, so exists, isFile and isDirectory return false instead
	 * of throwing.
	 */
	private DirEntry findEntry()
	{
		try
		{
			return _fs.findEntry(_path);
		}
		catch(IOException e)
		{
			return null;
		}
	}
}
