/*
 * Keeps a path in one normal form: absolute, with no trailing "/" except for the root. equals,
 * hashCode, getName and getParentPath depend on that form. Tests on a path ask jcifs through
 * SmbFS.getSmbFile, except for the root, which is answered without contacting the server. combine
 * and getParentPath work on the string alone and do not touch the share.
 */
package com.brinetro.eds.locations.smb;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;

import java.io.FileNotFoundException;
import java.io.IOException;

import fs.Directory;
import jcifs.smb.SmbFile;

/**
 * A path in an SMB share. toString() gives the path in the share ("/docs/a.txt").
 */
public class SmbPath implements Path
{
	SmbPath(SmbFS fs, String pathString)
	{
		_fs = fs;
		// "docs/" becomes "/docs/" and then "/docs"; "/" stays as it is; only one trailing "/" is
		// removed, so "docs//" gives "/docs/".
		String p = pathString.startsWith("/") ? pathString : "/" + pathString;
		if(p.length() > 1 && p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		_pathString = p;
	}

	SmbFile getSmbFile(boolean dir) throws IOException
	{
		return _fs.getSmbFile(_pathString, dir);
	}

	@Override
	public FileSystem getFileSystem()
	{
		return _fs;
	}

	/**
	 * An error of the share counts as "no such file".
	 */
	@Override
	public boolean exists()
	{
		try
		{
			// The root always counts as existing, with no call to the server.
			return isRootDirectory() || getSmbFile(false).exists();
		}
		catch(IOException e)
		{
			return false;
		}
	}

	@Override
	public boolean isFile()
	{
		try
		{
			// The root is never a file.
			return !isRootDirectory() && getSmbFile(false).isFile();
		}
		catch(IOException e)
		{
			return false;
		}
	}

	@Override
	public boolean isDirectory()
	{
		try
		{
			return isRootDirectory() || getSmbFile(false).isDirectory();
		}
		catch(IOException e)
		{
			return false;
		}
	}

	@Override
	public boolean isRootDirectory()
	{
		return "/".equals(_pathString);
	}

	@Override
	public String getPathString()
	{
		return _pathString;
	}

	@Override
	public String getName()
	{
		// "/docs/a.txt" gives "a.txt"; the root gives an empty name.
		return _pathString.substring(_pathString.lastIndexOf('/') + 1);
	}

	@Override
	public File getFile() throws IOException
	{
		// No check is made that the path is a file, so this also serves for a file that is about
		// to be created.
		return new SmbFileEntry(this);
	}

	@Override
	public Directory getDirectory() throws IOException
	{
		// Since isDirectory gives false on a server error, such an error shows up here as
		// FileNotFoundException.
		if(!isDirectory())
			throw new FileNotFoundException("Not a directory: " + _pathString);
		return new SmbDirectory(this);
	}

	@Override
	public Path combine(String part) throws IOException
	{
		// At the root this avoids a double slash: combine("a") gives "/a" at "/" and "/docs/a" at
		// "/docs".
		return new SmbPath(_fs, isRootDirectory() ? "/" + part : _pathString + "/" + part);
	}

	@Override
	public Path getParentPath() throws IOException
	{
		if(isRootDirectory())
			return null;
		int i = _pathString.lastIndexOf('/');
		// "/docs" has its last "/" at index 0, so its parent is "/"; "/docs/a.txt" gives "/docs".
		return new SmbPath(_fs, i <= 0 ? "/" : _pathString.substring(0, i));
	}

	@Override
	public boolean equals(Object o)
	{
		// The file system is compared by identity, so equal strings from two separate SmbFS
		// instances are different paths.
		return o instanceof SmbPath && ((SmbPath)o)._fs == _fs && ((SmbPath)o)._pathString.equals(_pathString);
	}

	@Override
	public int hashCode()
	{
		// Equal paths have equal strings, so hashing the string alone agrees with equals.
		return _pathString.hashCode();
	}

	@Override
	public String toString()
	{
		return _pathString;
	}

	private final SmbFS _fs;
	private final String _pathString;
}
