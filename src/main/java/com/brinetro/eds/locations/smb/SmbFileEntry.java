package com.brinetro.eds.locations.smb;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Date;

import fs.Directory;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * A file in an SMB share.
 */
public class SmbFileEntry implements File
{
	SmbFileEntry(SmbPath path)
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
			_path.getSmbFile(false).renameTo(dst.getSmbFile(false));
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

	@Override
	public void delete() throws IOException
	{
		_path.getSmbFile(false).delete();
	}

	@Override
	public Date getModifiedDate()
	{
		try
		{
			return new Date(_path.getSmbFile(false).lastModified());
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void setModifiedDate(Date date) throws IOException
	{
		_path.getSmbFile(false).setLastModified(date.getTime());
	}

	@Override
	public void moveTo(Directory destinationDirectory) throws IOException
	{
		if(!(destinationDirectory instanceof SmbDirectory))
			throw new IOException("Can't move to another file system");
		SmbPath dst = (SmbPath)destinationDirectory.getPath().combine(getName());
		_path.getSmbFile(false).renameTo(dst.getSmbFile(false));
		_path = dst;
	}

	@Override
	public long getSize() throws IOException
	{
		return _path.getSmbFile(false).length();
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return _path.getSmbFile(false).getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return _path.getSmbFile(false).getOutputStream();
	}

	@Override
	public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
	{
		SmbFile f = _path.getSmbFile(false);
		SmbRandomAccessFile raf = new SmbRandomAccessFile(f, accessMode == AccessMode.Read ? "r" : "rw");
		if(accessMode == AccessMode.ReadWriteTruncate)
			raf.setLength(0);
		else if(accessMode == AccessMode.WriteAppend)
			raf.seek(raf.length());
		return new SmbRandomAccessIO(raf);
	}

	@Override
	public String toString()
	{
		return _path.toString();
	}

	private SmbPath _path;
}
