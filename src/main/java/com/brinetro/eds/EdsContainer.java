package com.brinetro.eds;

import com.brinetro.eds.crypto.CipherAlgorithm;
import com.brinetro.eds.crypto.EncryptedIO;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.crypto.VolumeHeader;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.fat.FatFS;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An opened or created container (a TrueCrypt or VeraCrypt volume, normal or hidden) in a file,
 * with the FAT file system of its data area.
 */
public class EdsContainer
{
	/**
	 * Writes a new container into io: random header areas, the encrypted headers and their
	 * backups, and an empty FAT file system in the data area.
	 * @param size the container size in bytes
	 * @param keyfiles streams of the keyfiles (read and closed), or null
	 * @param fillRandom whether to write the whole data area, so that it looks random
	 */
	public static EdsContainer create(RandomAccessIO io, ContainerType type, CipherAlgorithm alg, MessageDigest hash, long size, SecureBuffer password, List<InputStream> keyfiles, boolean fillRandom) throws IOException
	{
		SecureRandom random = new SecureRandom();
		long dataSize = (size - 2L * VolumeHeader.HEADER_GROUP_SIZE) / VolumeHeader.SECTOR_SIZE * VolumeHeader.SECTOR_SIZE;
		long fileSize = dataSize + 2L * VolumeHeader.HEADER_GROUP_SIZE;
		io.setLength(fileSize);
		// The hidden header areas hold random bytes whether or not a hidden container is made
		byte[] fill = new byte[VolumeHeader.HEADER_GROUP_SIZE];
		random.nextBytes(fill);
		io.seek(0);
		io.write(fill, 0, fill.length);
		random.nextBytes(fill);
		io.seek(fileSize - VolumeHeader.HEADER_GROUP_SIZE);
		io.write(fill, 0, fill.length);
		VolumeHeader header = newHeader(type, alg, hash, random, VolumeHeader.HEADER_GROUP_SIZE, dataSize);
		writeHeaders(io, header, applyKeyfiles(type, password, keyfiles), random, 0, fileSize - VolumeHeader.HEADER_GROUP_SIZE);
		return format(io, header, false, fillRandom);
	}

	/**
	 * Writes a hidden container at the end of the data area of the outer container in io, its
	 * header in the outer container's hidden header areas.
	 * @param size the hidden container's size in bytes
	 */
	public static EdsContainer createHidden(RandomAccessIO io, ContainerType type, CipherAlgorithm alg, MessageDigest hash, long size, SecureBuffer password, List<InputStream> keyfiles, boolean fillRandom) throws IOException, ApplicationException
	{
		SecureRandom random = new SecureRandom();
		long fileSize = io.length();
		long dataSize = size / VolumeHeader.SECTOR_SIZE * VolumeHeader.SECTOR_SIZE;
		long dataOffset = (fileSize - VolumeHeader.HEADER_GROUP_SIZE - dataSize) / VolumeHeader.SECTOR_SIZE * VolumeHeader.SECTOR_SIZE;
		if(dataOffset < VolumeHeader.HEADER_GROUP_SIZE)
			throw new ApplicationException("Not enough free space for the hidden container");
		VolumeHeader header = newHeader(type, alg, hash, random, dataOffset, dataSize);
		header.hiddenVolumeSize = dataSize;
		writeHeaders(io, header, applyKeyfiles(type, password, keyfiles), random, VolumeHeader.HIDDEN_HEADER_OFFSET, fileSize - VolumeHeader.HIDDEN_HEADER_OFFSET);
		return format(io, header, true, fillRandom);
	}

	/**
	 * Opens the normal or, failing that, the hidden container in io.
	 * @param type the format, or null to try all supported formats
	 * @param keyfiles streams of the keyfiles (read and closed), or null
	 * @param pim VeraCrypt's personal iterations multiplier, 0 for the default
	 * @throws WrongPasswordException when no header decrypts with the password and keyfiles
	 */
	public static EdsContainer open(RandomAccessIO io, ContainerType type, SecureBuffer password, List<InputStream> keyfiles, int pim) throws IOException, ApplicationException
	{
		if(io.length() < 2L * VolumeHeader.HEADER_GROUP_SIZE)
			throw new WrongFileFormatException();
		List<ContainerType> types = type != null ? Collections.singletonList(type) : ContainerTypes.getSupportedTypes();
		List<byte[]> keyfileData = readKeyfiles(keyfiles);
		byte[] pw = password == null ? new byte[0] : password.getDataArray();
		byte[] buf = new byte[VolumeHeader.SIZE];
		for(int offset: new int[] { 0, VolumeHeader.HIDDEN_HEADER_OFFSET })
		{
			io.seek(offset);
			readFully(io, buf);
			VolumeHeader header = VolumeHeader.decrypt(buf, types, pw, keyfileData, pim);
			if(header != null)
				return new EdsContainer(io, header, offset != 0);
		}
		throw new WrongPasswordException();
	}

	public ContainerType getContainerType()
	{
		return _header.type;
	}

	public ContainerFormat getFormat()
	{
		return _hidden ? _header.type.getHiddenFormat() : _header.type.getFormat();
	}

	public CipherAlgorithm getEncryptionAlgorithm()
	{
		return _cipher;
	}

	public MessageDigest getHashAlgorithm()
	{
		return _header.hash;
	}

