/*
 * Signals an unsupported container type with either a default message or one given by the caller.
 */
package com.brinetro.eds;

public class UnsupportedContainerTypeException extends ApplicationException
{
	private static final long serialVersionUID = 1L;
	public UnsupportedContainerTypeException()
	{
		super("Unsupported container type");
	}
	public UnsupportedContainerTypeException(String message)
	{
		super(message);
	}
}
