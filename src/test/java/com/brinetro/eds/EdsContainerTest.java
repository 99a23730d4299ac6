/*
 * Creates encrypted containers in a temporary folder, writes a file into each, closes it and opens
 * it again to check that the same password, and keyfile where one was used, gives back the format,
 * algorithms and file contents. Each test reaches its container file through io. writeFile and
 * readFile go through the container's file system root. assertWrongPassword checks the other
 * direction: opening as TrueCrypt with the given password and keyfiles must end in
 * WrongPasswordException.
 */
package com.brinetro.eds;

import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.crypto.engines.Aes;
import com.brinetro.eds.crypto.engines.SerpentTwofishAes;
import com.brinetro.eds.crypto.engines.Twofish;
import com.brinetro.eds.crypto.hash.RIPEMD160;
import com.brinetro.eds.crypto.hash.Whirlpool;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.std.StdRandomAccessIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Containers written and opened again: each format, a cascade, a hidden container with a keyfile
 * and wrong passwords.
 */
@RunWith(RobolectricTestRunner.class)
public class EdsContainerTest
{
	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so container files
	 * never carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RandomAccessIO io(String name) throws IOException
	{
		// Each call opens a new read-write handle on the named file in the temporary folder; a
		// test reopens a container after closing it by calling this again with the same name.
		return new StdRandomAccessIO(new java.io.File(tmp.getRoot(), name), com.brinetro.eds.fs.File.AccessMode.ReadWrite);
	}

	private static List<InputStream> keyfile()
	{
		// A new stream is built on each call because a stream that one create or open has read is
		// at its end for the next call; every call gives the same bytes, so the keyfile matches.
		return Collections.<InputStream>singletonList(new ByteArrayInputStream("keyfile contents".getBytes(StandardCharsets.US_ASCII)));
	}

	private static void writeFile(EdsContainer c, String name, String text) throws IOException
	{
		// Writing uses getFileSystem(false) and readFile passes true; try-with-resources closes
		// the stream before the caller closes the container.
		try(OutputStream out = c.getFileSystem(false).getRootPath().getDirectory().createFile(name).getOutputStream())
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String readFile(EdsContainer c, String name) throws IOException
	{
		try(InputStream in = c.getFileSystem(true).getRootPath().combine(name).getFile().getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void assertWrongPassword(String file, String password, List<InputStream> keyfiles) throws Exception
	{
		try
		{
			// If the open succeeds, the container is closed at once and fail reports it; a
			// WrongPasswordException from open skips both and is caught as the expected outcome.
			EdsContainer.open(io(file), ContainerTypes.TRUECRYPT, new SecureBuffer(password), keyfiles, 0).close();
			fail("opened with a wrong password");
		}
		catch(WrongPasswordException expected)
		{
		}
	}

	@Test
	public void veraCryptContainerOpensWithItsPasswordAndHoldsAnEmptyWritableFat() throws Exception
	{
		// 1 << 20 is 1,048,576 bytes, a 1 MiB container.
		EdsContainer c = EdsContainer.create(io("v.hc"), ContainerTypes.VERACRYPT, new Aes(), MessageDigest.getInstance("SHA-512"), 1 << 20, new SecureBuffer("secret"), null, true);
		// A newly created container's root lists no paths.
		assertFalse(c.getFileSystem(false).getRootPath().getDirectory().listPaths().iterator().hasNext());
		writeFile(c, "a.txt", "hello");
		c.close();

		// No type is given here; the checks below show the VeraCrypt format ("vc") and AES are
		// read back from the file itself.
		c = EdsContainer.open(io("v.hc"), null, new SecureBuffer("secret"), null, 0);
		assertEquals("vc", c.getFormat().getType().getName());
		assertEquals("AES", c.getEncryptionAlgorithm().getAlgorithmName());
		assertEquals("hello", readFile(c, "a.txt"));
		c.close();
	}

	@Test
	public void trueCryptHiddenContainerOpensWithItsOwnPasswordAndKeyfile() throws Exception
	{
		EdsContainer outer = EdsContainer.create(io("t.tc"), ContainerTypes.TRUECRYPT, new Twofish(), new RIPEMD160(), 1 << 20, new SecureBuffer("outer"), null, false);
		writeFile(outer, "outer.txt", "outer data");
		outer.close();
		// The hidden container is made inside t.tc after the outer one is written and closed. It
		// is 256 * 1024 = 262,144 bytes, a quarter of the 1,048,576-byte outer file, and has its
		// own cascade, hash, password and keyfile.
		EdsContainer hidden = EdsContainer.createHidden(io("t.tc"), ContainerTypes.TRUECRYPT, new SerpentTwofishAes(), new Whirlpool(), 256 * 1024, new SecureBuffer("inner"), keyfile(), true);
		writeFile(hidden, "hidden.txt", "hidden data");
		hidden.close();

		// The outer password still opens the outer volume, and its data survives the writing of
		// the hidden one.
		EdsContainer c = EdsContainer.open(io("t.tc"), ContainerTypes.TRUECRYPT, new SecureBuffer("outer"), null, 0);
		assertEquals("outer data", readFile(c, "outer.txt"));
		c.close();
		// Only the inner password together with the same keyfile bytes reaches the hidden volume,
		// and it reports its cascade and hash.
		c = EdsContainer.open(io("t.tc"), ContainerTypes.TRUECRYPT, new SecureBuffer("inner"), keyfile(), 0);
		assertEquals("Serpent-Twofish-AES", c.getEncryptionAlgorithm().getAlgorithmName());
		assertTrue(c.getHashAlgorithm() instanceof Whirlpool);
		assertEquals("hidden data", readFile(c, "hidden.txt"));
		c.close();

		// The inner password without the keyfile, and the keyfile with a wrong password, must both
		// fail.
		assertWrongPassword("t.tc", "inner", null);
		assertWrongPassword("t.tc", "wrong", keyfile());
	}

}
