package com.brinetro.eds.android.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import fs.Directory;

/**
 * Copies files and folders (with their contents) into the current folder of the destination
 * location. A name already taken there gets a free name ("a (1).txt") unless overwrite is set.
 */
public class FilesOperation extends ServiceOperation
{
	/**
	 * Sent (locally) when a file operation has ended, so that open file lists reload.
	 */
	public static final String BROADCAST_FILES_CHANGED = "com.brinetro.eds.android.FILES_CHANGED";

	public static class Params
	{
		public Location source;
		public Location destination;
		public boolean overwrite;
		public final List<Path> paths = new ArrayList<Path>();
	}

	/**
	 * @param paths the Paths to copy (of the source location's file system)
	 */
	public static Object makeParams(Location source, Location destination, boolean overwrite, Collection paths)
	{
		Params p = new Params();
		p.source = source;
		p.destination = destination;
		p.overwrite = overwrite;
		for(Object o: paths)
			p.paths.add((Path) o);
		return p;
	}

	public static Params getParams(Object params)
	{
		return (Params) params;
	}

	@Override
	public void run(OperationsService service, Object params, OperationTask task) throws Exception
	{
		Params p = getParams(params);
		try
		{
			Path targetDir = p.destination.getCurrentPath();
			for(Path path: p.paths)
			{
				if(task.isCancelled())
					break;
				processPath(path, targetDir, p.overwrite, task);
			}
		}
		finally
		{
			notifyFilesChanged(service);
		}
	}

	protected void processPath(Path path, Path targetDir, boolean overwrite, OperationTask task) throws IOException
	{
		copy(path, targetDir, overwrite, task);
	}

	public static void notifyFilesChanged(Context context)
	{
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_FILES_CHANGED));
	}

	/**
	 * Copies a file or a folder with its contents into targetDir.
	 * @return the path of the copy
	 */
	public static Path copy(Path source, Path targetDir, boolean overwrite, OperationTask task) throws IOException
	{
		String name = getTargetName(source.getName(), targetDir, overwrite);
		if(source.isDirectory())
		{
			if(isInside(targetDir, source))
				throw new IOException("Cannot copy folder " + source.getPathString() + " into itself");
			Directory copy = targetDir.getDirectory().getSubdirectory(name);
			for(Path child: list(source))
			{
				if(task != null && task.isCancelled())
					break;
				copy(child, copy.getPath(), overwrite, task);
			}
			copy.setModifiedDate(source.getDirectory().getModifiedDate());
			return copy.getPath();
		}
		Path existing = targetDir.combine(name);
		if(existing.exists() && existing.isFile())
			existing.getFile().delete();
		File sourceFile = source.getFile();
		File targetFile = targetDir.getDirectory().resolveFile(name);
		InputStream in = sourceFile.getInputStream();
		try
		{
			OutputStream out = targetFile.getOutputStream();
			try
			{
				byte[] buf = new byte[64 * 1024];
				int n;
				while((n = in.read(buf)) >= 0)
				{
					if(task != null && task.isCancelled())
						throw new IOException("Copying of " + source.getPathString() + " was cancelled");
					out.write(buf, 0, n);
				}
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
		targetFile.setModifiedDate(sourceFile.getModifiedDate());
		return targetFile.getPath();
	}

	/**
	 * The name itself when it is free in dir (or when overwrite is set), else the first free
	 * "name (n).ext".
	 */
	public static String getTargetName(String name, Path dir, boolean overwrite) throws IOException
	{
		if(overwrite || !dir.combine(name).exists())
			return name;
		Path.PathInfo info = new Path.PathInfo(name);
		String ext = info.getFileExtension().length() > 0 ? "." + info.getFileExtension() : "";
		for(int i = 1; ; i++)
		{
			String candidate = info.getFileNameWithoutExtension() + " (" + i + ")" + ext;
			if(!dir.combine(candidate).exists())
				return candidate;
		}
	}

	/**
	 * The children of a folder, read before anything changes in it.
	 */
	public static List<Path> list(Path dir) throws IOException
	{
		List<Path> res = new ArrayList<Path>();
		Directory.DirectoryIterator it = dir.getDirectory().listPaths();
		try
		{
			for(Path p: it)
				res.add(p);
		}
		finally
		{
			it.close();
		}
		return res;
	}

	/**
	 * @return true when path is folder or lies under it, in the same file system
	 */
	static boolean isInside(Path path, Path folder)
	{
		if(path.getFileSystem() != folder.getFileSystem())
			return false;
		String p = path.getPathString(), f = folder.getPathString();
		return p.equals(f) || p.startsWith(f.endsWith("/") ? f : f + "/");
	}
}
