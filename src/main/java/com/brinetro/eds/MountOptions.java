package com.brinetro.eds;

/**
 * The options passed to mount, as set in the program settings.
 */
public class MountOptions
{
	public MountOptions(String options)
	{
		this.options = options;
	}

	public final String options;
}
