package fs;

/**
 * A read may return fewer than length bytes, so callers must use the returned count.
 */
public interface ReadableStream
{
	/**
	 * Reads up to length bytes of data into an array of bytes.
	 * @param data the buffer into which the data is read.
	 * @param offset the start offset in data at which the data is written.
	 * @param length the maximum number of bytes to read.
	 * @return the number of bytes read.
	 */
	int read(byte[] data, int offset, int length);
}
