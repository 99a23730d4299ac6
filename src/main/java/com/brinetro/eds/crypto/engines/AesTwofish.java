package com.brinetro.eds.crypto.engines;

import com.brinetro.eds.crypto.XtsCipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;

/**
 * Cascade: each block is encrypted with Twofish, then with AES (XTS, own keys).
 */
public class AesTwofish extends XtsCipher
{
	@Override
	public String getAlgorithmName()
	{
		return "AES-Twofish";
	}

	@Override
	protected BlockCipher[] createEngines()
	{
		return new BlockCipher[] { new TwofishEngine(), AESEngine.newInstance() };
	}
}
