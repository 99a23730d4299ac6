package com.brinetro.eds.fs;

import java.io.IOException;

/**
 * A path within a FileSystem. toString() gives the path string.
 */
public interface Path
{
	FileSystem getFileSystem();
	boolean exists();
	boolean isFile();
	boolean isDirectory();
	boolean isRootDirectory();
	String getPathString();
	String getName();

	File getFile() throws IOException;
	fs.Directory getDirectory() throws IOException;
	Path combine(String part) throws IOException;
	Path getParentPath() throws IOException;

	default PathInfo getPathInfo()
	{
		return new PathInfo(getName());
	}

	/**
	 * The parts of a file name: the name without its extension and the extension (without the dot).
	 */
	class PathInfo
	{
		public PathInfo(String fileName)
		{
			_fileName = fileName == null ? "" : fileName;
			int i = _fileName.lastIndexOf('.');
			_extension = i > 0 ? _fileName.substring(i + 1) : "";
			_nameWithoutExtension = i > 0 ? _fileName.substring(0, i) : _fileName;
		}

		public String getFileName()
		{
			return _fileName;
		}

		public String getFileNameWithoutExtension()
		{
			return _nameWithoutExtension;
		}

		public String getFileExtension()
		{
			return _extension;
		}

		private final String _fileName, _nameWithoutExtension, _extension;
	}
}
