/*
 * Wraps the cause of a kernel module load failure in an ApplicationException with a fixed message.
 */
package com.brinetro.eds;

public class KernelModuleLoadFailedException extends ApplicationException
{

	private static final long serialVersionUID = 1L;
	
	public KernelModuleLoadFailedException(Throwable cause)
	{
		super("Failed loading kernel module", cause);
	}

}
