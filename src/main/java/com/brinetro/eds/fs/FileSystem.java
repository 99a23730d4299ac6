/*
 * A file system that gives paths by string or root, and closes.
 */
package com.brinetro.eds.fs;

import java.io.IOException;

public interface FileSystem
{
	Path getRootPath() throws IOException;
	Path getPath(String pathString) throws IOException;
	void close(boolean force) throws IOException;
	boolean isClosed();
}
