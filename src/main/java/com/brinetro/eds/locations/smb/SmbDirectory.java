package com.brinetro.eds.locations.smb;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.PathList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;

import fs.Directory;
import jcifs.smb.SmbFile;

/**
 * A folder in an SMB share.
 */
public class SmbDirectory implements Directory
{
	SmbDirectory(SmbPath path)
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
		try
		{
			SmbPath dst = (SmbPath)_path.getParentPath().combine(name);
			_path.getSmbFile(true).renameTo(dst.getSmbFile(true));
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
	 * Deletes the folder with what it holds.
	 */
	@Override
	public void delete() throws IOException
	{
		_path.getSmbFile(true).delete();
	}

	@Override
	public Date getModifiedDate()
	{
		try
		{
			return new Date(_path.getSmbFile(true).lastModified());
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void setModifiedDate(Date date) throws IOException
	{
		_path.getSmbFile(true).setLastModified(date.getTime());
	}

	@Override
	public void moveTo(Directory destinationDirectory) throws IOException
	{
		if(!(destinationDirectory instanceof SmbDirectory))
			throw new IOException("Can't move to another file system");
		SmbPath dst = (SmbPath)destinationDirectory.getPath().combine(getName());
		_path.getSmbFile(true).renameTo(dst.getSmbFile(true));
		_path = dst;
	}

	/**
	 * Returns the subdirectory, creating it when it does not exist.
	 */
	@Override
	public Directory getSubdirectory(String name) throws IOException
	{
		SmbPath p = (SmbPath)_path.combine(name);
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

	@Override
	public String toString()
	{
		return _path.toString();
	}

	private SmbPath _path;
}
