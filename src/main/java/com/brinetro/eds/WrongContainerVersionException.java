/*
 * Signals a container whose version is not supported, with a fixed message.
 */
package com.brinetro.eds;

public class WrongContainerVersionException extends ApplicationException 
{

	private static final long serialVersionUID = 1L;

	public WrongContainerVersionException()
	{
		super("Unsupported container version");
	}	
}
