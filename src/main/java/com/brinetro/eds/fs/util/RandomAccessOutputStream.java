package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a RandomAccessIO from its current position. Closing the stream closes the io.
 */
public class RandomAccessOutputStream extends OutputStream
{
	public RandomAccessOutputStream(RandomAccessIO io)
	{
		_io = io;
	}

	@Override
	public void write(int b) throws IOException
	{
		_io.write(new byte[]{(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		_io.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		_io.flush();
	}

	@Override
	public void close() throws IOException
	{
		_io.close();
	}

	private final RandomAccessIO _io;
}
