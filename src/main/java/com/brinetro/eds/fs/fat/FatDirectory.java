/*
 * Presents one directory of a FatFS by keeping only the FatFS and a FatPath, so each call hands
 * the path string to the FatFS and the directory entry is looked up again from the root every
 * time. Rename and move replace the kept FatPath with the path string the FatFS returns, so later
 * calls follow the entry to its new place. IOExceptions from methods whose interface signature has
 * no throws clause are rethrown as UncheckedIOException.
 */
package com.brinetro.eds.fs.fat;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.PathList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;

import fs.Directory;

/**
 * A directory of a FatFS, found by its path on each call.
 */
public class FatDirectory implements Directory
{
	FatDirectory(FatFS fs, FatPath path)
	{
		_fs = fs;
		_path = path;
	}

	/**
	 * Moves are only possible within one volume, so the target must be a FatDirectory of this very
	 * FatFS instance (a reference comparison); its path string is returned for FatFS.move.
	 */
	static String checkSameFs(FatFS fs, Directory dir) throws IOException
	{
		if(!(dir instanceof FatDirectory) || ((FatDirectory) dir)._fs != fs)
			throw new IOException("Can't move to another file system");
		return ((FatDirectory) dir)._path.getPathString();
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

	/**
	 * Deletes the directory, which must be empty.
	 */
	@Override
	public void delete() throws IOException
	{
		_fs.delete(_path.getPathString());
	}

	@Override
	public Date getModifiedDate()
	{
		try
		{
			// findEntry returns null rather than throwing for a missing path, so the null case is
			// turned into FileNotFoundException here.
			DirEntry e = _fs.findEntry(_path.getPathString());
			if(e == null)
				throw new FileNotFoundException(_path.getPathString());
			return e.getModifiedDate();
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
		_path = new FatPath(_fs, _fs.move(_path.getPathString(), checkSameFs(_fs, destinationDirectory)));
	}

	/**
	 * Returns the subdirectory, creating it when it does not exist.
	 */
	@Override
	public Directory getSubdirectory(String name) throws IOException
	{
		// A missing name falls through to createDirectory, while an existing plain file is an
		// error rather than being replaced.
		FatPath p = new FatPath(_fs, FatFS.joinPath(_path.getPathString(), name));
		DirEntry e = _fs.findEntry(p.getPathString());
		if(e == null)
			return createDirectory(name);
		if(!e.isDirectory())
			throw new IOException("Not a directory: " + p);
		return new FatDirectory(_fs, p);
	}

	@Override
	public File resolveFile(String name)
	{
		return new FatFile(_fs, new FatPath(_fs, FatFS.joinPath(_path.getPathString(), name)));
	}

	@Override
	public File createFile(String name) throws IOException
	{
		DirEntry e = _fs.createFile(_path.getPathString(), name);
		// The path is built from the stored entry name, because checkName may have dropped
		// trailing dots or spaces from the given name.
		return new FatFile(_fs, new FatPath(_fs, FatFS.joinPath(_path.getPathString(), e.getName())));
	}

	@Override
	public Directory createDirectory(String name) throws IOException
	{
		DirEntry e = _fs.createDirectory(_path.getPathString(), name);
		return new FatDirectory(_fs, new FatPath(_fs, FatFS.joinPath(_path.getPathString(), e.getName())));
	}

	@Override
	public DirectoryIterator listPaths()
	{
		try
		{
			ArrayList<Path> res = new ArrayList<>();
			for(String name : _fs.listNames(_path.getPathString()))
				res.add(new FatPath(_fs, FatFS.joinPath(_path.getPathString(), name)));
			return new PathList(res);
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the size of the volume
	 */
	@Override
	public long getSize() throws IOException
	{
		return _fs.getTotalSpace();
	}

	@Override
	public long getFreeSpace() throws IOException
	{
		return _fs.getFreeSpace();
	}

	@Override
	public String toString()
	{
		return _path.toString();
	}

	private final FatFS _fs;
	private FatPath _path;
}
