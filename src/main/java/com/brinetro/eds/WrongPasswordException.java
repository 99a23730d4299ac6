/*
 * Signals a wrong container password with a fixed message.
 */
package com.brinetro.eds;

public class WrongPasswordException extends ApplicationException
{

	private static final long serialVersionUID = 1L;

	public WrongPasswordException()
	{
		super("Wrong password");
	}
}
