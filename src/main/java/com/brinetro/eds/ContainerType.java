package com.brinetro.eds;

import com.brinetro.eds.crypto.hash.RIPEMD160;

import java.security.MessageDigest;

/**
 * A container format of the TrueCrypt family: its names and the parameters of its volume header.
 */
public class ContainerType
{
	/**
	 * @param name short code ("tc", "vc")
	 * @param formatName the name shown to the user
	 * @param signature the 4 ASCII bytes at the start of the decrypted header
	 * @param programVersion the minimum program version written into new headers
	 * @param ripemdIterations PBKDF2 iterations with RIPEMD-160
	 * @param iterations PBKDF2 iterations with the other hashes
	 * @param veraCrypt whether the VeraCrypt rules apply: PIM and a 128-byte keyfile pool for
	 * passwords longer than 64 bytes
	 * @param hashNames the hashes the format offers, the first one as default
	 */
	public ContainerType(String name, String formatName, String signature, int programVersion, int ripemdIterations, int iterations, boolean veraCrypt, String... hashNames)
	{
		_name = name;
		_formatName = formatName;
		_signature = signature;
		_programVersion = programVersion;
		_ripemdIterations = ripemdIterations;
		_iterations = iterations;
		_veraCrypt = veraCrypt;
		_format = new ContainerFormat(this, hashNames);
		_hiddenFormat = new ContainerFormat(this, hashNames);
	}

	public String getName()
	{
		return _name;
	}

	public String getFormatName()
	{
		return _formatName;
	}

	public boolean hasKeyfilesSupport()
	{
		return true;
	}

	public boolean hasHiddenContainerSupport()
	{
		return true;
	}

	public ContainerFormat getFormat()
	{
		return _format;
	}

	public ContainerFormat getHiddenFormat()
	{
		return _hiddenFormat;
	}

	public String getSignature()
	{
		return _signature;
	}

	public int getProgramVersion()
	{
		return _programVersion;
	}

	/**
	 * @param pim VeraCrypt's personal iterations multiplier, 0 for the default count
	 */
	public int getIterationCount(MessageDigest hash, int pim)
	{
		if(_veraCrypt && pim > 0)
			return 15000 + pim * 1000;
		return hash instanceof RIPEMD160 ? _ripemdIterations : _iterations;
	}

	public int getKeyfilePoolSize(int passwordLength)
	{
		return _veraCrypt && passwordLength > 64 ? 128 : 64;
	}

	@Override
	public String toString()
	{
		return _formatName;
	}

	private final String _name, _formatName, _signature;
	private final int _programVersion, _ripemdIterations, _iterations;
	private final boolean _veraCrypt;
	private final ContainerFormat _format, _hiddenFormat;
}
