/*
 * Checked exception with a fixed English message reporting that a name is already taken.
 */
package com.brinetro.eds.android.errors;

public class DuplicateTemplateNameException extends Exception
{

	private static final long serialVersionUID = 1L;

	public DuplicateTemplateNameException()
	{
		super("Container with the same name already exists.");
	}

}
