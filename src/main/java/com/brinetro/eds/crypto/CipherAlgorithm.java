package com.brinetro.eds.crypto;

/**
 * A block cipher (or a cascade of them) in a sector mode. Data is processed in data units of
 * 512 bytes, numbered by the caller.
 */
public interface CipherAlgorithm
{
	String getAlgorithmName();
	String getModeName();

	/**
	 * @return the key length in bytes that init takes
	 */
	int getKeySize();

	void init(byte[] key);

	/**
	 * Encrypts length bytes (a multiple of 16) in place. They are taken as consecutive data units
	 * of up to 512 bytes, the first one numbered unitNumber.
	 */
	void encrypt(byte[] data, int offset, int length, long unitNumber);

	void decrypt(byte[] data, int offset, int length, long unitNumber);

	/**
	 * Wipes the key.
	 */
	void close();
}
