package fs;

import java.io.IOException;

/**
 * Both writes return nothing, so failures show up only as IOException.
 */
public interface WritableStream
{
	/**
	 * Writes the specified byte to the underlying stream.
	 * @param b the byte to be written.
	 */
	void write(int b) throws IOException;
	/**
	 * Writes length bytes from the given array to the underlying stream.
	 * @param data the data.
	 * @param offset the start offset in the data.
	 * @param length the number of bytes to write.
	 */
	void write(byte[] data, int offset, int length) throws IOException;
}
