package com.brinetro.eds.crypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * XTS mode (IEEE 1619) over a 128-bit block cipher or a cascade of them, the ciphers coming from
 * BouncyCastle. createEngines gives the ciphers in the order they are applied when encrypting;
 * decryption applies them in reverse. Each cipher has its own primary and secondary (tweak) key:
 * the key holds the primary keys of all ciphers in that order, then their secondary keys.
 */
public abstract class XtsCipher implements CipherAlgorithm
{
	public static final int DATA_UNIT_SIZE = 512;

	protected XtsCipher()
	{
		_engineCount = createEngines().length;
	}

	/**
	 * @return new, uninitialized engines, in the order of encryption
	 */
	protected abstract BlockCipher[] createEngines();

	@Override
	public String getModeName()
	{
		return "XTS";
	}

	/**
	 * 256-bit primary and secondary keys for each cipher.
	 */
	@Override
	public int getKeySize()
	{
		return _engineCount * 64;
	}

	/**
	 * The key length of each cipher is key.length / (2 * number of ciphers).
	 */
	@Override
	public void init(byte[] key)
	{
		int keyLength = key.length / (2 * _engineCount);
		_encEngines = createEngines();
		_decEngines = createEngines();
		_tweakEngines = createEngines();
		for(int i = 0; i < _engineCount; i++)
		{
			KeyParameter primary = new KeyParameter(key, i * keyLength, keyLength);
			_encEngines[i].init(true, primary);
			_decEngines[i].init(false, primary);
			_tweakEngines[i].init(true, new KeyParameter(key, (_engineCount + i) * keyLength, keyLength));
		}
	}

	@Override
	public void encrypt(byte[] data, int offset, int length, long unitNumber)
	{
		for(int pos = 0; pos < length; pos += DATA_UNIT_SIZE, unitNumber++)
		{
			int unitLength = Math.min(DATA_UNIT_SIZE, length - pos);
			for(int i = 0; i < _engineCount; i++)
				processUnit(_encEngines[i], _tweakEngines[i], data, offset + pos, unitLength, unitNumber);
		}
	}

	@Override
	public void decrypt(byte[] data, int offset, int length, long unitNumber)
	{
		for(int pos = 0; pos < length; pos += DATA_UNIT_SIZE, unitNumber++)
		{
			int unitLength = Math.min(DATA_UNIT_SIZE, length - pos);
			for(int i = _engineCount - 1; i >= 0; i--)
				processUnit(_decEngines[i], _tweakEngines[i], data, offset + pos, unitLength, unitNumber);
		}
	}

	@Override
	public void close()
	{
		_encEngines = _decEngines = _tweakEngines = null;
	}

	private final int _engineCount;
	private BlockCipher[] _encEngines, _decEngines, _tweakEngines;

	private static void processUnit(BlockCipher engine, BlockCipher tweakEngine, byte[] data, int offset, int length, long unitNumber)
	{
		// The tweak is the data unit number, 64-bit little-endian, encrypted with the secondary
		// key, then multiplied by x in GF(2^128) for each following block.
		byte[] tweak = new byte[16];
		byte[] block = new byte[16];
		for(int i = 0; i < 8; i++)
			tweak[i] = (byte)(unitNumber >>> (8 * i));
		tweakEngine.processBlock(tweak, 0, tweak, 0);
		for(int p = offset; p < offset + length; p += 16)
		{
			for(int i = 0; i < 16; i++)
				block[i] = (byte)(data[p + i] ^ tweak[i]);
			engine.processBlock(block, 0, block, 0);
			for(int i = 0; i < 16; i++)
				data[p + i] = (byte)(block[i] ^ tweak[i]);
			int carry = 0;
			for(int i = 0; i < 16; i++)
			{
				int b = tweak[i] & 0xff;
				tweak[i] = (byte)((b << 1) | carry);
				carry = b >>> 7;
			}
			if(carry != 0)
				tweak[0] ^= (byte)0x87;
		}
	}
}
