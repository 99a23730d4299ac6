package com.brinetro.eds;

/**
 * What a home-screen shortcut widget shows and opens.
 */
public class LocationShortcut
{
	public String title;
	/**
	 * The location's URI string.
	 */
	public String location;
}
