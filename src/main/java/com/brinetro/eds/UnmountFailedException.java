/*
 * Reports a failed location unmount as an IOException with a fixed message, and keeps the given
 * cause.
 */
package com.brinetro.eds;

import java.io.IOException;

public class UnmountFailedException extends IOException
{
	private static final long serialVersionUID = 1L;
	
	public UnmountFailedException(Throwable cause)
	{
		super("Location unmount failed");
		initCause(cause);
	}
}
