/*
 * An IOException for use on a file system that is closed, with a default or a given message.
 */
package com.brinetro.eds.fs.errors;

import java.io.IOException;

public class FileSystemClosedException extends IOException
{
	private static final long serialVersionUID = 1L;

	public FileSystemClosedException()
	{
		super("File system is closed");
	}

	public FileSystemClosedException(String msg)
	{
		super(msg);
	}
}
