/*
 * Known-answer test for the Aes engine in XTS mode. The helper keys a fresh engine with the whole
 * hex key, encrypts a buffer in place under a data unit number, and the test compares the hex
 * output against fixed vectors. The 64-digit keys hold two 128-bit halves and the 128-digit key
 * two 256-bit halves, so init() takes both XTS keys at once. The last case also decrypts the
 * ciphertext to get the plaintext back.
 */
package com.brinetro.eds.crypto;

import com.brinetro.eds.crypto.engines.Aes;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Known answers: the XTS engine against IEEE 1619 test vectors.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoVectorsTest
{
	private static byte[] xts(String key, long unit, byte[] data)
	{
		Aes aes = new Aes();
		aes.init(Hex.decode(key));
		// encrypt works in place on the given range with the data unit number as the tweak, so the
		// returned array is the caller's own buffer.
		aes.encrypt(data, 0, data.length, unit);
		return data;
	}

	@Test
	public void aesXtsMatchesIeee1619Vectors()
	{
		// Vector 1: XTS-AES-128, both keys zero, data unit 0
		assertEquals("917cf69ebd68b2ec9b9fe9a3eadda692cd43d2f59598ed858c02c2652fbf922e",
				Hex.toHexString(xts("0000000000000000000000000000000000000000000000000000000000000000", 0, new byte[32])));
		// Vector 2: data unit 0x3333333333
		byte[] pt = new byte[32];
		Arrays.fill(pt, (byte)0x44);
		assertEquals("c454185e6a16936e39334038acef838bfb186fff7480adc4289382ecd6d394f0",
				Hex.toHexString(xts("1111111111111111111111111111111122222222222222222222222222222222", 0x3333333333L, pt)));
		// Vector 10: XTS-AES-256, a whole 512-byte data unit 0xff
		byte[] unit = new byte[512];
		for(int i = 0; i < unit.length; i++)
			unit[i] = (byte)i;
		String key = "2718281828459045235360287471352662497757247093699959574966967627"
				+ "3141592653589793238462643383279502884197169399375105820974944592";
		// The plaintext is cloned because encryption overwrites its buffer, and the original is
		// needed for the final comparison.
		byte[] ct = xts(key, 0xff, unit.clone());
		// Only the first 32 bytes and the last 16, from offset 496 = 512 - 16, are compared.
		assertEquals("1c3b3a102f770386e4836c99e370cf9bea00803f5e482357a4ae12d414a3e63b", Hex.toHexString(ct, 0, 32));
		assertEquals("c4f36ffda9fcea70b9c6e693e148c151", Hex.toHexString(ct, 496, 16));
		Aes aes = new Aes();
		aes.init(Hex.decode(key));
		// Decrypting with the same key and unit 0xff must restore all 512 bytes in place.
		aes.decrypt(ct, 0, ct.length, 0xff);
		assertArrayEquals(unit, ct);
	}

}
