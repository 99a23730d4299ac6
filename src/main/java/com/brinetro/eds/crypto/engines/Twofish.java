/*
 * Hands XtsCipher one Twofish engine, so its key is 64 bytes: a 32-byte primary key, then a
 * 32-byte tweak key.
 */
package com.brinetro.eds.crypto.engines;

import com.brinetro.eds.crypto.XtsCipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.TwofishEngine;

/**
 * Twofish with a 256-bit key in XTS mode.
 */
public class Twofish extends XtsCipher
{
	@Override
	public String getAlgorithmName()
	{
		return "Twofish";
	}

	@Override
	protected BlockCipher[] createEngines()
	{
		return new BlockCipher[] { new TwofishEngine() };
	}
}
