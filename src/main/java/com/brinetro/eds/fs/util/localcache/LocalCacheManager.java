/*
 * Block state lives in memory in blocks and on disk through saveState and loadState.
 * resetLocalCopy or initFromLocalCopy set up a fresh block map; startDownload, startUpload and
 * startFullUpload go through startTransfer, which runs at most one worker thread and saves state
 * only after a transfer ends normally. wrapLocalIO lets opened containers fetch missing blocks on
 * demand, and isLocalModified rehashes present blocks to flag local edits. Size and time snapshots
 * of both files, taken after each sync, let the checks skip rehashing or report remote changes.
 */
package com.brinetro.eds.fs.util.localcache;

import android.util.SparseArray;

import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.locations.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import mount.Container;

/**
 * Keeps a local copy of a remote container file in step with it, block by block. Each block of
 * the local copy is either present or still to be fetched, and carries the hash it had at the
 * last sync, which tells which blocks were changed locally since. Transfers run on a background
 * thread, one at a time. The state is kept in a gzip-compressed JSON file beside the local copy.
 * All members are guarded by the blocks object.
 */
public class LocalCacheManager
{
	public static class SyncConflictException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public SyncConflictException(String message)
		{
			super(message);
		}
	}

	/**
	 * State of block i (bytes i*blockSize up to (i+1)*blockSize): present when its bytes are real
	 * data in the local copy, modified when a rehash differed from hash, hash the hex SHA-1 from
	 * the last fetch, upload or init (null when never taken).
	 */
	public static class BlockInfo
	{
		public boolean present;
		public boolean modified;
		public String hash;
	}

	/**
	 * Size and modification time of a container file.
	 */
	public static class FileSnapshot
	{
		public FileSnapshot(long size, long modified)
		{
			this.size = size;
			this.modified = modified;
		}

		public final long size, modified;

		@Override
		public boolean equals(Object o)
		{
			return o instanceof FileSnapshot && ((FileSnapshot) o).size == size && ((FileSnapshot) o).modified == modified;
		}

		@Override
		public int hashCode()
		{
			// Folds both fields into an int, so snapshots equal by equals get equal codes.
			return (int) (size * 31 + modified);
		}
	}

	/**
	 * The container file of a location.
	 */
	public static class FileInfo
	{
		public FileInfo(Path path)
		{
			this.path = path;
		}

		public final Path path;

		/**
		 * @return the current size and time, or null when the file does not exist
		 */
		public FileSnapshot snapshot()
		{
			try
			{
				// A missing or non-regular file gives null, which callers read as no file.
				if(!path.isFile())
					return null;
				File f = path.getFile();
				return new FileSnapshot(f.getSize(), f.getModifiedDate().getTime());
			}
			catch(IOException e)
			{
				ErrorHandler.logException(e);
				return null;
			}
		}
	}

	public LocalCacheManager(Location localContainer, Container remoteContainer)
	{
		this.localContainer = localContainer;
		this.remoteContainer = remoteContainer;
	}

	public final Location localContainer;
	public final Container remoteContainer;
	/**
	 * Block index to state; also the lock for every mutable member.
	 */
	public final SparseArray<BlockInfo> blocks = new SparseArray<>();
	/**
	 * Block indexes startUpload copies and sends; upload clears it when it ends.
	 */
	public final ArrayList<Integer> uploadQueue = new ArrayList<>();
	/**
	 * 64 KiB per block, so a 100000-byte file has 2 blocks, the second 34464 bytes long.
	 */
	public final int blockSize = 65536;
	/**
	 * Snapshots of both files as of the last sync or clean check.
	 */
	public FileSnapshot localSnapshot, remoteSnapshot;

	public FileInfo getLocalFileInfo()
	{
		return new FileInfo(localContainer.getRootPath());
	}

	public FileInfo getRemoteFileInfo()
	{
		return new FileInfo(remoteContainer.getRootPath());
	}

	public boolean isUploading()
	{
		return _uploading;
	}

	public boolean isDownloading()
	{
		return _downloading;
	}

	public boolean isBusy()
	{
		return _uploading || _downloading;
	}

	/**
	 * Goes through isLocalModified, so it may read the local copy and set modified flags.
	 */
	public boolean hasPendingChanges()
	{
		return isLocalModified();
	}

	/**
	 * An existing file with an empty block map counts as complete.
	 */
	public boolean isLocalCopyComplete()
	{
		synchronized(blocks)
		{
			if(!localContainer.getRootPath().isFile())
				return false;
			for(int i = 0; i < blocks.size(); i++)
				if(!blocks.valueAt(i).present)
					return false;
			return true;
		}
	}

	public boolean isRemoteModified()
	{
		// Taken before locking since it touches the remote file. A missing remote file counts as
		// unchanged, but an existing one with no saved remoteSnapshot counts as changed.
		FileSnapshot cur = getRemoteFileInfo().snapshot();
		synchronized(blocks)
		{
			return cur != null && !cur.equals(remoteSnapshot);
		}
	}

	/**
	 * Compares the present blocks of the local copy with their hashes from the last sync and
	 * marks the changed ones (blocks past the old end are new, so changed).
	 */
	public boolean isLocalModified()
	{
		synchronized(blocks)
		{
			FileSnapshot cur = getLocalFileInfo().snapshot();
			if(cur == null)
				return false;
			// Fast path: the local file is as it was at the last clean check, so only the flags
			// decide.
			if(localSnapshot != null && cur.equals(localSnapshot))
				return hasModifiedBlocks();
			try
			{
				RandomAccessIO io = localContainer.getRootPath().getFile().getRandomAccessIO(File.AccessMode.Read);
				try
				{
					int count = blockCount(cur.size);
					byte[] buf = new byte[blockSize];
					for(int i = 0; i < count; i++)
					{
						BlockInfo bi = blocks.get(i);
						// A block past the end of the map is new (the file grew); it has no old
						// hash, so it is marked present and modified without reading.
						if(bi == null)
						{
							bi = new BlockInfo();
							bi.present = true;
							bi.modified = true;
							blocks.put(i, bi);
							continue;
						}
						// Bytes of a block not fetched yet are placeholders and must not be
						// hashed.
						if(!bi.present)
							continue;
						io.seek((long) i * blockSize);
						// The last block may be short; hashing only the n bytes read matches how
						// its hash was made.
						int n = Util.readBytes(io, buf, blockSize);
						if(!hash(buf, n).equals(bi.hash))
							bi.modified = true;
					}
					// The file shrank: states of blocks past its new end are dropped.
					removeBlocksFrom(count);
				}
				finally
				{
					io.close();
				}
				// Size counts too: cut from 196608 to 131072 bytes, block 2 is dropped without any
				// modified flag, yet 131072 differs from the remote size.
				boolean res = hasModifiedBlocks() || remoteSnapshot == null || cur.size != remoteSnapshot.size;
				// Only a clean result is cached, so the next call with the same snapshot returns
				// at once.
				if(!res)
					localSnapshot = cur;
				return res;
			}
			catch(IOException e)
			{
				ErrorHandler.logException(e);
				// A read error reports the copy as changed.
				return true;
			}
		}
	}

	/**
	 * Takes the remote file as the truth: every block is to be fetched again.
	 */
	public void resetLocalCopy()
	{
		synchronized(blocks)
		{
			blocks.clear();
			uploadQueue.clear();
			remoteSnapshot = getRemoteFileInfo().snapshot();
			localSnapshot = null;
			long size = remoteSnapshot == null ? 0 : remoteSnapshot.size;
			// Each block gets a fresh BlockInfo (not present, not modified, no hash); with no
			// remote file size is 0 and there are none.
			for(int i = 0; i < blockCount(size); i++)
				blocks.put(i, new BlockInfo());
			try
			{
				RandomAccessIO io = localContainer.getRootPath().getFile().getRandomAccessIO(File.AccessMode.ReadWrite);
				try
				{
					// The local copy takes the remote size so block offsets line up; its bytes are
					// placeholders until fetched.
					io.setLength(size);
				}
				finally
				{
					io.close();
				}
			}
			catch(IOException e)
			{
				// Errors are only logged; the block map stays reset.
				ErrorHandler.logException(e);
			}
		}
	}

	/**
	 * Takes an existing local copy, with no saved state, as being in step with the remote file.
	 */
	public void initFromLocalCopy() throws IOException
	{
		synchronized(blocks)
		{
			blocks.clear();
			RandomAccessIO io = localContainer.getRootPath().getFile().getRandomAccessIO(File.AccessMode.Read);
			try
			{
				int count = blockCount(io.length());
				byte[] buf = new byte[blockSize];
				for(int i = 0; i < count; i++)
				{
					io.seek((long) i * blockSize);
					BlockInfo bi = new BlockInfo();
					bi.present = true;
					// Every block is hashed and marked present, none modified: the local bytes are
					// taken as matching the remote file.
					bi.hash = hash(buf, Util.readBytes(io, buf, blockSize));
					blocks.put(i, bi);
				}
			}
			finally
			{
				io.close();
			}
			// Both snapshots are taken so isRemoteModified stays false until the remote file
			// changes.
			localSnapshot = getLocalFileInfo().snapshot();
			remoteSnapshot = getRemoteFileInfo().snapshot();
		}
	}

	/**
	 * Fetches the missing blocks (all of them after resetLocalCopy) in the background.
	 */
	public void startDownload()
	{
		startTransfer(false, () -> {
			RandomAccessIO remote = remoteContainer.getRootPath().getFile().getRandomAccessIO(File.AccessMode.Read);
			try
			{
				RandomAccessIO local = localContainer.getRootPath().getFile().getRandomAccessIO(File.AccessMode.ReadWrite);
				try
				{
					long size = remote.length();
					// Remote length decides the block count: new entries for missing indexes,
					// dropped entries past the end; present entries are kept, so fetchBlock skips
					// them.
					synchronized(blocks)
					{
						for(int i = 0; i < blockCount(size); i++)
							if(blocks.get(i) == null)
								blocks.put(i, new BlockInfo());
						removeBlocksFrom(blockCount(size));
					}
					local.setLength(size);
					for(int i = 0; i < blockCount(size); i++)
					{
						// Cancelling throws InterruptedIOException here, between blocks; blocks
						// already fetched stay present.
						checkCancelled();
						fetchBlock(i, remote, local);
					}
					local.flush();
				}
				finally
				{
					local.close();
				}
			}
			finally
			{
				remote.close();
			}
			synchronized(blocks)
			{
				// Runs only after every block was fetched.
				localSnapshot = getLocalFileInfo().snapshot();
				remoteSnapshot = getRemoteFileInfo().snapshot();
			}
		});
	}

	/**
	 * Writes the queued blocks of the local copy into the remote file in the background.
	 * @param sizeDiff the number of bytes to send
	 */
	public void startUpload(long sizeDiff)
	{
		final ArrayList<Integer> queue;
		synchronized(blocks)
		{
			// A copy, so the worker thread works on a fixed list.
			queue = new ArrayList<>(uploadQueue);
		}
		startTransfer(true, () -> upload(queue, false));
	}

	/**
	 * Writes the whole local copy over the remote file in the background.
	 */
	public void startFullUpload()
	{
		// A null queue is fine here: with full set the queue is never read.
		startTransfer(true, () -> upload(null, true));
	}

	/**
	 * Stops the running transfer, if any, at its next block.
	 */
	public void cancelTransfer()
	{
		// Volatile flag read by checkCancelled before each block.
		_cancelled = true;
	}

	/**
	 * Waits for the running transfer, if any, to end.
	 */
	public void waitForTransfer() throws InterruptedException
	{
		// The volatile field is read once; join returns at once for an ended thread.
		Thread t = _transfer;
		if(t != null)
			t.join();
	}

	/**
	 * Access to the local copy that first fetches from the remote file the blocks it touches that
	 * are not present yet.
	 */
	public RandomAccessIO wrapLocalIO(final RandomAccessIO local)
	{
		// Reads and writes go through fetchRange first, which restores the position, so callers
		// see plain local access.
		return new RandomAccessIO()
		{
			@Override
			public void seek(long position) throws IOException
			{
				local.seek(position);
			}

			@Override
			public long getFilePointer() throws IOException
			{
				return local.getFilePointer();
			}

			@Override
			public long length() throws IOException
			{
				return local.length();
			}

			@Override
			public void setLength(long newLength) throws IOException
			{
				// Fetches the block that will hold the new end, so the bytes kept in it are real
				// data.
				fetchRange(local, newLength, 1);
				local.setLength(newLength);
			}

			@Override
			public int read(byte[] buf, int offset, int count) throws IOException
			{
				// Blocks past the map's end have no entry and are skipped, so reads beyond the
				// remote size fetch nothing.
				fetchRange(local, local.getFilePointer(), count);
				return local.read(buf, offset, count);
			}

			@Override
			public void write(byte[] buf, int offset, int count) throws IOException
			{
				// Fetching before writing matters: a later fetch would overwrite the new bytes,
				// and the rest of a partly written block must be real data.
				fetchRange(local, local.getFilePointer(), count);
				local.write(buf, offset, count);
			}

			@Override
			public void flush() throws IOException
			{
				local.flush();
			}

			@Override
			public void close() throws IOException
			{
				local.close();
			}
		};
	}

	public Path getStateFilePath() throws IOException
	{
		Path local = localContainer.getRootPath();
		// For a local copy "/data/a.hc" the state file is "/data/.a.hc.sync_state".
		return local.getParentPath().combine("." + local.getName() + ".sync_state");
	}

	public void saveState() throws IOException
	{
		String state;
		try
		{
			state = toJSON().toString();
		}
		catch(JSONException e)
		{
			throw new IOException(e);
		}
		// Closing the gzip stream writes its trailer; loadState takes the text already
		// decompressed.
		OutputStream out = new GZIPOutputStream(getStateFilePath().getFile().getOutputStream());
		try
		{
			out.write(state.getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			out.close();
		}
	}

	public void loadState(String state) throws JSONException
	{
		JSONObject o = new JSONObject(state);
		synchronized(blocks)
		{
			blocks.clear();
			localSnapshot = snapshotFromJSON(o.optJSONObject("local"));
			remoteSnapshot = snapshotFromJSON(o.optJSONObject("remote"));
			// Block i of the array becomes block i.
			JSONArray arr = o.getJSONArray("blocks");
			for(int i = 0; i < arr.length(); i++)
			{
				JSONArray b = arr.getJSONArray(i);
				BlockInfo bi = new BlockInfo();
				bi.hash = b.isNull(0) ? null : b.getString(0);
				bi.present = b.getBoolean(1);
				bi.modified = b.getBoolean(2);
				blocks.put(i, bi);
			}
		}
	}

	private interface Transfer
	{
		void run() throws Exception;
	}

	/**
	 * Volatile so status getters and checkCancelled see changes from other threads without the
	 * lock.
	 */
	private volatile boolean _uploading, _downloading, _cancelled;
	private volatile Thread _transfer;

	private void startTransfer(final boolean upload, final Transfer transfer)
	{
		synchronized(blocks)
		{
			// A second transfer while one runs is dropped silently; flags are set under the lock
			// before the thread starts, so isBusy is true at once.
			if(_uploading || _downloading)
				return;
			_cancelled = false;
			if(upload)
				_uploading = true;
			else
				_downloading = true;
		}
		_transfer = new Thread(() -> {
			try
			{
				// State is saved only when the transfer returns normally; after a cancel or error
				// the saved state stays as it was.
				transfer.run();
				saveState();
			}
			catch(Throwable e)
			{
				ErrorHandler.logException(e);
			}
			finally
			{
				synchronized(blocks)
				{
					_uploading = false;
					_downloading = false;
				}
			}
		}, "EDS container sync");
		_transfer.start();
	}

	private void upload(ArrayList<Integer> queue, boolean full) throws IOException
	{
		RandomAccessIO local = localContainer.getRootPath().getFile().getRandomAccessIO(File.AccessMode.Read);
		try
		{
			// A full upload truncates the remote file; a partial one leaves blocks not queued as
			// they are.
			RandomAccessIO remote = remoteContainer.getRootPath().getFile().getRandomAccessIO(full ? File.AccessMode.ReadWriteTruncate : File.AccessMode.ReadWrite);
			try
			{
				long size = local.length();
				int count = blockCount(size);
				byte[] buf = new byte[blockSize];
				for(int i = 0; i < count; i++)
				{
					if(!full && !queue.contains(i))
						continue;
					checkCancelled();
					local.seek((long) i * blockSize);
					int n = Util.readBytes(local, buf, blockSize);
					remote.seek((long) i * blockSize);
					// n is below blockSize only for the last block.
					remote.write(buf, 0, n);
					synchronized(blocks)
					{
						BlockInfo bi = blocks.get(i);
						if(bi == null)
						{
							bi = new BlockInfo();
							blocks.put(i, bi);
						}
						// The sent block is now in step with the remote file.
						bi.present = true;
						bi.modified = false;
						bi.hash = hash(buf, n);
					}
				}
				// Cuts or extends the remote file to the local size.
				remote.setLength(size);
				remote.flush();
			}
			finally
			{
				remote.close();
			}
		}
		finally
		{
			local.close();
		}
		synchronized(blocks)
		{
			uploadQueue.clear();
			localSnapshot = getLocalFileInfo().snapshot();
			remoteSnapshot = getRemoteFileInfo().snapshot();
		}
	}

	private void checkCancelled() throws IOException
	{
		if(_cancelled)
			throw new java.io.InterruptedIOException("The transfer was cancelled");
	}

	private void fetchRange(RandomAccessIO local, long pos, long count) throws IOException
	{
		// Example: pos 70000, count 100000 gives blocks 1 to (170000-1)/65536 = 2; a count of 0 is
		// taken as 1.
		int first = (int) (pos / blockSize), last = (int) ((pos + Math.max(count, 1) - 1) / blockSize);
		RandomAccessIO remote = null;
		long savedPos = local.getFilePointer();
		try
		{
			for(int i = first; i <= last; i++)
			{
				BlockInfo bi;
				synchronized(blocks)
				{
					bi = blocks.get(i);
				}
				if(bi == null || bi.present)
					continue;
				// The remote file is opened only once a missing block is found.
				if(remote == null)
					remote = remoteContainer.getRootPath().getFile().getRandomAccessIO(File.AccessMode.Read);
				fetchBlock(i, remote, local);
			}
		}
		finally
		{
			if(remote != null)
				remote.close();
			// fetchBlock seeks the local io, so the caller's position is put back.
			local.seek(savedPos);
		}
	}

	private void fetchBlock(int i, RandomAccessIO remote, RandomAccessIO local) throws IOException
	{
		// Check, copy and flags sit under one lock, so a block is never fetched twice and present
		// is set only after its bytes are written.
		synchronized(blocks)
		{
			BlockInfo bi = blocks.get(i);
			if(bi == null || bi.present)
				return;
			byte[] buf = new byte[blockSize];
			remote.seek((long) i * blockSize);
			int n = Util.readBytes(remote, buf, blockSize);
			local.seek((long) i * blockSize);
			local.write(buf, 0, n);
			bi.hash = hash(buf, n);
			bi.present = true;
			bi.modified = false;
		}
	}

	/**
	 * Callers hold the blocks lock.
	 */
	private boolean hasModifiedBlocks()
	{
		for(int i = 0; i < blocks.size(); i++)
			if(blocks.valueAt(i).modified)
				return true;
		return false;
	}

	private void removeBlocksFrom(int count)
	{
		// Walking backwards keeps removeAt from shifting entries not visited yet.
		for(int i = blocks.size() - 1; i >= 0; i--)
			if(blocks.keyAt(i) >= count)
				blocks.removeAt(i);
	}

	private int blockCount(long size)
	{
		// Rounds up: 65536 gives 1, 65537 gives 2, 0 gives 0.
		return (int) ((size + blockSize - 1) / blockSize);
	}

	private JSONObject toJSON() throws JSONException
	{
		JSONObject o = new JSONObject();
		synchronized(blocks)
		{
			o.put("block_size", blockSize);
			if(localSnapshot != null)
				o.put("local", snapshotToJSON(localSnapshot));
			if(remoteSnapshot != null)
				o.put("remote", snapshotToJSON(remoteSnapshot));
			JSONArray arr = new JSONArray();
			// valueAt runs in key order; loadState renumbers by position, so keys must run 0 to
			// n-1 without gaps to survive a round trip.
			for(int i = 0; i < blocks.size(); i++)
			{
				BlockInfo bi = blocks.valueAt(i);
				JSONArray b = new JSONArray();
				b.put(bi.hash == null ? JSONObject.NULL : bi.hash);
				b.put(bi.present);
				b.put(bi.modified);
				arr.put(b);
			}
			o.put("blocks", arr);
		}
		return o;
	}

	private static JSONObject snapshotToJSON(FileSnapshot s) throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("size", s.size);
		o.put("modified", s.modified);
		return o;
	}

	private static FileSnapshot snapshotFromJSON(JSONObject o) throws JSONException
	{
		return o == null ? null : new FileSnapshot(o.getLong("size"), o.getLong("modified"));
	}

	/**
	 * Lowercase hex SHA-1 of the first count bytes, 40 characters; a missing algorithm becomes an
	 * unchecked exception.
	 */
	private static String hash(byte[] buf, int count)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(buf, 0, count);
			StringBuilder sb = new StringBuilder();
			for(byte b : md.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
	}
}
