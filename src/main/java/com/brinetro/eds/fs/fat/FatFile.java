/*
 * Wraps a file in a FatFS given only the file system and a path, and looks up the directory entry
 * afresh through getEntry whenever size, date or type is needed. Rename and move replace the held
 * path with the path string the file system returns, so later calls follow the file. Streams are
 * built over the RandomAccessIO the file system opens: input with Read, output with
 * ReadWriteTruncate.
 */
package com.brinetro.eds.fs.fat;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.RandomAccessInputStream;
import com.brinetro.eds.fs.util.RandomAccessOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Date;

import fs.Directory;

/**
 * A file of a FatFS, found by its path on each call. It need not exist yet: opening it for
 * writing creates it.
 */
public class FatFile implements File
{
	FatFile(FatFS fs, FatPath path)
	{
		_fs = fs;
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
			// rename returns the new path string; _path changes only if it succeeds, and the
			// checked IOException is wrapped because setName declares none.
			_path = new FatPath(_fs, _fs.rename(_path.getPathString(), name));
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
		// The entry lookup comes first, so a missing path fails with FileNotFoundException and a
		// directory is refused before the file system deletes anything.
		if(getEntry().isDirectory())
			throw new IOException("Not a file: " + _path);
		_fs.delete(_path.getPathString());
	}

	@Override
	public Date getModifiedDate()
	{
		try
		{
			return getEntry().getModifiedDate();
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void setModifiedDate(Date date) throws IOException
	{
		_fs.setModifiedDate(_path.getPathString(), date);
	}

	@Override
	public void moveTo(Directory destinationDirectory) throws IOException
	{
		// The destination is checked against this FatFS and the result is handed to move; _path
		// then follows the path string that move returns.
		_path = new FatPath(_fs, _fs.move(_path.getPathString(), FatDirectory.checkSameFs(_fs, destinationDirectory)));
	}

	@Override
	public long getSize() throws IOException
	{
		return getEntry().getSize();
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return new RandomAccessInputStream(getRandomAccessIO(AccessMode.Read));
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		// ReadWriteTruncate makes each output stream start from an empty file, so the old content
		// is replaced, not overwritten in place.
		return new RandomAccessOutputStream(getRandomAccessIO(AccessMode.ReadWriteTruncate));
	}

	@Override
	public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
	{
		return _fs.open(_path.getPathString(), accessMode);
	}

	@Override
	public String toString()
	{
		return _path.toString();
	}

	private final FatFS _fs;
	/**
	 * Not final, because setName and moveTo replace it.
	 */
	private FatPath _path;

	/**
	 * Looked up by path on every call, so results match the file system's current state; a null
	 * entry becomes FileNotFoundException.
	 */
	private DirEntry getEntry() throws IOException
	{
		DirEntry e = _fs.findEntry(_path.getPathString());
		if(e == null)
			throw new FileNotFoundException(_path.getPathString());
		return e;
	}
}
