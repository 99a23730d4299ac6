/*
 * Tests the block cache between a local and a remote container file: a full download, an upload of
 * only the changed blocks, and the saved state read back by a new manager. Each container is a
 * dynamic proxy that answers only getRootPath, so any other call throws and exposes what
 * LocalCacheManager needs from a container. The test reaches into blocks and uploadQueue directly
 * and holds the blocks lock while it queues and starts the upload.
 */
package com.brinetro.eds.fs.util.localcache;

import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.fs.util.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import mount.Container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalCacheManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadThenUploadChangedBlocks() throws Exception
	{
		java.io.File lf = new java.io.File(tmp.getRoot(), "local.eds"), rf = new java.io.File(tmp.getRoot(), "remote.eds");
		byte[] data = new byte[200000];
		new Random(2).nextBytes(data);
		Files.write(rf.toPath(), data);
		Container local = container(StdFs.makePath(lf.getPath())), remote = container(StdFs.makePath(rf.getPath()));
		LocalCacheManager cm = new LocalCacheManager(local, remote);

		// The local copy starts reset, so it is not complete until the download ends;
		// waitForTransfer blocks until the background transfer finishes.
		cm.resetLocalCopy();
		assertFalse(cm.isLocalCopyComplete());
		cm.startDownload();
		cm.waitForTransfer();
		assertTrue(cm.isLocalCopyComplete());
		assertArrayEquals(data, Files.readAllBytes(lf.toPath()));

		// A local change marks its blocks; only they are sent, as SyncableContainerBasedLocation does.
		try(RandomAccessFile raf = new RandomAccessFile(lf, "rw"))
		{
			raf.seek(70000);
			raf.write(new byte[]{1, 2, 3});
			// The byte change is paired with a modification time 5 seconds later before
			// isLocalModified is asserted.
			lf.setLastModified(lf.lastModified() + 5000);
		}
		assertTrue(cm.isLocalModified());
		synchronized(cm.blocks)
		{
			for(int i = 0; i < cm.blocks.size(); i++)
				if(cm.blocks.valueAt(i).modified)
					cm.uploadQueue.add(i);
			// The write at offset 70000 must mark block 1 alone, which places it in the second
			// block for the manager's block size.
			assertEquals(Arrays.asList(1), cm.uploadQueue);
			cm.startUpload(cm.blockSize);
		}
		cm.waitForTransfer();
		assertArrayEquals(Files.readAllBytes(lf.toPath()), Files.readAllBytes(rf.toPath()));
		assertFalse(cm.isLocalModified());
		assertFalse(cm.isRemoteModified());

		LocalCacheManager reloaded = new LocalCacheManager(local, remote);
		// The state file is gzip-compressed text, which loadState takes as a string.
		try(InputStream in = new GZIPInputStream(cm.getStateFilePath().getFile().getInputStream()))
		{
			reloaded.loadState(Util.readToString(in));
		}
		assertFalse(reloaded.isLocalModified());
		// Moving the remote file's time forward makes the reloaded manager see a remote change.
		rf.setLastModified(rf.lastModified() + 5000);
		assertTrue(reloaded.isRemoteModified());
	}

	private static Container container(Path path)
	{
		// Any method other than getRootPath throws with its own name, so an unexpected call fails
		// the test by name.
		return (Container) Proxy.newProxyInstance(Container.class.getClassLoader(), new Class<?>[]{Container.class}, (proxy, method, args) -> {
			if(method.getName().equals("getRootPath"))
				return path;
			throw new UnsupportedOperationException(method.getName());
		});
	}
}
