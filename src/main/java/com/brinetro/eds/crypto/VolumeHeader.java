package com.brinetro.eds.crypto;

import com.brinetro.eds.ContainerType;
import com.brinetro.eds.WrongContainerVersionException;
import com.brinetro.eds.crypto.hash.RIPEMD160;
import com.brinetro.eds.crypto.hash.Whirlpool;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.WhirlpoolDigest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * The 512-byte volume header of the TrueCrypt family (header format version 5). Bytes 0-63 hold
 * the salt; bytes 64-511 are encrypted in XTS (data unit 0) with the header key, which PBKDF2-HMAC
 * derives from the password and the salt. Decrypted, big-endian:
 * 64 signature, 68 header version, 70 minimum program version, 72 CRC-32 of bytes 256-511,
 * 76-91 reserved, 92 hidden volume size, 100 volume size, 108 offset of the encrypted area,
 * 116 its size, 124 flags, 128 sector size, 132-251 reserved, 252 CRC-32 of bytes 64-251,
 * 256-511 the master keys (primary keys of the ciphers, then their secondary keys).
 * A file holds the normal header at 0, the hidden volume's header at 65536, the data area from
 * 131072, and the backup headers in the last 131072 bytes.
 */
public class VolumeHeader
{
	public static final int SIZE = 512;
	public static final int SALT_SIZE = 64;
	public static final int HIDDEN_HEADER_OFFSET = 65536;
	/** The size of the header area at each end of the file (normal and hidden header). */
	public static final int HEADER_GROUP_SIZE = 131072;
	public static final int SECTOR_SIZE = 512;
	/** The largest key a cipher takes: three ciphers, primary and secondary keys. */
	public static final int MAX_KEY_SIZE = 192;
	/** Only the first MiB of a keyfile is used. */
	public static final int KEYFILE_MAX_SIZE = 1048576;

	public VolumeHeader(ContainerType type, CipherAlgorithm cipher, MessageDigest hash)
	{
		this.type = type;
		this.cipher = cipher;
		this.hash = hash;
	}

	public final ContainerType type;
	/** The cipher, used to encrypt the header with the header key. */
	public final CipherAlgorithm cipher;
	public MessageDigest hash;
	public int pim;
	public final byte[] masterKeys = new byte[256];
	public long hiddenVolumeSize, volumeSize, dataOffset, dataSize;
	public int flags;
	public int sectorSize = SECTOR_SIZE;

	/**
	 * @return a new instance of the cipher, keyed with the master keys
	 */
	public CipherAlgorithm getDataCipher()
	{
		for(CipherAlgorithm c: type.getFormat().getSupportedEncryptionAlgorithms())
			if(c.getClass() == cipher.getClass())
			{
				c.init(Arrays.copyOf(masterKeys, c.getKeySize()));
				return c;
			}
		return null;
	}

	/**
	 * @param password the password with the keyfiles applied
	 * @return the encrypted header, with a new salt
	 */
	public byte[] encrypt(byte[] password, SecureRandom random)
	{
		byte[] buf = new byte[SIZE];
		random.nextBytes(buf);
		Arrays.fill(buf, SALT_SIZE, 256, (byte)0);
		ByteBuffer bb = ByteBuffer.wrap(buf);
		System.arraycopy(type.getSignature().getBytes(StandardCharsets.US_ASCII), 0, buf, 64, 4);
		bb.putShort(68, (short)5);
		bb.putShort(70, (short)type.getProgramVersion());
		bb.putLong(92, hiddenVolumeSize);
		bb.putLong(100, volumeSize);
		bb.putLong(108, dataOffset);
		bb.putLong(116, dataSize);
		bb.putInt(124, flags);
		bb.putInt(128, sectorSize);
		System.arraycopy(masterKeys, 0, buf, 256, 256);
		bb.putInt(72, crc32(buf, 256, 256));
		bb.putInt(252, crc32(buf, 64, 188));
		HMac mac = createMac(hash, password);
		byte[] key = deriveKey(mac, buf, type.getIterationCount(hash, pim), cipher.getKeySize());
		cipher.init(Arrays.copyOf(key, cipher.getKeySize()));
		cipher.encrypt(buf, SALT_SIZE, SIZE - SALT_SIZE, 0);
		cipher.close();
		Arrays.fill(key, (byte)0);
		return buf;
	}

	/**
	 * Tries each type, hash and cipher on an encrypted header.
	 * @param password the password without keyfiles
	 * @param keyfiles the keyfiles' contents (at most KEYFILE_MAX_SIZE bytes each), may be empty
	 * @return the decrypted header, or null if none fits
	 */
	public static VolumeHeader decrypt(byte[] data, List<ContainerType> types, byte[] password, List<byte[]> keyfiles, int pim) throws WrongContainerVersionException
	{
		for(ContainerType type: types)
		{
			byte[] pw = keyfiles.isEmpty() ? password : applyKeyfiles(password, keyfiles, type.getKeyfilePoolSize(password.length));
			for(MessageDigest hash: type.getFormat().getSupportedHashAlgorithms())
			{
				// Key blocks are derived as the ciphers need them, so a single cipher costs a
				// third of a three-cipher cascade.
				HMac mac = createMac(hash, pw);
				int blockSize = mac.getMacSize();
				int iterations = type.getIterationCount(hash, pim);
				byte[] key = new byte[(MAX_KEY_SIZE + blockSize - 1) / blockSize * blockSize];
				int derived = 0;
				for(CipherAlgorithm cipher: type.getFormat().getSupportedEncryptionAlgorithms())
				{
					for(; derived < cipher.getKeySize(); derived += blockSize)
						deriveBlock(mac, data, iterations, derived / blockSize + 1, key, derived);
					VolumeHeader header = tryDecrypt(data, type, hash, cipher, key);
					if(header != null)
					{
						header.pim = pim;
						Arrays.fill(key, (byte)0);
						return header;
					}
				}
				Arrays.fill(key, (byte)0);
			}
		}
		return null;
	}

