package com.brinetro.eds.locations.smb;

import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;

import java.io.IOException;
import java.net.MalformedURLException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * The files of an SMB share, through jcifs. Paths are absolute in the share ("/" is its root,
 * "/docs/a.txt" a file).
 */
public class SmbFS implements FileSystem
{
	/**
	 * @param shareUrl "smb://server/share/"
	 * @param auth the credentials, null for the guest account
	 */
	public SmbFS(String shareUrl, NtlmPasswordAuthentication auth)
	{
		_shareUrl = shareUrl.endsWith("/") ? shareUrl : shareUrl + "/";
		_auth = auth;
	}

	@Override
	public Path getRootPath()
	{
		return new SmbPath(this, "/");
	}

	@Override
	public Path getPath(String pathString)
	{
		return new SmbPath(this, pathString);
	}

	@Override
	public void close(boolean force)
	{
		_closed = true;
	}

	@Override
	public boolean isClosed()
	{
		return _closed;
	}

	/**
	 * @param dir true to give a directory URL (ending with "/"), as jcifs needs for listing
	 */
	SmbFile getSmbFile(String pathString, boolean dir) throws MalformedURLException
	{
		String p = pathString.startsWith("/") ? pathString.substring(1) : pathString;
		if(dir && p.length() > 0 && !p.endsWith("/"))
			p += "/";
		return _auth == null ? new SmbFile(_shareUrl + p) : new SmbFile(_shareUrl + p, _auth);
	}

	private final String _shareUrl;
	private final NtlmPasswordAuthentication _auth;
	private volatile boolean _closed;
}
