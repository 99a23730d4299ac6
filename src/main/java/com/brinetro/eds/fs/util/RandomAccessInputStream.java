/*
 * Adapts a RandomAccessIO to an InputStream: reading, skipping and available all work from the
 * io's own file pointer, so the stream and the io share one position.
 */
package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a RandomAccessIO from its current position. Closing the stream closes the io.
 */
public class RandomAccessInputStream extends InputStream
{
	public RandomAccessInputStream(RandomAccessIO io)
	{
		_io = io;
	}

	@Override
	public int read() throws IOException
	{
		byte[] b = new byte[1];
		int n = read(b, 0, 1);
		// A block read of 0 or less counts as end of stream; the mask turns byte 0xFF into 255
		// instead of -1.
		return n <= 0 ? -1 : b[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		// InputStream requires 0 for an empty request, even at the end.
		if(len == 0)
			return 0;
		return _io.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException
	{
		if(n <= 0)
			return 0;
		long pos = _io.getFilePointer();
		// Clamped to what is left: at position 90 of 100, skip(50) seeks to 100 and returns 10; at
		// or past the end it returns 0.
		long res = Math.max(0, Math.min(n, _io.length() - pos));
		_io.seek(pos + res);
		return res;
	}

	@Override
	public int available() throws IOException
	{
		return (int) Math.max(0, Math.min(Integer.MAX_VALUE, _io.length() - _io.getFilePointer()));
	}

	@Override
	public void close() throws IOException
	{
		_io.close();
	}

	private final RandomAccessIO _io;
}