	/**
	 * Mixes the keyfiles into the password: each keyfile's bytes run through CRC-32, and the four
	 * bytes of each intermediate value are added into a pool of poolSize bytes, from its start
	 * for every keyfile. The pool is then added to the password, which is padded with zeros to
	 * the pool size.
	 */
	public static byte[] applyKeyfiles(byte[] password, List<byte[]> keyfiles, int poolSize)
	{
		byte[] pool = new byte[poolSize];
		for(byte[] keyfile: keyfiles)
		{
			int crc = 0xffffffff;
			int pos = 0;
			for(byte b: keyfile)
			{
				crc = CRC_TABLE[(crc ^ b) & 0xff] ^ (crc >>> 8);
				pool[pos++] += (byte)(crc >>> 24);
				pool[pos++] += (byte)(crc >>> 16);
				pool[pos++] += (byte)(crc >>> 8);
				pool[pos++] += (byte)crc;
				if(pos == poolSize)
					pos = 0;
			}
		}
		byte[] res = Arrays.copyOf(password, Math.max(password.length, poolSize));
		for(int i = 0; i < poolSize; i++)
			res[i] += pool[i];
		return res;
	}

	private static final int[] CRC_TABLE = new int[256];
	static
	{
		for(int n = 0; n < 256; n++)
		{
			int c = n;
			for(int k = 0; k < 8; k++)
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			CRC_TABLE[n] = c;
		}
	}

	private static VolumeHeader tryDecrypt(byte[] data, ContainerType type, MessageDigest hash, CipherAlgorithm cipher, byte[] key) throws WrongContainerVersionException
	{
		byte[] buf = data.clone();
		cipher.init(Arrays.copyOf(key, cipher.getKeySize()));
		// The first block holds the signature: check it before decrypting the rest.
		cipher.decrypt(buf, SALT_SIZE, 16, 0);
		if(!new String(buf, 64, 4, StandardCharsets.US_ASCII).equals(type.getSignature()))
			return null;
		buf = data.clone();
		cipher.decrypt(buf, SALT_SIZE, SIZE - SALT_SIZE, 0);
		ByteBuffer bb = ByteBuffer.wrap(buf);
		if(bb.getInt(72) != crc32(buf, 256, 256) || bb.getInt(252) != crc32(buf, 64, 188))
			return null;
		int version = bb.getShort(68);
		if(version > 5)
			throw new WrongContainerVersionException();
		VolumeHeader header = new VolumeHeader(type, cipher, hash);
		header.hiddenVolumeSize = bb.getLong(92);
		header.volumeSize = bb.getLong(100);
		header.dataOffset = bb.getLong(108);
		header.dataSize = bb.getLong(116);
		header.flags = bb.getInt(124);
		if(version >= 5)
			header.sectorSize = bb.getInt(128);
		System.arraycopy(buf, 256, header.masterKeys, 0, 256);
		Arrays.fill(buf, (byte)0);
		return header;
	}

	private static HMac createMac(MessageDigest hash, byte[] password)
	{
		Digest digest;
		if(hash instanceof RIPEMD160)
			digest = new RIPEMD160Digest();
		else if(hash instanceof Whirlpool)
			digest = new WhirlpoolDigest();
		else if(hash.getAlgorithm().equals("SHA-256"))
			digest = new SHA256Digest();
		else
			digest = new SHA512Digest();
		HMac mac = new HMac(digest);
		mac.init(new KeyParameter(password));
		return mac;
	}

	/**
	 * PBKDF2 with the salt at the start of header.
	 */
	private static byte[] deriveKey(HMac mac, byte[] header, int iterations, int length)
	{
		int blockSize = mac.getMacSize();
		byte[] key = new byte[(length + blockSize - 1) / blockSize * blockSize];
		for(int pos = 0; pos < length; pos += blockSize)
			deriveBlock(mac, header, iterations, pos / blockSize + 1, key, pos);
		return key;
	}

	/**
	 * PBKDF2's block function: T = U1 ^ U2 ^ ... ^ Uc, U1 = HMAC(salt || index), Ui = HMAC(Ui-1).
	 */
	private static void deriveBlock(HMac mac, byte[] header, int iterations, int index, byte[] out, int outOffset)
	{
		int blockSize = mac.getMacSize();
		byte[] u = new byte[blockSize];
		mac.update(header, 0, SALT_SIZE);
		mac.update((byte)(index >>> 24));
		mac.update((byte)(index >>> 16));
		mac.update((byte)(index >>> 8));
		mac.update((byte)index);
		mac.doFinal(u, 0);
		System.arraycopy(u, 0, out, outOffset, blockSize);
		for(int i = 1; i < iterations; i++)
		{
			mac.update(u, 0, blockSize);
			mac.doFinal(u, 0);
			for(int j = 0; j < blockSize; j++)
				out[outOffset + j] ^= u[j];
		}
	}

	private static int crc32(byte[] buf, int offset, int length)
	{
		CRC32 crc = new CRC32();
		crc.update(buf, offset, length);
		return (int)crc.getValue();
	}
}
