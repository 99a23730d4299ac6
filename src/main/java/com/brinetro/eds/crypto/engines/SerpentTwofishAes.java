package com.brinetro.eds.crypto.engines;

import com.brinetro.eds.crypto.XtsCipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SerpentEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;

/**
 * Cascade: each block is encrypted with AES, then Twofish, then Serpent (XTS, own keys).
 */
public class SerpentTwofishAes extends XtsCipher
{
	@Override
	public String getAlgorithmName()
	{
		return "Serpent-Twofish-AES";
	}

	@Override
	protected BlockCipher[] createEngines()
	{
		return new BlockCipher[] { AESEngine.newInstance(), new TwofishEngine(), new SerpentEngine() };
	}
}
