package com.brinetro.eds.crypto.hash;

import org.bouncycastle.crypto.digests.WhirlpoolDigest;
import org.bouncycastle.jcajce.provider.digest.BCMessageDigest;

/**
 * The Whirlpool hash as a java.security.MessageDigest, computed by BouncyCastle.
 */
public class Whirlpool extends BCMessageDigest
{
	public Whirlpool()
	{
		super(new WhirlpoolDigest());
	}
}
