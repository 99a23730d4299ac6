package com.brinetro.eds.crypto.hash;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.jcajce.provider.digest.BCMessageDigest;

/**
 * The RIPEMD160 hash as a java.security.MessageDigest, computed by BouncyCastle.
 */
public class RIPEMD160 extends BCMessageDigest
{
	public RIPEMD160()
	{
		super(new RIPEMD160Digest());
	}
}
