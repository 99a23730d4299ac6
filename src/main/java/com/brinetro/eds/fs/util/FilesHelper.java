package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import fs.Directory;

/**
 * Copy, move, delete and wipe of files and directory trees, on any FileSystem.
 */
public class FilesHelper
{
	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static void deleteRecursive(Path path) throws IOException
	{
		if(path.isDirectory())
		{
			Directory dir = path.getDirectory();
			for(Path p : listPaths(dir))
				deleteRecursive(p);
			dir.delete();
		}
		else if(path.exists())
			path.getFile().delete();
	}

	/**
	 * Overwrites the content of a file with random bytes, then deletes it.
	 */
	public static void wipeFile(File file) throws IOException
	{
		RandomAccessIO io = file.getRandomAccessIO(File.AccessMode.ReadWrite);
		try
		{
			long length = io.length();
			byte[] buf = new byte[(int) Math.min(Math.max(length, 1), BUFFER_SIZE)];
			SecureRandom random = new SecureRandom();
			io.seek(0);
			for(long done = 0; done < length; done += buf.length)
			{
				random.nextBytes(buf);
				io.write(buf, 0, (int) Math.min(buf.length, length - done));
			}
			io.flush();
		}
		finally
		{
			io.close();
		}
		file.delete();
	}

	/**
	 * Like deleteRecursive, but every file is wiped first.
	 */
	public static void wipeRecursive(Path path) throws IOException
	{
		if(path.isDirectory())
		{
			Directory dir = path.getDirectory();
			for(Path p : listPaths(dir))
				wipeRecursive(p);
			dir.delete();
		}
		else if(path.exists())
			wipeFile(path.getFile());
	}

	/**
	 * Copies the content of a file into dstDir under name, replacing a file of that name.
	 * @return the copy
	 */
	public static File copyFile(File src, Directory dstDir, String name) throws IOException
	{
		File dst = dstDir.resolveFile(name);
		InputStream in = src.getInputStream();
		try
		{
			OutputStream out = dst.getOutputStream();
			try
			{
				copyStream(in, out);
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
		dst.setModifiedDate(src.getModifiedDate());
		return dst;
	}

	/**
	 * Copies a file, or a directory with everything in it, into dstDir, keeping its name.
	 * A directory of that name in dstDir is merged into, a file of that name is replaced.
	 * @return the path of the copy
	 */
	public static Path copyRecursive(Path src, Directory dstDir) throws IOException
	{
		if(src.isDirectory())
		{
			Directory target = dstDir.getSubdirectory(src.getName());
			for(Path p : listPaths(src.getDirectory()))
				copyRecursive(p, target);
			return target.getPath();
		}
		if(!src.isFile())
			throw new FileNotFoundException(src.getPathString());
		return copyFile(src.getFile(), dstDir, src.getName()).getPath();
	}

	/**
	 * Moves a file or a directory into dstDir. Within one file system the entry is moved; across
	 * file systems it is copied and the source deleted (wiped when wipe is set).
	 * @return the new path
	 */
	public static Path move(Path src, Directory dstDir, boolean wipe) throws IOException
	{
		if(src.getFileSystem() == dstDir.getPath().getFileSystem())
		{
			if(src.isDirectory())
			{
				Directory d = src.getDirectory();
				d.moveTo(dstDir);
				return d.getPath();
			}
			File f = src.getFile();
			f.moveTo(dstDir);
			return f.getPath();
		}
		Path res = copyRecursive(src, dstDir);
		if(wipe)
			wipeRecursive(src);
		else
			deleteRecursive(src);
		return res;
	}

	/**
	 * Reads a directory listing, with the listing's failure as an IOException.
	 */
	public static List<Path> listPaths(Directory dir) throws IOException
	{
		ArrayList<Path> res = new ArrayList<>();
		try(Directory.DirectoryIterator it = dir.listPaths())
		{
			for(Path p : it)
				res.add(p);
		}
		catch(UncheckedIOException e)
		{
			throw e.getCause();
		}
		return res;
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[BUFFER_SIZE];
		int n;
		while((n = in.read(buf)) >= 0)
			out.write(buf, 0, n);
	}

	private static final int BUFFER_SIZE = 64 * 1024;
}
