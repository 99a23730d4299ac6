package fs;

import com.brinetro.eds.fs.errors.FileSystemClosedException;

/**
 * Positions are absolute offsets from the start of the file. seek throws FileSystemClosedException
 * once the file system is closed.
 */
public interface SeekableStream
{
	/**
	 * Sets the file-pointer offset, measured from the beginning of this file, at which the next read or write occurs.
	 * @param pos the offset position, measured in bytes from the beginning of the file, at which to set the file pointer.
	 * @throws FileSystemClosedException
	 */
	void seek(long pos) throws FileSystemClosedException;
	/**
	 * Returns the current offset in this file.
	 * @return the offset from the beginning of the file, in bytes, at which the next read or write occurs.
	 */
	long getFilePointer();
}
