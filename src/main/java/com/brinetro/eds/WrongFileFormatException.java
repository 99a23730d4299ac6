/*
 * Signals a failed container open that may be a wrong password or format.
 */
package com.brinetro.eds;

public class WrongFileFormatException extends ApplicationException
{
	private static final long serialVersionUID = 1L;

	public WrongFileFormatException()
	{
		super("Wrong password or unsupported container format");
	}
}
