package fs;

import com.brinetro.eds.fs.Path;

import java.io.IOException;
import java.util.Date;

/**
 * setName, getName and getPath declare no IOException. delete, setModifiedDate and moveTo can fail
 * with one.
 */
public interface FileEntry
{
	/**
	 * Returns the base name of this file system entity
	 * @return the base name of this file system entity.
	 */
	String getName();
	/**
	 * Sets the new base name for the file system entity
	 */
	void setName(String name);
	/**
	 * Returns the abstract pathname of this file system entity.
	 * @return this abstract pathname.
	 */
	Path getPath();
	/**
	 * Delete the file system entity
	 */
	void delete() throws IOException;
	/**
	 * Returns the time the file system entity was last modified.
	 * @return the last modification date
	 */
	Date getModifiedDate();
	/**
	 * Sets the last-modified time of the file system entity.
	 * @param date The new last-modified time
	 */
	void setModifiedDate(Date date) throws IOException;
	/**
	 * Moves a file system entity
	 * @param destinationDirectory New container directory
	 */
	void moveTo(Directory destinationDirectory) throws IOException;
}
