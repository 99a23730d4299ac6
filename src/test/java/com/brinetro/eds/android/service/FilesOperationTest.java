/*
 * Tests the static file helpers of FilesOperation, MoveFilesOperation and DeleteFilesOperation on
 * real temporary files, wrapped as StdFs paths by p. Copy without overwrite keeps an existing
 * target and picks a numbered free name, while copy with overwrite replaces the target. Folders
 * copy with their contents, and copying a folder into its own subfolder throws IOException. Move
 * removes the source, and a wiped file keeps its length but no longer holds only its original
 * zeros.
 */
package com.brinetro.eds.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The rules of copy, move, delete and wipe.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesOperationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Path p(File f)
	{
		return StdFs.makePath(f.getPath());
	}

	@Test
	public void copyKeepsAnExistingFileAndTakesAFreeName() throws Exception
	{
		File dir = tmp.newFolder("d");
		Files.write(new File(dir, "a.txt").toPath(), "old".getBytes());
		File src = tmp.newFile("a.txt");
		Files.write(src.toPath(), "new".getBytes());
		Path copy = FilesOperation.copy(p(src), p(dir), false, null);
		// a.txt is taken, so the copy is named a (1).txt, with the counter placed before the
		// extension.
		assertEquals("a (1).txt", copy.getName());
		assertArrayEquals("old".getBytes(), Files.readAllBytes(new File(dir, "a.txt").toPath()));
		assertArrayEquals("new".getBytes(), Files.readAllBytes(new File(dir, "a (1).txt").toPath()));
		// With true as the third argument, the copy replaces a.txt itself.
		FilesOperation.copy(p(src), p(dir), true, null);
		assertArrayEquals("new".getBytes(), Files.readAllBytes(new File(dir, "a.txt").toPath()));
	}

	@Test
	public void copyTakesFolderContentsButNotIntoItself() throws Exception
	{
		File f = tmp.newFolder("f"), sub = new File(f, "s");
		assertTrue(sub.mkdir());
		Files.write(new File(sub, "x").toPath(), new byte[] {1, 2, 3});
		File dst = tmp.newFolder("dst");
		FilesOperation.copy(p(f), p(dst), false, null);
		// The folder itself lands inside dst, not only its contents, giving dst/f/s/x.
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dst, "f/s/x").toPath()));
		try
		{
			// Copying f into its own child s must throw IOException; fail() catches a copy that
			// returns normally.
			FilesOperation.copy(p(f), p(sub), false, null);
			fail();
		}
		catch(IOException expected)
		{
		}
	}

	@Test
	public void moveLeavesNoOriginalAndWipeOverwritesFirst() throws Exception
	{
		File src = tmp.newFile("m.bin"), dst = tmp.newFolder("dst");
		Files.write(src.toPath(), new byte[] {5, 5, 5});
		new MoveFilesOperation(false).processPath(p(src), p(dst), false, null);
		assertFalse(src.exists());
		assertArrayEquals(new byte[] {5, 5, 5}, Files.readAllBytes(new File(dst, "m.bin").toPath()));
		// moving into the folder it is in changes nothing
		new MoveFilesOperation(false).processPath(p(new File(dst, "m.bin")), p(dst), false, null);
		// Only m.bin is in dst afterwards, so moving it in place neither duplicated nor renamed
		// it.
		assertEquals(1, dst.list().length);

		File w = tmp.newFile("w.bin");
		byte[] zeros = new byte[4096];
		Files.write(w.toPath(), zeros);
		DeleteFilesOperation.wipe(p(w).getFile());
		byte[] wiped = Files.readAllBytes(w.toPath());
		assertEquals(zeros.length, wiped.length);
		// OR-ing the first four bytes gives nonzero only if at least one of them is no longer
		// zero.
		assertNotEquals(0, wiped[0] | wiped[1] | wiped[2] | wiped[3]);
		// dst still holds m.bin, so this delete removes a non-empty folder.
		DeleteFilesOperation.delete(p(dst), true, null);
		assertFalse(dst.exists());
	}
}
