/*
 * Presents URIs handed over by other apps as a flat, read-only location. ContentFS makes
 * ContentPath objects whose path string is the whole URI text: the empty string is the single root
 * folder, and any other string is a file directly under it. ContentPath looks up names through the
 * ContentResolver, and ContentFile gets sizes and input streams through it, while every write,
 * rename, move, delete or random-access call throws. All paths and files share the outer
 * instance's resolver and its one ContentFS.
 */
package com.brinetro.eds.android.helpers.locations;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import fs.Directory;

/**
 * The files that other programs hand over as content URIs (shared files). A path of its file
 * system is the text of a content URI; its files can be read only.
 */
public class ContentResolverLocation implements com.brinetro.eds.locations.Location
{
	/**
	 * Keeps only the context's resolver, which every name query, size query and stream open of the
	 * paths and files goes through.
	 */
	public ContentResolverLocation(Context context)
	{
		_resolver = context.getContentResolver();
	}

	@Override
	public Uri getUri()
	{
		// The location's URI is the bare content scheme and names no single file, because each
		// file is picked by its own path string.
		return Uri.parse("content://");
	}

	@Override
	public boolean isEncrypted()
	{
		return false;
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

	/**
	 * The location has no folders: the current path is its empty root.
	 */
	@Override
	public Path getCurrentPath()
	{
		return _fs.getRootPath();
	}

	/**
	 * Nothing is stored, so getCurrentPath keeps returning the root.
	 */
	@Override
	public void setCurrentPath(Path path)
	{
	}

	@Override
	public FileSystem getFS()
	{
		return _fs;
	}

	private class ContentFS implements FileSystem
	{
		@Override
		public Path getRootPath()
		{
			// Makes a new root object on each call, so the root is recognised by its empty string
			// rather than by identity.
			return new ContentPath("");
		}

		@Override
		public Path getPath(String pathString)
		{
			// Any text is accepted as is, and nothing asks the provider until the path's name,
			// size or stream is requested.
			return new ContentPath(pathString);
		}

		@Override
		public void close(boolean force)
		{
		}

		@Override
		public boolean isClosed()
		{
			return false;
		}
	}

	private class ContentPath implements Path
	{
		ContentPath(String uri)
		{
			_uriString = uri;
		}

		@Override
		public FileSystem getFileSystem()
		{
			return _fs;
		}

		@Override
		public boolean exists()
		{
			// Exists without asking the provider, so a URI that can't be opened fails only when
			// getInputStream opens it.
			return true;
		}

		@Override
		public boolean isFile()
		{
			// Every non-empty path is a file and only the empty one is a folder, so the location
			// is one level deep.
			return !isRootDirectory();
		}

		@Override
		public boolean isDirectory()
		{
			return isRootDirectory();
		}

		@Override
		public boolean isRootDirectory()
		{
			return _uriString.isEmpty();
		}

		@Override
		public String getPathString()
		{
			return _uriString;
		}

		/**
		 * @return the display name the provider gives, else the last segment of the URI
		 */
		@Override
		public String getName()
		{
			Uri uri = Uri.parse(_uriString);
			if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
				try(Cursor c = _resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null))
				{
					if(c != null && c.moveToFirst() && c.getString(0) != null)
						return c.getString(0);
				}
				catch(RuntimeException ignored)
				{
				}
			return uri.getLastPathSegment();
		}

		@Override
		public File getFile() throws IOException
		{
			// The root has no stream to read, so it is refused before any ContentFile is made.
			if(isRootDirectory())
				throw new FileNotFoundException("Not a file");
			return new ContentFile(this);
		}

		@Override
		public Directory getDirectory() throws IOException
		{
			// No path lists children, the root included, so asking for a folder always throws.
			throw new FileNotFoundException("Not a directory: " + _uriString);
		}

		@Override
		public Path combine(String part)
		{
			// A path string is a whole URI, so the part replaces this path instead of being
			// appended to it; the result is the path of that part alone.
			return new ContentPath(part);
		}

		@Override
		public Path getParentPath()
		{
			// Every file's parent is the root and the root has none, so a walk upward ends after
			// one step.
			return isRootDirectory() ? null : getRootPath();
		}

		private Path getRootPath()
		{
			return _fs.getRootPath();
		}

		@Override
		public String toString()
		{
			return _uriString;
		}

		final String _uriString;
	}

	private class ContentFile implements File
	{
		ContentFile(ContentPath path)
		{
			_path = path;
		}

		@Override
		public String getName()
		{
			// Goes through the path, so the provider's display name is used when the provider has
			// one.
			return _path.getName();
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
			throw new IOException("Read-only file");
		}

		@Override
		public Date getModifiedDate()
		{
			// The provider is asked for no date, so the current time is reported on each call.
			return new Date();
		}

		@Override
		public void setModifiedDate(Date date) throws IOException
		{
			throw new IOException("Read-only file");
		}

		@Override
		public void moveTo(Directory destinationDirectory) throws IOException
		{
			throw new IOException("Read-only file");
		}

		/**
		 * @return the size the provider gives, 0 when it gives none
		 */
		@Override
		public long getSize() throws IOException
		{
			Uri uri = Uri.parse(_path._uriString);
			// A file URI is measured on disk with java.io.File.length; any other URI asks the
			// provider for its OpenableColumns.SIZE column through the shared resolver.
			if("file".equals(uri.getScheme()))
				return new java.io.File(uri.getPath()).length();
			try(Cursor c = _resolver.query(uri, new String[] { OpenableColumns.SIZE }, null, null, null))
			{
				if(c != null && c.moveToFirst() && !c.isNull(0))
					return c.getLong(0);
			}
			return 0;
		}

		@Override
		public InputStream getInputStream() throws IOException
		{
			// Each call opens a new stream that the caller must close; a null from the resolver
			// becomes a FileNotFoundException carrying the URI.
			InputStream in = _resolver.openInputStream(Uri.parse(_path._uriString));
			if(in == null)
				throw new FileNotFoundException(_path._uriString);
			return in;
		}

		@Override
		public OutputStream getOutputStream() throws IOException
		{
			throw new IOException("Read-only file");
		}

		@Override
		public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
		{
			// Only sequential reading through getInputStream is offered.
			throw new IOException("Random access is not supported");
		}

		private final ContentPath _path;
	}

	private final ContentResolver _resolver;
	/**
	 * There is one file system per location, and every ContentPath returns this same object from
	 * getFileSystem.
	 */
	private final ContentFS _fs = new ContentFS();
}