	/**
	 * @return the FAT file system of the data area (a DiskGeometry); a read-only one is replaced
	 * when a writable one is asked for
	 */
	public synchronized FileSystem getFileSystem(boolean readOnly) throws IOException
	{
		if(_fileSystem == null || (_fileSystemReadOnly && !readOnly))
		{
			_fileSystem = new FatFS(_dataIO, readOnly);
			_fileSystemReadOnly = readOnly;
		}
		return _fileSystem;
	}

	/**
	 * Encrypts the header and its backup again with a new salt, the new password and keyfiles,
	 * and the given hash (null keeps the current one). The master keys stay, so the data stays.
	 */
	public synchronized void changePassword(SecureBuffer password, List<InputStream> keyfiles, MessageDigest hash) throws IOException
	{
		if(hash != null)
			_header.hash = hash;
		long fileSize = _io.length();
		if(_hidden)
			writeHeaders(_io, _header, applyKeyfiles(_header.type, password, keyfiles), new SecureRandom(), VolumeHeader.HIDDEN_HEADER_OFFSET, fileSize - VolumeHeader.HIDDEN_HEADER_OFFSET);
		else
			writeHeaders(_io, _header, applyKeyfiles(_header.type, password, keyfiles), new SecureRandom(), 0, fileSize - VolumeHeader.HEADER_GROUP_SIZE);
	}

	public synchronized void close() throws IOException
	{
		if(_fileSystem != null && !_fileSystem.isClosed())
			_fileSystem.close(true);
		_dataIO.close();
	}

	/**
	 * A container that is not open: only its type, and so its format, are known.
	 */
	public static EdsContainer unopened(ContainerType type)
	{
		return new EdsContainer(type);
	}

	private EdsContainer(ContainerType type)
	{
		_io = null;
		_header = new VolumeHeader(type, null, null);
		_hidden = false;
		_cipher = null;
		_dataIO = null;
	}

	private EdsContainer(RandomAccessIO io, VolumeHeader header, boolean hidden)
	{
		_io = io;
		_header = header;
		_hidden = hidden;
		_cipher = header.getDataCipher();
		_dataIO = new EncryptedIO(io, _cipher, header.dataOffset, header.dataSize);
	}

	private final RandomAccessIO _io;
	private final VolumeHeader _header;
	private final boolean _hidden;
	private final CipherAlgorithm _cipher;
	private final EncryptedIO _dataIO;
	private FileSystem _fileSystem;
	private boolean _fileSystemReadOnly;

	private static VolumeHeader newHeader(ContainerType type, CipherAlgorithm alg, MessageDigest hash, SecureRandom random, long dataOffset, long dataSize)
	{
		VolumeHeader header = new VolumeHeader(
				type,
				alg != null ? alg : type.getFormat().getSupportedEncryptionAlgorithms().get(0),
				hash != null ? hash : type.getFormat().getSupportedHashAlgorithms().get(0)
		);
		random.nextBytes(header.masterKeys);
		header.volumeSize = dataSize;
		header.dataOffset = dataOffset;
		header.dataSize = dataSize;
		return header;
	}

	private static void writeHeaders(RandomAccessIO io, VolumeHeader header, byte[] password, SecureRandom random, long offset, long backupOffset) throws IOException
	{
		byte[] buf = header.encrypt(password, random);
		io.seek(offset);
		io.write(buf, 0, buf.length);
		// The backup header has its own salt
		buf = header.encrypt(password, random);
		io.seek(backupOffset);
		io.write(buf, 0, buf.length);
		io.flush();
		Arrays.fill(password, (byte)0);
	}

	private static EdsContainer format(RandomAccessIO io, VolumeHeader header, boolean hidden, boolean fillRandom) throws IOException
	{
		EdsContainer container = new EdsContainer(io, header, hidden);
		if(fillRandom)
		{
			// Encrypted zeros are indistinguishable from random data
			byte[] zeros = new byte[65536];
			container._dataIO.seek(0);
			for(long pos = 0; pos < header.dataSize; pos += zeros.length)
				container._dataIO.write(zeros, 0, (int)Math.min(zeros.length, header.dataSize - pos));
		}
		FatFS.format(container._dataIO, header.dataSize);
		container._dataIO.flush();
		return container;
	}

	/**
	 * @return a copy of the password with the keyfiles applied as the type does
	 */
	private static byte[] applyKeyfiles(ContainerType type, SecureBuffer password, List<InputStream> keyfiles) throws IOException
	{
		byte[] pw = password == null ? new byte[0] : password.getDataArray();
		List<byte[]> keyfileData = readKeyfiles(keyfiles);
		return keyfileData.isEmpty() ? pw.clone() : VolumeHeader.applyKeyfiles(pw, keyfileData, type.getKeyfilePoolSize(pw.length));
	}

	private static List<byte[]> readKeyfiles(List<InputStream> keyfiles) throws IOException
	{
		List<byte[]> res = new ArrayList<byte[]>();
		if(keyfiles != null)
			for(InputStream in: keyfiles)
			{
				byte[] buf = new byte[VolumeHeader.KEYFILE_MAX_SIZE];
				int n = 0;
				for(int r; n < buf.length && (r = in.read(buf, n, buf.length - n)) >= 0; )
					n += r;
				in.close();
				res.add(Arrays.copyOf(buf, n));
			}
		return res;
	}

	private static void readFully(RandomAccessIO io, byte[] buf) throws IOException
	{
		for(int n = 0; n < buf.length; )
		{
			int r = io.read(buf, n, buf.length - n);
			if(r < 0)
				throw new EOFException();
			n += r;
		}
	}
}
