/*
 * Error for a failed container synchronization. Its message joins a localized prefix with the
 * container location and, in the first constructor, a relative node path, and it carries the
 * underlying cause.
 */
package com.brinetro.eds.android.errors;

import android.content.Context;

import com.brinetro.eds.android.R;

public class ContainerSynchronizationException extends UserException
{
	private static final long serialVersionUID = 1L;

	public ContainerSynchronizationException(Context context, String containerLocationStr, String nodeRelPath, Throwable cause)
	{
		// With prefix P, location L and path N the message reads "P: L. N"; the second constructor
		// gives "P: L".
		super(String.format("%s: %s. %s",context.getString(R.string.container_synchronization_failed),containerLocationStr,nodeRelPath));
		initCause(cause);
	}
	
	public ContainerSynchronizationException(Context context, String containerLocationStr, Throwable cause)
	{
		super(String.format("%s: %s",context.getString(R.string.container_synchronization_failed),containerLocationStr));
		initCause(cause);
	}

}
