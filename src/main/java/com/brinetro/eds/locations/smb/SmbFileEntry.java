/*
 * Gives file access to a file of a share. Each call builds the file form of its URL and hands
 * size, streams and random access straight to jcifs. getRandomAccessIO turns the access mode into
 * a jcifs mode and starting position.
 */
package com.brinetro.eds.locations.smb;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * A file in an SMB share.
 */
public class SmbFileEntry extends SmbEntry implements File
{
	SmbFileEntry(SmbPath path)
	{
		super(path, false);
	}

	@Override
	public long getSize() throws IOException
	{
		return _path.getSmbFile(false).length();
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return _path.getSmbFile(false).getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return _path.getSmbFile(false).getOutputStream();
	}

	@Override
	public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
	{
		SmbFile f = _path.getSmbFile(false);
		// Only Read opens with "r"; every other mode opens with "rw".
		SmbRandomAccessFile raf = new SmbRandomAccessFile(f, accessMode == AccessMode.Read ? "r" : "rw");
		// ReadWriteTruncate empties the file first, and WriteAppend starts at the end (byte 100 of
		// a 100-byte file); any other mode starts at byte 0.
		if(accessMode == AccessMode.ReadWriteTruncate)
			raf.setLength(0);
		else if(accessMode == AccessMode.WriteAppend)
			raf.seek(raf.length());
		return new SmbRandomAccessIO(raf);
	}
}
