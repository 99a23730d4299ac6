package fs;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;

import java.io.Closeable;
import java.io.IOException;

/**
 * A Directory is also a FileEntry, so it can be renamed, moved and deleted like a file.
 */
public interface Directory extends FileEntry
{
	/**
	 * Get the subdirectory with the given name
	 * @param name subdirectory name
	 * @return a Directory object for the given subdirectory name
	 * @throws IOException
	 */
	Directory getSubdirectory(String name) throws IOException;
	/**
	 * Get the file within this directory with the given name
	 * @param name the file name
	 * @return a File object corresponding to the given file name
	 */
	File resolveFile(String name);
	/**
	 * Creates an empty file in this directory. Fails when the name is taken.
	 * @param name the file name
	 * @return the new file
	 */
	File createFile(String name) throws IOException;
	/**
	 * Creates a subdirectory. Fails when the name is taken.
	 * @param name the subdirectory name
	 * @return the new directory
	 */
	Directory createDirectory(String name) throws IOException;
	/**
	 * Returns an iterator containing the paths of all children of this directory.
	 * @return iterator containing the paths of all children of this directory
	 */
	DirectoryIterator listPaths();
	/**
	 * Unlike the other getters, these two size queries may throw IOException.
	 */
	long getSize() throws IOException;
	long getFreeSpace() throws IOException;

	/**
	 * The iterator holds resources, so callers must close it after iterating, for example with
	 * try-with-resources.
	 */
	interface DirectoryIterator extends Iterable<Path>, Closeable
	{
	}
}
