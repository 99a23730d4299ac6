/*
 * Presents a folder of an SMB share as a Directory. Each operation builds a child SmbPath with
 * combine, turns it into a jcifs SmbFile through SmbPath.getSmbFile, and wraps the result in a new
 * SmbDirectory or SmbFileEntry. Methods whose interface declares no IOException rethrow it as
 * UncheckedIOException.
 */
package com.brinetro.eds.locations.smb;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.PathList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import fs.Directory;
import jcifs.smb.SmbFile;

/**
 * A folder in an SMB share.
 */
public class SmbDirectory extends SmbEntry implements Directory
{
	SmbDirectory(SmbPath path)
	{
		super(path, true);
	}

	/**
	 * Returns the subdirectory, creating it when it does not exist.
	 */
	@Override
	public Directory getSubdirectory(String name) throws IOException
	{
		SmbPath p = (SmbPath)_path.combine(name);
		// The folder form of the URL, ending in "/", is used both for the existence check and for
		// mkdir.
		SmbFile f = p.getSmbFile(true);
		if(!f.exists())
			f.mkdir();
		return new SmbDirectory(p);
	}

	@Override
	public File resolveFile(String name)
	{
		try
		{
			// Only the path is built and the server is not asked, so the file need not exist yet.
			return new SmbFileEntry((SmbPath)_path.combine(name));
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public File createFile(String name) throws IOException
	{
		SmbPath p = (SmbPath)_path.combine(name);
		// The file form of the URL, without a trailing "/", since a file is being created.
		SmbFile f = p.getSmbFile(false);
		if(f.exists())
			throw new IOException("A file named " + name + " already exists");
		f.createNewFile();
		return new SmbFileEntry(p);
	}

	@Override
	public Directory createDirectory(String name) throws IOException
	{
		SmbPath p = (SmbPath)_path.combine(name);
		// There is no existence check here, so whatever mkdir throws for the new folder reaches
		// the caller.
		p.getSmbFile(true).mkdir();
		return new SmbDirectory(p);
	}

	@Override
	public DirectoryIterator listPaths()
	{
		try
		{
			ArrayList<Path> res = new ArrayList<>();
			for(SmbFile f: _path.getSmbFile(true).listFiles())
				res.add(_path.combine(f.getName().endsWith("/") ? f.getName().substring(0, f.getName().length() - 1) : f.getName()));
			return new PathList(res);
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the free space of the share: jcifs gives no total size
	 */
	@Override
	public long getSize() throws IOException
	{
		return _path.getSmbFile(true).getDiskFreeSpace();
	}

	@Override
	public long getFreeSpace() throws IOException
	{
		return _path.getSmbFile(true).getDiskFreeSpace();
	}
}
