package com.brinetro.eds.crypto.engines;

import com.brinetro.eds.crypto.XtsCipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SerpentEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;

/**
 * Cascade: each block is encrypted with Serpent, then with Twofish (XTS, own keys).
 */
public class TwofishSerpent extends XtsCipher
{
	@Override
	public String getAlgorithmName()
	{
		return "Twofish-Serpent";
	}

	@Override
	protected BlockCipher[] createEngines()
	{
		return new BlockCipher[] { new SerpentEngine(), new TwofishEngine() };
	}
}
