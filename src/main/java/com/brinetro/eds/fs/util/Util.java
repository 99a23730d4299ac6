package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.RandomAccessIO;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import fs.Directory;

public class Util
{
	/**
	 * Reads until count bytes are read or the end is reached.
	 * @return the number of bytes read
	 */
	public static int readBytes(RandomAccessIO io, byte[] buf, int count) throws IOException
	{
		int done = 0;
		while(done < count)
		{
			int n = io.read(buf, done, count - done);
			if(n < 0)
				break;
			done += n;
		}
		return done;
	}

	/**
	 * Reads the whole stream as UTF-8 text.
	 */
	public static String readToString(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FilesHelper.copyStream(in, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void copyFile(java.io.File src, java.io.File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		try
		{
			OutputStream out = new FileOutputStream(dst);
			try
			{
				FilesHelper.copyStream(in, out);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Copies src into dstDir under name, replacing a file of that name.
	 */
	public static File copyFile(File src, Directory dstDir, String name) throws IOException
	{
		return FilesHelper.copyFile(src, dstDir, name);
	}
}
