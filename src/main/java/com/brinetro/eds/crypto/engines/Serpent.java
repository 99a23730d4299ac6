/*
 * Hands XtsCipher one Serpent engine, so its key is 64 bytes: a 32-byte primary key, then a
 * 32-byte tweak key.
 */
package com.brinetro.eds.crypto.engines;

import com.brinetro.eds.crypto.XtsCipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SerpentEngine;

/**
 * Serpent with a 256-bit key in XTS mode.
 */
public class Serpent extends XtsCipher
{
	@Override
	public String getAlgorithmName()
	{
		return "Serpent";
	}

	@Override
	protected BlockCipher[] createEngines()
	{
		return new BlockCipher[] { new SerpentEngine() };
	}
}
