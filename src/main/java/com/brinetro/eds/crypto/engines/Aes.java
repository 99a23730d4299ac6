/*
 * Hands XtsCipher one AES engine, so its key is 64 bytes: a 32-byte primary key, then a 32-byte
 * tweak key.
 */
package com.brinetro.eds.crypto.engines;

import com.brinetro.eds.crypto.XtsCipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;

/**
 * AES with a 256-bit key in XTS mode.
 */
public class Aes extends XtsCipher
{
	@Override
	public String getAlgorithmName()
	{
		return "AES";
	}

	@Override
	protected BlockCipher[] createEngines()
	{
		return new BlockCipher[] { AESEngine.newInstance() };
	}
}
