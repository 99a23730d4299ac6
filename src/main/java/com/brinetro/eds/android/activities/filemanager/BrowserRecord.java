package com.brinetro.eds.android.activities.filemanager;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;

import java.io.IOException;
import java.util.Date;

/**
 * One row of the file list: a file or folder, read when the list is made, and whether it is
 * marked in multi-select mode.
 */
public class BrowserRecord
{
	public BrowserRecord(Path path) throws IOException
	{
		_path = path;
		_name = path.getName();
		_isDirectory = path.isDirectory();
		_isFile = path.isFile();
		if(_isFile)
		{
			File f = path.getFile();
			_size = f.getSize();
			_modified = f.getModifiedDate();
		}
		else if(_isDirectory)
			_modified = path.getDirectory().getModifiedDate();
	}

	public Path getPath()
	{
		return _path;
	}

	public String getName()
	{
		return _name;
	}

	public boolean isFile()
	{
		return _isFile;
	}

	public boolean isDirectory()
	{
		return _isDirectory;
	}

	/**
	 * @return the size in bytes of a file, 0 for a folder
	 */
	public long getSize()
	{
		return _size;
	}

	/**
	 * @return the modification date, null when unknown
	 */
	public Date getModifiedDate()
	{
		return _modified;
	}

	public boolean isSelected()
	{
		return _selected;
	}

	public void setSelected(boolean selected)
	{
		_selected = selected;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	private final Path _path;
	private final String _name;
	private final boolean _isFile, _isDirectory;
	private long _size;
	private Date _modified;
	private boolean _selected;
}
