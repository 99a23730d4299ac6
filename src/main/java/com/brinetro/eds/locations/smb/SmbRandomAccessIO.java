/*
 * Forwards each RandomAccessIO call unchanged to one SmbRandomAccessFile, which it owns from
 * construction: close closes that file, and after that the object is not to be used. Positions,
 * lengths and byte counts pass through as they are, with no buffering between caller and server.
 */
package com.brinetro.eds.locations.smb;

import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;

import jcifs.smb.SmbRandomAccessFile;

/**
 * Random access to a file of an SMB share. Writes go to the server at once, so flush does nothing.
 */
public class SmbRandomAccessIO implements RandomAccessIO
{
	SmbRandomAccessIO(SmbRandomAccessFile file)
	{
		_file = file;
	}

	@Override
	public void seek(long position) throws IOException
	{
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
		// As with RandomAccessFile, -1 marks the end of the file; FileServer's copy loop stops
		// when the result is negative.
		return _file.read(buf, offset, count);
	}

	@Override
	public void write(byte[] buf, int offset, int count) throws IOException
	{
		_file.write(buf, offset, count);
	}

	@Override
	public void flush()
	{
	}

	@Override
	public void close() throws IOException
	{
		_file.close();
	}

	private final SmbRandomAccessFile _file;
}
