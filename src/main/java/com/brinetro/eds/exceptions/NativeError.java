package com.brinetro.eds.exceptions;

/**
 * An error reported to native code as a negative errno (-2 ENOENT, -5 EIO, -9 EBADF).
 */
public class NativeError extends Exception
{
	private static final long serialVersionUID = 1L;

	public NativeError(int errno)
	{
		super("Native error " + errno);
		this.errno = errno;
	}

	/**
	 * Read by the native library.
	 */
	public final int errno;
}
