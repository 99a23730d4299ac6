package com.brinetro.eds.exceptions;

import com.brinetro.eds.ApplicationException;

/**
 * Thrown when the user cancels a running operation.
 */
public class OperationCancelledException extends ApplicationException
{
	private static final long serialVersionUID = 1L;

	public OperationCancelledException()
	{
		super("Operation cancelled");
	}
}
