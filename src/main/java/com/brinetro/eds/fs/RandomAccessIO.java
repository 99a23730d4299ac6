/*
 * Positioned I/O with a movable file pointer. EncryptedIO implements it over another
 * RandomAccessIO, so a volume is layered on a file.
 */
package com.brinetro.eds.fs;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Random access to the bytes of a file or a volume.
 */
public interface RandomAccessIO extends Closeable, Flushable
{
	void seek(long position) throws IOException;
	long getFilePointer() throws IOException;
	long length() throws IOException;
	void setLength(long newLength) throws IOException;
	/**
	 * EncryptedIO's read returns the byte count, 0 when count is 0, and -1 at the end.
	 */
	int read(byte[] buf, int offset, int count) throws IOException;
	void write(byte[] buf, int offset, int count) throws IOException;
	@Override
	void flush() throws IOException;
	@Override
	void close() throws IOException;
}
