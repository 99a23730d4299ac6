/*
 * Represents one Dropbox path and lazily caches its metadata, which DropboxFile and
 * DropboxRandomAccess read and replace. Existence, file or folder type and name all derive from
 * that cache. The root has no metadata and is treated as an existing directory named "/".
 */
package dropbox.fs;

import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;

import java.io.FileNotFoundException;
import java.io.IOException;

import attributes.PathAttributes;
import client.DropboxClient;
import fsutil.PathBase;

public class DropboxPath extends PathBase {
	public Metadata metadata;
	public final String path;

	/**
	 * Takes the path from the metadata's c(), so the cache starts out filled.
	 */
	public DropboxPath(DropboxFileSystem fileSystem, Metadata md) {
		super(fileSystem);
		metadata = md;
		path = md.c();
	}

	/**
	 * Leaves metadata null, so it loads on first use.
	 */
	public DropboxPath(DropboxFileSystem fileSystem,
			String path) {
		super(fileSystem);
		this.path = path;
	}

	@Override
	public boolean exists() {
		try {
			// getMetadata() may throw FileNotFoundException without declaring it
			if (false) {
				throw (FileNotFoundException) null;
			}
			// A null or DeletedMetadata entry counts as missing, and so does a lookup that throws
			// FileNotFoundException.
			return getPathInfo().isRoot() || (getMetadata() != null && !(getMetadata() instanceof DeletedMetadata));
		} catch (FileNotFoundException e) {
			return false;
		}
	}

	@Override
	public FileSystem getFileSystem() {
		return (DropboxFileSystem)fileSystem;
	}

	@Override
	public File getFile() {
		return new DropboxFile(this);
	}

	@Override
	public boolean isFile() {
		return exists() && getMetadata() instanceof FileMetadata;
	}

	@Override
	public boolean isDirectory() {
		return getPathInfo().isRoot() || (exists() && getMetadata() instanceof FolderMetadata);
	}

	@Override
	public PathAttributes createAttributes() {
		return new DropboxAttributes(this);
	}

	public DropboxClient getDbxClient() {
		return ((DropboxFileSystem)fileSystem).client;
	}

	@Override
	public String getName() {
		try {
			// getMetadata() may throw IOException without declaring it
			if (false) {
				throw (IOException) null;
			}
			return getPathInfo().isRoot() ? "/" : getMetadata().b();
		} catch (IOException e) {
			// Falls back to the full path when the metadata lookup fails.
			return getPath();
		}
	}

	@Override
	public String getPath() {
		return path;
	}

	public Metadata getMetadata() {
		// The root is never looked up, so its metadata stays null.
		if(metadata == null && !getPathInfo().isRoot()) 
			metadata = ((DropboxFileSystem)fileSystem).loadMetadata(path, true);
		return metadata;
	}
}
