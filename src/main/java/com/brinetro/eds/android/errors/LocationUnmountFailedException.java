/*
 * Wraps an UnmountFailedException with the MountableLocation that could not be unmounted, and
 * builds the message from that location's title.
 */
package com.brinetro.eds.android.errors;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.UnmountFailedException;
import com.brinetro.eds.locations.MountableLocation;

/**
 * Unmounting a location failed; the message names the location.
 */
public class LocationUnmountFailedException extends ApplicationException
{
	private static final long serialVersionUID = 1L;

	public LocationUnmountFailedException(UnmountFailedException cause, MountableLocation location)
	{
		super("Failed unmounting " + location.getTitle(), cause);
		this.location = location;
	}

	/**
	 * Transient, so it is not serialized; a deserialized copy of the exception has a null
	 * location.
	 */
	public final transient MountableLocation location;
}
