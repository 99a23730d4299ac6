/*
 * Reads and writes a file of a FatFS at a position kept per instance, while the size lives in the
 * shared FileNode entry. Every data call first checks that the io is open. Writes and setLength
 * also check the write flag. Each then passes the node and position to the file system. Closing
 * hands the node back once, after which calls fail.
 */
package com.brinetro.eds.fs.fat;

import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;

/**
 * Random access to a file of a FatFS. Every io opened on one file shares its FileNode.
 */
class FatFileIO implements RandomAccessIO
{
	FatFileIO(FatFS fs, FileNode node, boolean writable)
	{
		_fs = fs;
		_node = node;
		_writable = writable;
	}

	@Override
	public void seek(long position) throws IOException
	{
		checkOpen();
		// Seeking past the end is allowed; only negative offsets are refused.
		if(position < 0)
			throw new IOException("Negative seek offset");
		_pos = position;
	}

	@Override
	public long getFilePointer() throws IOException
	{
		checkOpen();
		return _pos;
	}

	@Override
	public long length() throws IOException
	{
		checkOpen();
		// The shared entry's size is read while holding the file system's monitor, so the read is
		// ordered with other code that locks it.
		synchronized(_fs)
		{
			return _node.entry.getSize();
		}
	}

	@Override
	public void setLength(long newLength) throws IOException
	{
		checkWritable();
		_fs.truncate(_node, newLength);
	}

	@Override
	public int read(byte[] buf, int offset, int count) throws IOException
	{
		checkOpen();
		int n = _fs.readFile(_node, _pos, buf, offset, count);
		// A return of 0 or -1 leaves the position alone; reading 4 bytes at 10 moves it to 14.
		if(n > 0)
			_pos += n;
		return n;
	}

	@Override
	public void write(byte[] buf, int offset, int count) throws IOException
	{
		checkWritable();
		_fs.writeFile(_node, _pos, buf, offset, count);
		// The position advances by the full count; writing 100 bytes at 50 leaves it at 150.
		_pos += count;
	}

	@Override
	public void flush() throws IOException
	{
		checkOpen();
		// A read-only io has nothing to write back.
		if(_writable)
			_fs.flushNode(_node);
	}

	@Override
	public void close() throws IOException
	{
		// The flag keeps closeNode to one call per io, however often close is called.
		if(_closed)
			return;
		_closed = true;
		_fs.closeNode(_node);
	}

	private final FatFS _fs;
	private final FileNode _node;
	private final boolean _writable;
	private long _pos;
	private boolean _closed;

	private void checkOpen() throws IOException
	{
		if(_closed)
			throw new IOException("The file is closed");
	}

	private void checkWritable() throws IOException
	{
		checkOpen();
		if(!_writable)
			throw new IOException("The file is open for reading only");
	}
}
