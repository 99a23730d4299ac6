/*
 * Presents one Dropbox file as both a Path and a File of the app's file layer. It has no folder
 * operations and no renaming, moving or deleting. Each metadata question (exists, isFile, getSize,
 * getModifiedDate) makes a fresh getMetadata request through files(), which gets the client from
 * the manager every time. Byte access goes through the inner DropboxIO, which either fetches
 * ranges from the server or edits a temporary local file and uploads it in chunks. Dropbox errors
 * are wrapped: as IOException where the method can throw one, and as RuntimeException in
 * getMetadata.
 */
package com.brinetro.eds.android.dropbox;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.WriteMode;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

import fs.Directory;

/**
 * A file in the linked Dropbox account (path "/name"). Reading fetches ranges of it; writing
 * (AccessMode.ReadWriteTruncate only) goes to a local temporary copy that flush() uploads whole
 * through an upload session.
 */
class DropboxFile implements Path, File
{
	DropboxFile(DropboxManager manager, String path)
	{
		_manager = manager;
		_path = path;
	}

	@Override
	public FileSystem getFileSystem()
	{
		// A Dropbox file belongs to no FileSystem of the app, so callers get null here.
		return null;
	}

	@Override
	public boolean exists()
	{
		return getMetadata() != null;
	}

	@Override
	public boolean isFile()
	{
		return getMetadata() instanceof FileMetadata;
	}

	@Override
	public boolean isDirectory()
	{
		// Every DropboxFile stands for a single file, so it is never a folder or a root.
		return false;
	}

	@Override
	public boolean isRootDirectory()
	{
		return false;
	}

	@Override
	public String getPathString()
	{
		return _path;
	}

	@Override
	public String getName()
	{
		// Keeps what follows the last slash: "/a/b.hc" gives "b.hc", and a path with no slash
		// gives the whole string.
		return _path.substring(_path.lastIndexOf('/') + 1);
	}

	@Override
	public File getFile()
	{
		return this;
	}

	@Override
	public Directory getDirectory() throws IOException
	{
		throw new IOException("Not a folder: " + _path);
	}

	@Override
	public Path combine(String part) throws IOException
	{
		throw new IOException("Not a folder: " + _path);
	}

	@Override
	public Path getParentPath() throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setName(String name)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Path getPath()
	{
		return this;
	}

	@Override
	public void delete() throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Date getModifiedDate()
	{
		// Reports the server's modification time and requests the metadata again on each call.
		return ((FileMetadata) getMetadata()).getServerModified();
	}

