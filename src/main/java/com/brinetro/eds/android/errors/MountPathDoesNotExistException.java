/*
 * User-facing error whose message the superclass builds from the given context and a string
 * resource.
 */
package com.brinetro.eds.android.errors;

import android.content.Context;

import com.brinetro.eds.android.R;

public class MountPathDoesNotExistException extends UserException
{	
	private static final long serialVersionUID = 1L;

	public MountPathDoesNotExistException(Context context)
	{
		super(context,R.string.err_mount_path_does_not_exist);
	}
}
