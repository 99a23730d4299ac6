/*
 * Checked exception for mount, unmount and channel setup failures, built from either a message or
 * a wrapped cause.
 */
package com.brinetro.eds.fs.fuse;

public class FuseException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public FuseException(String errString)
	{
		super(errString);
	}
	
	public FuseException(Throwable t)
	{
		super(t);
	}
}
