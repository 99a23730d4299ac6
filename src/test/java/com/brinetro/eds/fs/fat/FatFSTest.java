/*
 * Round-trip tests for the FAT file system over image files. Each image is sized in a temporary
 * file and formatted by FatFS.format. It is opened through open(), which records every
 * RandomAccessIO so the @After method closes them even when a test fails. The tests build trees,
 * rename, move and delete entries, close, and reopen, often read-only, to check that names,
 * contents and free space reached the image. Lookups find entries in any case, while listings keep
 * the case they were created with. The FAT32 test uses a 513 MB image, just above half a gigabyte.
 */
package com.brinetro.eds.fs.fat;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.std.StdRandomAccessIO;
import com.brinetro.eds.fs.util.FilesHelper;
import com.brinetro.eds.fs.util.Util;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import fs.Directory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FatFSTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void formatWriteRenameMoveDeleteAndReopen() throws IOException
	{
		java.io.File img = makeImage(4 * 1024 * 1024);
		FatFS fs = open(img, false);
		// Free space right after formatting is the baseline the end of the test must return to
		// once everything is deleted.
		long free = fs.getFreeSpace();
		Directory root = fs.getRootPath().getDirectory();
		Directory docs = root.createDirectory("My Documents");
		Directory old = root.createDirectory("old");
		byte[] data = new byte[100000];
		// The seed of 1 makes the random data the same on every run.
		new Random(1).nextBytes(data);
		write(docs.resolveFile("A long file name.bin"), data);
		write(root.resolveFile("notes.txt"), "hello".getBytes());
		for(int i = 0; i < 30; i++)
			write(old.resolveFile("file " + i + ".txt"), ("n" + i).getBytes());

		fs.getPath("/notes.txt").getFile().setName("Notes Renamed.md");
		// The lookup uses a different case from the created names and still finds the file.
		File f = fs.getPath("/my documents/A LONG FILE NAME.BIN").getFile();
		f.moveTo(old);
		// The directory holding the moved file is moved in turn, so the file ends up under /My
		// Documents/old.
		old.moveTo(docs);
		FilesHelper.deleteRecursive(fs.getPath("/My Documents/old/file 3.txt"));
		fs.close(false);

		fs = open(img, true);
		// old no longer appears in the root after its move, and the renamed file keeps its new
		// case.
		assertEquals(Arrays.asList("My Documents", "Notes Renamed.md"), names(fs.getRootPath()));
		assertEquals(Arrays.asList("old"), names(fs.getPath("/My Documents")));
		Path moved = fs.getPath("/My Documents/old/A long file name.bin");
		assertTrue(moved.isFile());
		assertArrayEquals(data, read(moved.getFile()));
		assertEquals("hello", new String(read(fs.getPath("/notes renamed.md").getFile())));
		assertFalse(fs.getPath("/My Documents/old/file 3.txt").exists());
		assertEquals("n29", new String(read(fs.getPath("/My Documents/old/file 29.txt").getFile())));
		// 30 entries remain: 29 numbered files after file 3 was deleted, plus the moved long-named
		// file.
		assertEquals(30, names(fs.getPath("/My Documents/old")).size());
		int freeClusters = 0;
		// Entries 0 and 1 of the cluster table are reserved, so counting starts at 2, and each
		// zero entry is a free cluster.
		for(int c : Arrays.copyOfRange(fs.getClusterTable(), 2, fs.getClusterTable().length))
			if(c == 0)
				freeClusters++;
		// Free space must equal free clusters × bytes per sector × sectors per cluster; for
		// example 100 free clusters of 8 sectors of 512 bytes give 409600.
		assertEquals(fs.getFreeSpace(), (long) freeClusters * fs.getBytesPerSector() * fs.getSectorsPerCluster());
		try
		{
			// On a read-only file system, even opening an output stream on a new name must throw
			// IOException.
			fs.getPath("/x.txt").getFile().getOutputStream();
			fail("read-only file system written");
		}
		catch(IOException expected)
		{
		}
		fs.close(false);

		fs = open(img, false);
		FilesHelper.deleteRecursive(fs.getPath("/My Documents"));
		fs.getPath("/Notes Renamed.md").getFile().delete();
		// Deleting everything that was created must return every cluster, giving exactly the free
		// space seen after formatting.
		assertEquals(free, fs.getFreeSpace());
		fs.close(false);
	}

	@Test
	public void randomAccessWritesTruncateAndFullVolume() throws IOException
	{
		java.io.File img = makeImage(200 * 1024);
		FatFS fs = open(img, false);
		RandomAccessIO io = fs.getPath("/f.bin").getFile().getRandomAccessIO(File.AccessMode.ReadWrite);
		// Writing 3 bytes at 5000 in an empty file extends it to 5003, and the gap before them
		// reads as zero bytes.
		io.seek(5000);
		io.write(new byte[]{1, 2, 3}, 0, 3);
		assertEquals(5003, io.length());
		byte[] buf = new byte[5003];
		io.seek(0);
		assertEquals(5003, Util.readBytes(io, buf, buf.length));
		assertEquals(0, buf[4999]);
		assertEquals(3, buf[5002]);
		io.setLength(10);
		assertEquals(10, io.length());
		long free = fs.getFreeSpace();
		io.seek(0);
		// The buffer is 4096 bytes larger than the free space, so the write cannot fit.
		byte[] big = new byte[(int) free + 4096];
		try
		{
			io.write(big, 0, big.length);
			fail("wrote past the free space");
		}
		catch(IOException expected)
		{
		}
		// The failed write must leave neither allocated clusters nor a changed length behind.
		assertEquals(free, fs.getFreeSpace());
		assertEquals(10, io.length());
		io.close();
		try
		{
			// F.BIN differs from f.bin only in case, which the file system treats as the same
			// name.
			fs.getRootPath().getDirectory().createFile("F.BIN");
			fail("duplicate name accepted");
		}
		catch(IOException expected)
		{
		}
		fs.getRootPath().getDirectory().createDirectory("d").createFile("x");
		try
		{
			fs.getPath("/d").getDirectory().delete();
			fail("non-empty directory deleted");
		}
		catch(IOException expected)
		{
		}
		fs.close(false);
	}

	@Test
	public void fat32AboveHalfGigabyte() throws IOException
	{
		java.io.File img = makeImage(513L * 1024 * 1024);
		FatFS fs = open(img, false);
		write(fs.getRootPath().getDirectory().createDirectory("Folder").resolveFile("file.txt"), "fat32".getBytes());
		fs.close(false);
		fs = open(img, false);
		assertEquals("fat32", new String(read(fs.getPath("/Folder/file.txt").getFile())));
		fs.close(false);
	}

	private java.io.File makeImage(long size) throws IOException
	{
		java.io.File img = tmp.newFile();
		try(RandomAccessFile raf = new RandomAccessFile(img, "rw"))
		{
			raf.setLength(size);
		}
		RandomAccessIO io = new StdRandomAccessIO(img, File.AccessMode.ReadWrite);
		// The file is grown to its full size first, and format is given that same size.
		FatFS.format(io, size);
		io.close();
		return img;
	}

	/**
	 * Every stream opened by open(), closed after each test.
	 */
	private final List<RandomAccessIO> _ios = new ArrayList<>();

	@After
	public void closeImages() throws IOException
	{
		for(RandomAccessIO io : _ios)
			io.close();
	}

	private FatFS open(java.io.File img, boolean readOnly) throws IOException
	{
		// The access mode of the stream follows the readOnly flag passed to FatFS.
		RandomAccessIO io = new StdRandomAccessIO(img, readOnly ? File.AccessMode.Read : File.AccessMode.ReadWrite);
		_ios.add(io);
		return new FatFS(io, readOnly);
	}

	private static void write(File f, byte[] data) throws IOException
	{
		try(OutputStream out = f.getOutputStream())
		{
			out.write(data);
		}
	}

	private static byte[] read(File f) throws IOException
	{
		try(InputStream in = f.getInputStream())
		{
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			FilesHelper.copyStream(in, out);
			return out.toByteArray();
		}
	}

	private static List<String> names(Path dir) throws IOException
	{
		List<String> res = new ArrayList<>();
		for(Path p : FilesHelper.listPaths(dir.getDirectory()))
			res.add(p.getName());
		return res;
	}
}
