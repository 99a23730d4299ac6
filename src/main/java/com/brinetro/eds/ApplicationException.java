package com.brinetro.eds;

/**
 * Base of the program's checked errors; the message is shown to the user.
 */
public class ApplicationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ApplicationException(String message)
	{
		super(message);
	}

	public ApplicationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
