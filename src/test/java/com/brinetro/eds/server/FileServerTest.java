/*
 * Checks the file server of a started OperationsService end to end, and its range parsing on its
 * own. The first test writes a 100000-byte file, gets its loopback URL from getFileUri and sends
 * real HttpURLConnection requests to it. The second calls the static parseRange directly.
 * parseRange returns a start offset and an end-exclusive offset, or null when the range can't be
 * met.
 */
package com.brinetro.eds.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.fs.std.StdFs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * J24: the service's file server answers a loopback HTTP request for one range of a file, and
 * 404 for an unknown id.
 */
@RunWith(RobolectricTestRunner.class)
public class FileServerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void servesARangeAndRefusesAnUnknownId() throws Exception
	{
		byte[] data = new byte[100000];
		for(int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		File f = tmp.newFile("movie.mp4");
		Files.write(f.toPath(), data);
		OperationsService service = TestUtil.startService(true);
		Uri uri = service.fileServer.getFileUri(StdFs.makePath(f.getPath()));

		HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
		// The inclusive range 10-19 is ten bytes, so the test expects a 206, Content-Range "bytes
		// 10-19/100000" and exactly data[10..20).
		c.setRequestProperty("Range", "bytes=10-19");
		assertEquals(206, c.getResponseCode());
		assertEquals("bytes 10-19/100000", c.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(data, 10, 20), read(c.getInputStream()));

		// This reuses the server's port with a path id that the test never got from getFileUri, so
		// the server must answer 404.
		c = (HttpURLConnection) new URL("http://127.0.0.1:" + uri.getPort() + "/99/x").openConnection();
		assertEquals(404, c.getResponseCode());
	}

	@Test
	public void rangeRules()
	{
		assertArrayEquals(new long[] {0, 100}, FileServer.parseRange(null, 100));
		assertArrayEquals(new long[] {90, 100}, FileServer.parseRange("bytes=90-", 100));
		// An end past the file is cut to the length: 500 becomes 100.
		assertArrayEquals(new long[] {90, 100}, FileServer.parseRange("bytes=90-500", 100));
		// "-30" asks for the last 30 bytes of 100, which gives 70 up to 100.
		assertArrayEquals(new long[] {70, 100}, FileServer.parseRange("bytes=-30", 100));
		// A start equal to the length leaves no byte to send, so the result is null.
		assertNull(FileServer.parseRange("bytes=100-", 100));
	}

	private static byte[] read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// The loop stops only at -1 (end of stream), so a read that returns 0 bytes does not end
		// it early.
		while((n = in.read(buf)) >= 0)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
