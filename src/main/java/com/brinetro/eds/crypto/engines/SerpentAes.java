package com.brinetro.eds.crypto.engines;

import com.brinetro.eds.crypto.XtsCipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SerpentEngine;

/**
 * Cascade: each block is encrypted with AES, then with Serpent (XTS, own keys).
 */
public class SerpentAes extends XtsCipher
{
	@Override
	public String getAlgorithmName()
	{
		return "Serpent-AES";
	}

	@Override
	protected BlockCipher[] createEngines()
	{
		return new BlockCipher[] { AESEngine.newInstance(), new SerpentEngine() };
	}
}
