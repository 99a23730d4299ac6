package com.brinetro.eds.crypto.engines;

import com.brinetro.eds.crypto.XtsCipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SerpentEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;

/**
 * Cascade: each block is encrypted with Serpent, then Twofish, then AES (XTS, own keys).
 */
public class AesTwofishSerpent extends XtsCipher
{
	@Override
	public String getAlgorithmName()
	{
		return "AES-Twofish-Serpent";
	}

	@Override
	protected BlockCipher[] createEngines()
	{
		return new BlockCipher[] { new SerpentEngine(), new TwofishEngine(), AESEngine.newInstance() };
	}
}
