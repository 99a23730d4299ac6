package com.brinetro.eds.android.dropbox;

/**
 * Where a container's remote copy is in Dropbox, and its state.
 */
public class DropboxLocationSettings
{
	public String path;
	public boolean initialized;
	public boolean modified;
}
