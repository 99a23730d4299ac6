package com.brinetro.eds.android.errors;

import android.content.Context;

import com.brinetro.eds.ApplicationException;

/**
 * An error whose message is meant for the user, usually a string resource.
 */
public class UserException extends ApplicationException
{
	private static final long serialVersionUID = 1L;

	public UserException(String message)
	{
		super(message);
	}

	public UserException(Context context, int messageId)
	{
		super(context.getString(messageId));
	}

	public UserException(Context context, int messageId, Throwable cause)
	{
		super(context.getString(messageId), cause);
	}
}