	@Override
	public void setModifiedDate(Date date) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void moveTo(Directory destinationDirectory) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public long getSize() throws IOException
	{
		// A missing path or a folder at the path both give FileNotFoundException.
		Metadata m = getMetadata();
		if(!(m instanceof FileMetadata))
			throw new java.io.FileNotFoundException(_path);
		return ((FileMetadata) m).getSize();
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		try
		{
			// Streams the whole file in one download request.
			return files().download(_path).getInputStream();
		}
		catch(DbxException e)
		{
			throw new IOException(e);
		}
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
	{
		// Reading needs no local copy. DropboxIO takes the length at construction and then fetches
		// only the ranges asked for.
		if(accessMode == AccessMode.Read)
			return new DropboxIO(null);
		if(accessMode != AccessMode.ReadWriteTruncate)
			throw new IOException("A Dropbox file is written whole");
		// The temporary file starts empty, which gives the truncate part of ReadWriteTruncate.
		// deleteOnExit covers the case where close is never called.
		java.io.File tmp = java.io.File.createTempFile("dropbox", null);
		tmp.deleteOnExit();
		return new DropboxIO(tmp);
	}

	@Override
	public String toString()
	{
		return _path;
	}

	/**
	 * Reads by ranges when it has no temporary copy; else works on the copy, which flush()
	 * uploads. close() drops the copy without uploading it.
	 */
	private class DropboxIO implements RandomAccessIO
	{
		/**
		 * With a copy, all reads and writes go to the copy. Without one, the size is fetched once
		 * here, so the length stays fixed while reading.
		 */
		DropboxIO(java.io.File tmp) throws IOException
		{
			_tmp = tmp;
			if(tmp != null)
				_copy = new RandomAccessFile(tmp, "rw");
			else
				_length = getSize();
		}

		@Override
		public void seek(long position) throws IOException
		{
			// _pos is kept in both modes because range reads send it as their start offset.
			_pos = position;
			if(_copy != null)
				_copy.seek(position);
		}

		@Override
		public long getFilePointer()
		{
			return _pos;
		}

		@Override
		public long length() throws IOException
		{
			return _copy != null ? _copy.length() : _length;
		}

		@Override
		public void setLength(long newLength) throws IOException
		{
			_copy.setLength(newLength);
			_changed = true;
		}

		@Override
		public int read(byte[] buf, int offset, int count) throws IOException
		{
			if(_copy != null)
			{
				int n = _copy.read(buf, offset, count);
				if(n > 0)
					_pos += n;
				return n;
			}
			// Reads are clipped to the end of the file. For example, with length 100, position 90
			// and count 32, only 10 bytes are requested. At or past the end, -1 is returned.
			count = (int) Math.min(count, _length - _pos);
			if(count <= 0)
				return -1;
			ByteArrayOutputStream out = new ByteArrayOutputStream(count);
			try
			{
				// Each read is one ranged download of count bytes from _pos, gathered in memory
				// and then copied into buf.
				files().downloadBuilder(_path).range(_pos, count).download(out);
			}
			catch(DbxException e)
			{
				throw new IOException(e);
			}
			byte[] data = out.toByteArray();
			System.arraycopy(data, 0, buf, offset, data.length);
			_pos += data.length;
			return data.length;
		}

		@Override
		public void write(byte[] buf, int offset, int count) throws IOException
		{
			_copy.write(buf, offset, count);
			_pos += count;
			// Any write or setLength marks the copy so that the next flush uploads it.
			_changed = true;
		}

		@Override
		public void flush() throws IOException
		{
			// Without changes since the last upload, flush sends nothing.
			if(!_changed)
				return;
			long size = _copy.length();
			InputStream in = new FileInputStream(_tmp);
			try
			{
				DbxUserFilesRequests files = files();
				// Upload in chunks of CHUNK_SIZE. For example, a 10 MiB copy sends 4 MiB when the
				// session starts, appends 4 MiB at offset 4 MiB and 2 MiB at offset 8 MiB, then
				// finishes at offset 10 MiB with no more bytes. An empty copy starts with 0 bytes
				// and goes straight to the finish.
				long offset = Math.min(size, CHUNK_SIZE);
				String session = files.uploadSessionStart().uploadAndFinish(in, offset).getSessionId();
				for(long n; (n = Math.min(size - offset, CHUNK_SIZE)) > 0; offset += n)
					files.uploadSessionAppendV2(new UploadSessionCursor(session, offset)).uploadAndFinish(in, n);
				// The commit overwrites whatever is at the path, so the remote file becomes
				// exactly the local copy.
				files.uploadSessionFinish(new UploadSessionCursor(session, offset), CommitInfo.newBuilder(_path).withMode(WriteMode.OVERWRITE).build()).uploadAndFinish(in, 0);
			}
			catch(DbxException e)
			{
				throw new IOException(e);
			}
			finally
			{
				in.close();
			}
			// The flag is cleared only after a successful commit. A failed upload leaves it set so
			// that a later flush tries again.
			_changed = false;
		}

		@Override
		public void close() throws IOException
		{
			if(_copy != null)
			{
				_copy.close();
				// The temporary file is deleted whether or not it was flushed.
				_tmp.delete();
			}
		}

		private final java.io.File _tmp;
		private RandomAccessFile _copy;
		private long _length, _pos;
		private boolean _changed;
	}

	/**
	 * 4 << 20 is 4,194,304 bytes (4 MiB) per upload request.
	 */
	private static final long CHUNK_SIZE = 4 << 20;
	private final DropboxManager _manager;
	private final String _path;

	private DbxUserFilesRequests files() throws IOException
	{
		try
		{
			// A fresh client is built on each call, so a token stored after this object was
			// created is used.
			return _manager.getClient().files();
		}
		catch(ApplicationException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * @return the file's metadata, null when there is no such file
	 */
	private Metadata getMetadata()
	{
		try
		{
			return files().getMetadata(_path);
		}
		catch(GetMetadataErrorException e)
		{
			// Only a path-not-found error means "no such file". Any other metadata error, and any
			// failure to reach the server, is thrown as a RuntimeException, so exists() and
			// isFile() can throw.
			if(e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound())
				return null;
			throw new RuntimeException(e);
		}
		catch(DbxException | IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
