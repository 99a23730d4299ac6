/*
 * Tests copying a directory tree from the local file system into a fresh 4 MB FAT image, moving
 * parts of it back out and within the image, and deleting the source tree. StdFs paths wrap the
 * temporary folder and FatFS paths the image, so FilesHelper is exercised across two file system
 * implementations and within one.
 */
package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.fat.FatFS;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.fs.std.StdRandomAccessIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import fs.Directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FilesHelperTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copyTreeIntoContainerMoveBackAndDelete() throws IOException
	{
		java.io.File src = tmp.newFolder("src");
		new java.io.File(src, "sub/deeper").mkdirs();
		writeFile(new java.io.File(src, "a.txt"), "A");
		writeFile(new java.io.File(src, "sub/deeper/b.txt"), "B");
		// makePath joins the root, "src" and an empty part into the same path string that
		// java.io.File gives.
		Path srcPath = StdFs.makePath(tmp.getRoot().getPath(), "src", "");
		assertEquals(src.getPath(), srcPath.getPathString());

		java.io.File img = tmp.newFile("c.img");
		try(RandomAccessFile raf = new RandomAccessFile(img, "rw"))
		{
			raf.setLength(4 * 1024 * 1024);
		}
		RandomAccessIO io = new StdRandomAccessIO(img, File.AccessMode.ReadWrite);
		FatFS.format(io, 4 * 1024 * 1024);
		FatFS fs = new FatFS(io, false);
		// copyRecursive places the copy under the target with the source's own name, so it becomes
		// /src.
		Path copy = FilesHelper.copyRecursive(srcPath, fs.getRootPath().getDirectory());
		assertEquals("/src", copy.getPathString());
		assertEquals("B", read(fs.getPath("/src/sub/deeper/b.txt").getFile()));

		// Across file systems a move copies and then deletes (here wipes) the source.
		java.io.File back = tmp.newFolder("back");
		Directory backDir = StdFs.makePath(back.getPath()).getDirectory();
		FilesHelper.move(fs.getPath("/src/sub"), backDir, true);
		assertFalse(fs.getPath("/src/sub").exists());
		assertEquals("B", new String(Files.readAllBytes(new java.io.File(back, "sub/deeper/b.txt").toPath())));

		// Within one file system the entry itself moves.
		Path moved = FilesHelper.move(fs.getPath("/src/a.txt"), fs.getRootPath().getDirectory(), false);
		// The returned path is the entry's new place in the root of the image.
		assertEquals("/a.txt", moved.getPathString());
		fs.close(false);
		// The file system is closed before the stream under it.
		io.close();

		// Deleting the local source tree must leave the folder that the move filled untouched.
		FilesHelper.deleteRecursive(srcPath);
		assertFalse(src.exists());
		assertTrue(back.exists());
	}

	private static void writeFile(java.io.File f, String text) throws IOException
	{
		try(FileOutputStream out = new FileOutputStream(f))
		{
			out.write(text.getBytes());
		}
	}

	private static String read(File f) throws IOException
	{
		try(InputStream in = f.getInputStream())
		{
			return Util.readToString(in);
		}
	}
}
