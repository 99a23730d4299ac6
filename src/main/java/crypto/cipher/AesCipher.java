/*
 * Cipher factory for AES that builds stream and block ciphers and the key description from the
 * CipherParams given to createWith.
 */
package crypto.cipher;

import engine.BlockCipher;
import engine.StreamCipher;

import algorithms.CipherFactory;
import algorithms.CipherInstance;
import algorithms.CipherParams;

import aes.AesBlockCipher;
import aes.AesStreamCipher;

import keys.KeySpec;

public class AesCipher implements CipherFactory
{
	public CipherParams params;
	
	@Override
	public KeySpec getKeyInfo() 
	{
		// keySize is in bits and becomes bytes, for example 256 becomes 32; params must already be
		// set, or this throws NullPointerException.
		return new KeySpec(params.keySize / 8);
	}
	
	@Override
	public int getFlags()
	{
		return 0;
	}

	@Override
	public StreamCipher getCipherInfo() 
	{
		return new AesStreamCipher(params.keySize / 8, params.mode);
	}

	@Override
	public String getName() 
	{
		return "ssl/aes";
	}
	
	@Override
	public String getDescription() 
	{
		return "AES: 16 byte block cipher";
	}

	@Override
	public int getMode()
	{
		return 3;
	}

	@Override
	public BlockCipher createBlockCipher() 
	{
		return new AesBlockCipher(params.keySize / 8);
	}

	@Override
	public CipherInstance createWith(CipherParams params)
	{
		// Returns a fresh configured instance and leaves this factory's params untouched.
		AesCipher aesCipher = new AesCipher();
		aesCipher.params = params;
		return aesCipher;
	}

}
