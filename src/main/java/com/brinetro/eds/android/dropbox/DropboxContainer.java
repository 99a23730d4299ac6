package com.brinetro.eds.android.dropbox;

import android.net.Uri;

import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;

import java.io.IOException;

import mount.Container;

/**
 * The remote copy of a synced container: a file in the linked Dropbox account. It is read by
 * ranges but written whole, so it supports partial sync and not partial upload.
 */
public class DropboxContainer implements Container
{
	public DropboxContainer(DropboxManager manager, String path)
	{
		_file = new DropboxFile(manager, path);
	}

	/**
	 * @return "dropbox:///path"
	 */
	@Override
	public Uri getUri()
	{
		return new Uri.Builder().scheme("dropbox").authority("").path(_file.getPathString()).build();
	}

	@Override
	public boolean isEncrypted()
	{
		return true;
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	@Override
	public void closeFileSystem(boolean force)
	{
	}

	@Override
	public Path getCurrentPath()
	{
		return _file;
	}

	@Override
	public void setCurrentPath(Path path)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public FileSystem getFS() throws IOException
	{
		throw new IOException("A Dropbox container is opened through its local copy");
	}

	@Override
	public Path getRootPath()
	{
		return _file;
	}

	@Override
	public boolean supportsPartialUpload()
	{
		return false;
	}

	@Override
	public boolean supportsPartialSync()
	{
		return true;
	}

	/**
	 * Dropbox needs no set-up for a synced file: the sync checks read its metadata.
	 */
	@Override
	public void enableSync(Uri uri)
	{
	}

	@Override
	public void disableSync(Uri uri)
	{
	}

	private final DropboxFile _file;
}
