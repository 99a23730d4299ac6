/*
 * Adapts a RandomAccessFile to RandomAccessIO, picking the open mode from the access mode. Read
 * opens "r" and needs an existing regular file. The other modes open "rw", which creates a missing
 * file. ReadWriteTruncate then empties it and WriteAppend moves the pointer to the end. Every
 * later call passes straight through.
 */
package com.brinetro.eds.fs.std;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.RandomAccessIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessIO on a plain file through RandomAccessFile.
 */
public class StdRandomAccessIO implements RandomAccessIO
{
	public StdRandomAccessIO(java.io.File file, File.AccessMode mode) throws IOException
	{
		// Checked first, so a directory or missing file fails with FileNotFoundException naming
		// the path.
		if(mode == File.AccessMode.Read && !file.isFile())
			throw new FileNotFoundException(file.getPath());
		_file = new RandomAccessFile(file, mode == File.AccessMode.Read ? "r" : "rw");
		// This runs after opening, so the empty file exists before any write; a file of 500 bytes
		// is cut to 0.
		if(mode == File.AccessMode.ReadWriteTruncate)
			_file.setLength(0);
		else if(mode == File.AccessMode.WriteAppend)
			_file.seek(_file.length());
	}

	@Override
	public void seek(long position) throws IOException
	{
		// RandomAccessFile refuses negative positions with an IOException.
		_file.seek(position);
	}

	@Override
	public long getFilePointer() throws IOException
	{
		return _file.getFilePointer();
	}

	@Override
	public long length() throws IOException
	{
		return _file.length();
	}

	@Override
	public void setLength(long newLength) throws IOException
	{
		_file.setLength(newLength);
	}

	@Override
	public int read(byte[] buf, int offset, int count) throws IOException
	{
		// Returns -1 at end of file.
		return _file.read(buf, offset, count);
	}

	@Override
	public void write(byte[] buf, int offset, int count) throws IOException
	{
		_file.write(buf, offset, count);
	}

	/**
	 * RandomAccessFile keeps no buffer of its own, so there is nothing to write out.
	 */
	@Override
	public void flush() throws IOException
	{
	}

	@Override
	public void close() throws IOException
	{
		_file.close();
	}

	private final RandomAccessFile _file;
}
