/*
 * Lists the ciphers and hashes that a container type offers, building new engine and digest
 * objects on every call. The order of each list sets the default, since callers that get no choice
 * take the first entry.
 */
package com.brinetro.eds;

import com.brinetro.eds.crypto.CipherAlgorithm;
import com.brinetro.eds.crypto.engines.Aes;
import com.brinetro.eds.crypto.engines.AesTwofish;
import com.brinetro.eds.crypto.engines.AesTwofishSerpent;
import com.brinetro.eds.crypto.engines.Serpent;
import com.brinetro.eds.crypto.engines.SerpentAes;
import com.brinetro.eds.crypto.engines.SerpentTwofishAes;
import com.brinetro.eds.crypto.engines.Twofish;
import com.brinetro.eds.crypto.engines.TwofishSerpent;
import com.brinetro.eds.crypto.hash.RIPEMD160;
import com.brinetro.eds.crypto.hash.Whirlpool;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A container type's normal or hidden volume: the ciphers and hashes it offers. Each call
 * returns new instances, the default first.
 */
public class ContainerFormat
{
	ContainerFormat(ContainerType type, String... hashNames)
	{
		_type = type;
		_hashNames = hashNames;
	}

	public ContainerType getType()
	{
		return _type;
	}

	/**
	 * Every type gets the same eight ciphers. Arrays.asList gives a fixed-size list, so callers
	 * cannot add or remove entries.
	 */
	public List<CipherAlgorithm> getSupportedEncryptionAlgorithms()
	{
		return Arrays.<CipherAlgorithm>asList(
				new Aes(),
				new Serpent(),
				new Twofish(),
				new AesTwofish(),
				new AesTwofishSerpent(),
				new SerpentAes(),
				new SerpentTwofishAes(),
				new TwofishSerpent()
		);
	}

	/**
	 * Maps each hash name in the given order: RIPEMD-160 and Whirlpool come from the program's own
	 * classes, and any other name comes from the platform's MessageDigest providers.
	 */
	public List<MessageDigest> getSupportedHashAlgorithms()
	{
		List<MessageDigest> res = new ArrayList<MessageDigest>();
		for(String name: _hashNames)
		{
			if(name.equals("RIPEMD-160"))
				res.add(new RIPEMD160());
			else if(name.equals("Whirlpool"))
				res.add(new Whirlpool());
			else
			{
				try
				{
					res.add(MessageDigest.getInstance(name));
				}
				catch(NoSuchAlgorithmException e)
				{
					// A name that no provider knows becomes an unchecked error instead of being
					// skipped.
					throw new RuntimeException(e);
				}
			}
		}
		return res;
	}

	private final ContainerType _type;
	private final String[] _hashNames;
}
