/*
 * Turns byte-level reads and writes on the data area into whole-sector work: readSectors reads
 * from base and decrypts, and write patches the plaintext and encrypts it back. One position,
 * shared by seek, read and write, is kept under the object lock, and the size never changes.
 */
package com.brinetro.eds.crypto;

import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;

/**
 * The decrypted data area of a volume. Sectors of 512 bytes are encrypted with the cipher, each
 * numbered by its byte offset in the underlying file divided by 512.
 */
public class EncryptedIO implements RandomAccessIO
{
	public static final int SECTOR_SIZE = 512;

	/**
	 * @param dataOffset where the data area starts in base (a multiple of 512)
	 * @param dataSize the size of the data area (a multiple of 512)
	 */
	public EncryptedIO(RandomAccessIO base, CipherAlgorithm cipher, long dataOffset, long dataSize)
	{
		_base = base;
		_cipher = cipher;
		_dataOffset = dataOffset;
		_dataSize = dataSize;
	}

	@Override
	public synchronized void seek(long position) throws IOException
	{
		_position = position;
	}

	@Override
	public synchronized long getFilePointer() throws IOException
	{
		return _position;
	}

	@Override
	public long length() throws IOException
	{
		return _dataSize;
	}

	@Override
	public void setLength(long newLength) throws IOException
	{
		// Only a call that keeps the current size passes.
		if(newLength != _dataSize)
			throw new IOException("The size of an encrypted volume is fixed");
	}

	@Override
	public synchronized int read(byte[] buf, int offset, int count) throws IOException
	{
		if(count == 0)
			return 0;
		if(_position >= _dataSize)
			return -1;
		count = (int)Math.min(count, _dataSize - _position);
		// For position 1000 and count 100, start is 512 and the buffer holds 1024 bytes, copied
		// out from offset 488.
		long start = _position / SECTOR_SIZE * SECTOR_SIZE;
		byte[] sectors = new byte[(int)(ceilSector(_position + count) - start)];
		readSectors(start, sectors, 0, sectors.length);
		System.arraycopy(sectors, (int)(_position - start), buf, offset, count);
		_position += count;
		return count;
	}

	@Override
	public synchronized void write(byte[] buf, int offset, int count) throws IOException
	{
		// A write past the end fails whole before anything is written.
		if(_position + count > _dataSize)
			throw new IOException("No space left in the encrypted volume");
		long start = _position / SECTOR_SIZE * SECTOR_SIZE;
		byte[] sectors = new byte[(int)(ceilSector(_position + count) - start)];
		// Sectors written in part keep the rest of their old contents.
		if(_position != start)
			readSectors(start, sectors, 0, SECTOR_SIZE);
		// The last sector is read when the write ends inside it, unless it is the single sector
		// already read above. At position 1000 with count 100, sectors 512 and 1024 are both read.
		if((_position + count) % SECTOR_SIZE != 0 && (sectors.length > SECTOR_SIZE || _position == start))
			readSectors(start + sectors.length - SECTOR_SIZE, sectors, sectors.length - SECTOR_SIZE, SECTOR_SIZE);
		System.arraycopy(buf, offset, sectors, (int)(_position - start), count);
		// The whole span is encrypted with its first unit numbered from its offset in base, then
		// written back in one call.
		_cipher.encrypt(sectors, 0, sectors.length, (_dataOffset + start) / SECTOR_SIZE);
		_base.seek(_dataOffset + start);
		_base.write(sectors, 0, sectors.length);
		_position += count;
	}

	@Override
	public void flush() throws IOException
	{
		_base.flush();
	}

	@Override
	public void close() throws IOException
	{
		_base.close();
		_cipher.close();
	}

	private final RandomAccessIO _base;
	private final CipherAlgorithm _cipher;
	private final long _dataOffset, _dataSize;
	private long _position;

	private void readSectors(long position, byte[] buf, int offset, int count) throws IOException
	{
		_base.seek(_dataOffset + position);
		for(int done = 0; done < count; )
		{
			// The loop repeats because base may return fewer bytes per call. It stops early at the
			// end of base.
			int n = _base.read(buf, offset + done, count - done);
			if(n < 0)
				break;
			done += n;
		}
		_cipher.decrypt(buf, offset, count, (_dataOffset + position) / SECTOR_SIZE);
	}

	private static long ceilSector(long position)
	{
		// Rounds up to a multiple of 512, so 1100 becomes 1536.
		return (position + SECTOR_SIZE - 1) / SECTOR_SIZE * SECTOR_SIZE;
	}
}
