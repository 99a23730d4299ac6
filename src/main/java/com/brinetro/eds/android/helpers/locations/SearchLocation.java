/*
 * Wraps a source location as one read-only folder of search results. The folder that is searched
 * is fixed at construction from the source's current path, so later moves in the source do not
 * change it. Each listPaths call on ResultsDirectory walks that folder recursively through search
 * and lists the matching paths of the source's file system. Nothing is cached, so every listing
 * repeats the whole walk. The URI, encryption flag and file system come straight from the source.
 */
package com.brinetro.eds.android.helpers.locations;

import android.net.Uri;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.PathList;
import com.brinetro.eds.locations.Location;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import fs.Directory;

/**
 * The search results of a location: a virtual folder listing the files and folders under the
 * source location's current folder whose names contain the query (case ignored). The listed
 * paths are those of the source's file system.
 */
public class SearchLocation implements Location
{
	public SearchLocation(Location sourceLocation, String query)
	{
		this.sourceLocation = sourceLocation;
		_query = query;
		// Taken once here; getCurrentPath never returns it, only a ResultsPath that wraps it.
		_searchRoot = sourceLocation.getCurrentPath();
	}

	public final Location sourceLocation;

	@Override
	public Uri getUri()
	{
		return sourceLocation.getUri();
	}

	@Override
	public String getTitle()
	{
		return _query;
	}

	@Override
	public boolean isEncrypted()
	{
		return sourceLocation.isEncrypted();
	}

	@Override
	public boolean isReadOnly()
	{
		return true;
	}

	@Override
	public void closeFileSystem(boolean force)
	{
	}

	@Override
	public Path getCurrentPath()
	{
		// Makes a new ResultsPath on each call; all of them read the same query and search root
		// from this location.
		return new ResultsPath();
	}

	/**
	 * The results are one folder, so the current path does not change.
	 */
	@Override
	public void setCurrentPath(Path path)
	{
	}

	@Override
	public FileSystem getFS() throws IOException
	{
		// Uses the source's file system, so result paths can be opened and copied like any other
		// path in it.
		return sourceLocation.getFS();
	}

	@Override
	public String toString()
	{
		return sourceLocation.toString();
	}

	private void search(Path dir, String query, ArrayList<Path> res) throws IOException
	{
		// Try-with-resources closes the iterator even when a nested search throws; the IOException
		// then passes up to the caller.
		try(Directory.DirectoryIterator it = dir.getDirectory().listPaths())
		{
			for(Path p: it)
			{
				// The name is lowered with Locale.ROOT and the query arrives already lowered:
				// "Doc" becomes "doc" and matches "MyDocs.txt" through "mydocs.txt". An empty
				// query matches every entry.
				if(p.getName().toLowerCase(Locale.ROOT).contains(query))
					res.add(p);
				// A matching folder is both added and searched, depth first, so a folder's matches
				// come right after the folder's own entry.
				if(p.isDirectory())
					search(p, query, res);
			}
		}
	}

	/**
	 * The virtual folder of the results.
	 */
	private class ResultsPath implements Path
	{
		@Override
		public FileSystem getFileSystem()
		{
			return _searchRoot.getFileSystem();
		}

		@Override
		public boolean exists()
		{
			return true;
		}

		@Override
		public boolean isFile()
		{
			return false;
		}

		@Override
		public boolean isDirectory()
		{
			return true;
		}

		@Override
		public boolean isRootDirectory()
		{
			return true;
		}

		@Override
		public String getPathString()
		{
			// Returns the searched folder's path string, so the results folder shows where the
			// search ran.
			return _searchRoot.getPathString();
		}

		@Override
		public String getName()
		{
			return _query;
		}

		@Override
		public File getFile() throws IOException
		{
			throw new IOException("Search results are not a file");
		}

		@Override
		public Directory getDirectory()
		{
			return new ResultsDirectory(this);
		}

		@Override
		public Path combine(String part) throws IOException
		{
			// Names are resolved against the searched folder, not against the results list.
			return _searchRoot.combine(part);
		}

		@Override
		public Path getParentPath()
		{
			// null makes the results a top level with no parent.
			return null;
		}

		@Override
		public String toString()
		{
			return getPathString();
		}
	}

	/**
	 * Lists the results; it can't be changed.
	 */
	private class ResultsDirectory implements Directory
	{
		ResultsDirectory(ResultsPath path)
		{
			_path = path;
		}

		@Override
		public String getName()
		{
			return _query;
		}

		@Override
		public void setName(String name)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Path getPath()
		{
			return _path;
		}

		@Override
		public void delete() throws IOException
		{
			throw new IOException("Search results can't be deleted");
		}

		@Override
		public Date getModifiedDate()
		{
			return new Date();
		}

		@Override
		public void setModifiedDate(Date date) throws IOException
		{
			throw new IOException("Search results can't be changed");
		}

		@Override
		public void moveTo(Directory destinationDirectory) throws IOException
		{
			throw new IOException("Search results can't be moved");
		}

		@Override
		public Directory getSubdirectory(String name) throws IOException
		{
			throw new IOException("Search results can't be changed");
		}

		@Override
		public File resolveFile(String name)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public File createFile(String name) throws IOException
		{
			throw new IOException("Search results can't be changed");
		}

		@Override
		public Directory createDirectory(String name) throws IOException
		{
			throw new IOException("Search results can't be changed");
		}

		@Override
		public DirectoryIterator listPaths()
		{
			ArrayList<Path> res = new ArrayList<>();
			try
			{
				// The query is lowered once here so that search can compare it with lowered names.
				search(_searchRoot, _query.toLowerCase(Locale.ROOT), res);
			}
			catch(IOException e)
			{
				// listPaths declares no checked exception, so an I/O failure during the walk is
				// wrapped in an UncheckedIOException.
				throw new UncheckedIOException(e);
			}
			// All results are collected before returning, so the listing is a fixed snapshot of
			// this one walk.
			return new PathList(res);
		}

		@Override
		public long getSize()
		{
			// The virtual folder reports no size and no free space.
			return 0;
		}

		@Override
		public long getFreeSpace()
		{
			return 0;
		}

		private final ResultsPath _path;
	}

	private final String _query;
	private final Path _searchRoot;
}
