/*
 * A file entry of a file system that reports its size and opens streams or random access in a
 * chosen access mode.
 */
package com.brinetro.eds.fs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface File extends fs.FileEntry
{
	enum AccessMode
	{
		Read,
		Write,
		ReadWrite,
		ReadWriteTruncate,
		WriteAppend
	}

	long getSize() throws IOException;

	InputStream getInputStream() throws IOException;
	OutputStream getOutputStream() throws IOException;
	RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException;
}
