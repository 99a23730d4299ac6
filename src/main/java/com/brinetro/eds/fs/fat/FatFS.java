/*
 * Reads and writes a FAT volume held in a RandomAccessIO: format lays out an empty volume, and the
 * constructor parses the boot sector, decides FAT12/16/32 from the cluster count and loads the
 * allocation table into _fat. FatPath, FatFile and FatDirectory call the package methods with path
 * strings, which are resolved from _root by walking directory listings on every call. Open files
 * share one FileNode per entry in _openNodes; FatFileIO reads and writes through readFile,
 * writeFile and truncate, which keep the node's cluster chain and entry in memory. Table changes
 * only mark sectors in _dirtyFatSectors until flushFat writes them to every table copy on flush,
 * flushNode or close.
 */
package com.brinetro.eds.fs.fat;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.errors.FileSystemClosedException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * A FAT12/FAT16/FAT32 file system on a RandomAccessIO, with long file names. The type follows
 * the cluster count, as the FAT specification says. The allocation table is kept in memory and
 * written back on flush and close. The RandomAccessIO stays its opener's to close.
 */
public class FatFS implements FileSystem, DiskGeometry
{
	/**
	 * Writes an empty FAT file system of the given size (bytes) at the start of io. Volumes up to
	 * 512 MiB get FAT16 (FAT12 below about 4 MiB), larger ones FAT32.
	 */
	public static void format(RandomAccessIO io, long size) throws IOException
	{
		// Formatting always uses 512-byte sectors; the sector count must fit the 32-bit total
		// sector field.
		final int bps = SECTOR_SIZE;
		long totalSectors = size / bps;
		if(totalSectors > 0xFFFFFFFFL)
			throw new IOException("The volume is too large for a FAT file system");
		int type, spc, reserved, rootEntries;
		if(totalSectors > FAT32_MIN_SECTORS)
		{
			type = 32;
			reserved = 32;
			rootEntries = 0;
			// Larger volumes get larger clusters, e.g. up to 16777216 sectors (8 GiB) uses 8
			// sectors per cluster, up to 32 GiB 16, up to 64 GiB 32.
			spc = totalSectors <= 16777216L ? 8 : totalSectors <= 33554432L ? 16 : totalSectors <= 67108864L ? 32 : 64;
		}
		else if(totalSectors > 8400)
		{
			type = 16;
			reserved = 1;
			rootEntries = 512;
			spc = totalSectors <= 32680 ? 2 : totalSectors <= 262144 ? 4 : totalSectors <= 524288 ? 8 : 16;
		}
		else
		{
			type = 12;
			reserved = 1;
			rootEntries = totalSectors < 2048 ? 64 : 512;
			spc = 1;
			// Doubles the cluster size until the cluster count stays under the FAT12 limit of
			// 4085, e.g. 8000 sectors: 7999 > 4084 so spc becomes 2, giving 3999.
			while((totalSectors - reserved) / spc > 4084)
				spc *= 2;
		}
		int rootDirSectors = (rootEntries * 32 + bps - 1) / bps;
		long fatSectors = 1, clusters;
		// The table size depends on the cluster count and the cluster count on the table size, so
		// this iterates until the needed table sectors fit. E.g. 20480 sectors as FAT16 with spc
		// 2: 1 sector gives 10222 clusters needing 40 sectors; 40 gives 10183 clusters needing 40,
		// so it stops.
		while(true)
		{
			clusters = (totalSectors - reserved - 2 * fatSectors - rootDirSectors) / spc;
			long fatBytes = type == 12 ? ((clusters + 2) * 3 + 1) / 2 : (clusters + 2) * (type / 8);
			long need = (fatBytes + bps - 1) / bps;
			if(need <= fatSectors)
				break;
			fatSectors = need;
		}
		if(clusters < 16)
			throw new IOException("The volume is too small for a FAT file system");

		int volumeId = (int) System.currentTimeMillis();
		byte[] bs = new byte[bps];
		bs[0] = (byte) 0xEB;
		bs[1] = (byte) (type == 32 ? 0x58 : 0x3C);
		bs[2] = (byte) 0x90;
		System.arraycopy("MSWIN4.1".getBytes(StandardCharsets.US_ASCII), 0, bs, 3, 8);
		DirEntry.put16(bs, 11, bps);
		bs[13] = (byte) spc;
		DirEntry.put16(bs, 14, reserved);
		bs[16] = 2;
		DirEntry.put16(bs, 17, rootEntries);
		// The 16-bit total sector field is used only when the count fits and the volume is not
		// FAT32; otherwise the 32-bit field at 32 holds it.
		boolean smallCount = type != 32 && totalSectors < 0x10000;
		DirEntry.put16(bs, 19, smallCount ? (int) totalSectors : 0);
		bs[21] = (byte) 0xF8;
		DirEntry.put16(bs, 22, type == 32 ? 0 : (int) fatSectors);
		DirEntry.put16(bs, 24, 63);
		DirEntry.put16(bs, 26, 255);
		DirEntry.put32(bs, 32, smallCount ? 0 : totalSectors);
		int ext = 36;
		if(type == 32)
		{
			DirEntry.put32(bs, 36, fatSectors);
			// FAT32 fields: root directory at cluster 2, FSInfo in sector 1 and the boot sector
			// copy in sector 6, matching the writes below.
			DirEntry.put32(bs, 44, 2);
			DirEntry.put16(bs, 48, 1);
			DirEntry.put16(bs, 50, 6);
			ext = 64;
		}
		bs[ext] = (byte) 0x80;
		bs[ext + 2] = 0x29;
		DirEntry.put32(bs, ext + 3, volumeId & 0xFFFFFFFFL);
		System.arraycopy("NO NAME    ".getBytes(StandardCharsets.US_ASCII), 0, bs, ext + 7, 11);
		System.arraycopy(("FAT" + type + "   ").getBytes(StandardCharsets.US_ASCII), 0, bs, ext + 18, 8);
		bs[510] = 0x55;
		bs[511] = (byte) 0xAA;

		long dataStart = reserved + 2 * fatSectors + rootDirSectors;
		// Zeroes the reserved area, both tables and the fixed root area; for FAT32 one extra
		// cluster is zeroed so that cluster 2, the root directory, reads as empty.
		writeZeros(io, 0, (dataStart + (type == 32 ? spc : 0)) * bps);
		writeAt(io, 0, bs);
		byte[] fat = new byte[bps];
		// Table entries 0 and 1 are reserved and hold the media byte and end markers; for FAT32
		// entry 2 is also marked end of chain because the root directory occupies it.
		if(type == 12)
		{
			fat[0] = (byte) 0xF8;
			fat[1] = (byte) 0xFF;
			fat[2] = (byte) 0xFF;
		}
		else if(type == 16)
		{
			DirEntry.put16(fat, 0, 0xFFF8);
			DirEntry.put16(fat, 2, 0xFFFF);
		}
		else
		{
			DirEntry.put32(fat, 0, 0x0FFFFFF8L);
			DirEntry.put32(fat, 4, 0x0FFFFFFFL);
			DirEntry.put32(fat, 8, 0x0FFFFFFFL);
		}
		writeAt(io, (long) reserved * bps, fat);
		writeAt(io, (reserved + fatSectors) * bps, fat);
		if(type == 32)
		{
			// Cluster 2 is already taken by the root directory, so the free count is clusters - 1
			// and the next free hint is 3.
			byte[] info = makeFsInfo(clusters - 1, 3);
			writeAt(io, bps, info);
			writeAt(io, 6L * bps, bs);
			writeAt(io, 7L * bps, info);
		}
		io.flush();
	}

	public FatFS(RandomAccessIO io, boolean readOnly) throws IOException
	{
		_io = io;
		_readOnly = readOnly;
		byte[] bs = new byte[SECTOR_SIZE];
		readAt(io, 0, bs, 0, bs.length);
		_bps = DirEntry.u16(bs, 11);
		_spc = bs[13] & 0xFF;
		int reserved = DirEntry.u16(bs, 14);
		_numFats = bs[16] & 0xFF;
		int rootEntries = DirEntry.u16(bs, 17);
		long totalSectors = DirEntry.u16(bs, 19);
		if(totalSectors == 0)
			totalSectors = DirEntry.u32(bs, 32);
		long fatSectors = DirEntry.u16(bs, 22);
		if(fatSectors == 0)
			fatSectors = DirEntry.u32(bs, 36);
		// Rejects anything without the boot signature or with a sector size, cluster size, table
		// count or table size that can't belong to a FAT volume, before any of these values are
		// used in offsets.
		if((bs[510] & 0xFF) != 0x55 || (bs[511] & 0xFF) != 0xAA
				|| (_bps != 512 && _bps != 1024 && _bps != 2048 && _bps != 4096)
				|| _spc == 0 || Integer.bitCount(_spc) != 1 || _numFats == 0 || reserved == 0 || fatSectors == 0)
			throw new IOException("Not a FAT file system");
		_clusterSize = _bps * _spc;
		int rootDirSectors = (rootEntries * 32 + _bps - 1) / _bps;
		_fatOffset = (long) reserved * _bps;
		_fatSizeBytes = fatSectors * _bps;
		_rootDirOffset = _fatOffset + _numFats * _fatSizeBytes;
		_rootDirSize = rootDirSectors * _bps;
		_dataOffset = _rootDirOffset + _rootDirSize;
		long dataSectors = totalSectors - (_dataOffset / _bps);
		if(dataSectors <= 0)
			throw new IOException("Not a FAT file system");
		// The type is chosen by cluster count alone, as the FAT specification requires: under 4085
		// is FAT12, under 65525 FAT16, else FAT32. The count is capped at 0x0FFFFFF5.
		_clusterCount = (int) Math.min(dataSectors / _spc, 0x0FFFFFF5L);
		_fatType = _clusterCount < 4085 ? 12 : _clusterCount < 65525 ? 16 : 32;
		if(_fatType == 32)
		{
			_rootCluster = (int) DirEntry.u32(bs, 44);
			_fsInfoSector = DirEntry.u16(bs, 48);
		}
		_eoc = _fatType == 12 ? 0xFFF : _fatType == 16 ? 0xFFFF : 0x0FFFFFFF;
		long entriesBytes = _fatType == 12 ? ((long) (_clusterCount + 2) * 3 + 1) / 2 : (long) (_clusterCount + 2) * (_fatType / 8);
		// Only the table bytes that the cluster entries need are loaded, rounded up to whole
		// sectors and capped by one table copy's size; too small a table is rejected.
		long fatBytes = Math.min(_fatSizeBytes, (entriesBytes + _bps - 1) / _bps * _bps);
		if(fatBytes < entriesBytes || fatBytes > Integer.MAX_VALUE)
			throw new IOException("Not a FAT file system");
		_fat = new byte[(int) fatBytes];
		readAt(io, _fatOffset, _fat, 0, _fat.length);
		// Entries 0 and 1 are reserved, so free clusters are counted from entry 2 to _clusterCount
		// + 1.
		for(int i = 2; i < _clusterCount + 2; i++)
			if(getFatEntry(i) == 0)
				_freeCount++;
		_nextFree = 2;
		// Cluster 0 stands for the fixed root area on FAT12/16; readDirData and slotOffset treat
		// directory cluster 0 that way.
		_root = DirEntry.makeRoot(_fatType == 32 ? _rootCluster : 0);
	}

	@Override
	public Path getRootPath() throws IOException
	{
		return new FatPath(this, "/");
	}

	@Override
	public Path getPath(String pathString) throws IOException
	{
		return new FatPath(this, pathString);
	}

	@Override
	public synchronized void close(boolean force) throws IOException
	{
		if(_closed)
			return;
		// Without force, open files block closing; with force their changed entries are still
		// written before the table.
		if(!force && !_openNodes.isEmpty())
			throw new IOException("The file system has open files");
		try
		{
			if(!_readOnly)
			{
				for(FileNode node : _openNodes)
					if(node.entryChanged)
						writeEntry(node.entry);
				flushFat();
				_io.flush();
			}
		}
		finally
		{
			// The finally marks the file system closed even when a write fails, so later calls get
			// FileSystemClosedException instead of retrying.
			_openNodes.clear();
			_closed = true;
		}
	}

	@Override
	public synchronized boolean isClosed()
	{
		return _closed;
	}

	@Override
	public synchronized int[] getClusterTable()
	{
		// The array includes the two reserved entries, so index i is cluster i and data clusters
		// start at 2.
		int[] res = new int[_clusterCount + 2];
		for(int i = 0; i < res.length; i++)
			res[i] = getFatEntry(i);
		return res;
	}

	@Override
	public int getBytesPerSector()
	{
		return _bps;
	}

	@Override
	public int getSectorsPerCluster()
	{
		return _spc;
	}

	public boolean isReadOnly()
	{
		return _readOnly;
	}

	public synchronized long getTotalSpace()
	{
		return (long) _clusterCount * _clusterSize;
	}

	public synchronized long getFreeSpace()
	{
		return (long) _freeCount * _clusterSize;
	}

	/**
	 * Writes the changed allocation table sectors and the entries of open files.
	 */
	public synchronized void flush() throws IOException
	{
		checkOpen();
		if(_readOnly)
			return;
		for(FileNode node : _openNodes)
			if(node.entryChanged)
			{
				writeEntry(node.entry);
				node.entryChanged = false;
			}
		flushFat();
		_io.flush();
	}

	// ---- operations on paths (used by FatPath, FatFile, FatDirectory) ----

	synchronized DirEntry findEntry(String path) throws IOException
	{
		checkOpen();
		DirEntry cur = _root;
		// splitPath has already resolved "." and ".." and dropped trailing dots and spaces, so
		// each name is matched in turn by find, and a file in the middle of the path yields null.
		for(String name : splitPath(path))
		{
			if(!cur.isDirectory())
				return null;
			cur = find(cur, name);
			if(cur == null)
				return null;
		}
		// When an open node's entry isAt the found entry, that node's entry object is returned, so
		// callers see the size and dates writes have changed in memory but not yet flushed.
		for(FileNode node : _openNodes)
			if(node.entry.isAt(cur))
				return node.entry;
		return cur;
	}

	synchronized List<String> listNames(String path) throws IOException
	{
		DirEntry dir = getDirEntry(path);
		ArrayList<String> res = new ArrayList<>();
		for(DirEntry e : listEntries(dir.getFirstCluster()))
			res.add(e.getName());
		return res;
	}

	synchronized DirEntry createFile(String parentPath, String name) throws IOException
	{
		checkWritable();
		DirEntry parent = getDirEntry(parentPath);
		name = checkName(name);
		// find also matches short names, so a name equal to an existing 8.3 alias counts as taken.
		if(find(parent, name) != null)
			throw new IOException("A file named " + name + " already exists");
		DirEntry e = new DirEntry();
		e.raw[11] = DirEntry.ATTR_ARCHIVE;
		Date now = new Date();
		e.setCreatedDate(now);
		e.setModifiedDate(now);
		placeEntry(parent, name, e);
		return e;
	}

	synchronized DirEntry createDirectory(String parentPath, String name) throws IOException
	{
		checkWritable();
		DirEntry parent = getDirEntry(parentPath);
		name = checkName(name);
		if(find(parent, name) != null)
			throw new IOException("A file named " + name + " already exists");
		// The new directory gets one cluster, zeroed so that the first byte of every slot is 0 and
		// listEntries sees an empty directory.
		int cluster = allocateCluster(0);
		try
		{
			zeroCluster(cluster);
			DirEntry e = new DirEntry();
			e.raw[11] = DirEntry.ATTR_DIRECTORY;
			Date now = new Date();
			e.setCreatedDate(now);
			e.setModifiedDate(now);
			e.setFirstCluster(cluster);
			placeEntry(parent, name, e);
			// The "." entry copies the new entry, including its first cluster; byte 12 (case
			// flags) is cleared. The ".." entry gets cluster 0 when the parent is the root, else
			// the parent's first cluster.
			byte[] dot = e.raw.clone();
			System.arraycopy(".          ".getBytes(StandardCharsets.US_ASCII), 0, dot, 0, 11);
			dot[12] = 0;
			byte[] dotdot = dot.clone();
			dotdot[1] = '.';
			DirEntry.put16(dotdot, 20, 0);
			DirEntry.put16(dotdot, 26, 0);
			if(!parent.isRoot)
			{
				DirEntry.put16(dotdot, 20, parent.getFirstCluster() >>> 16);
				DirEntry.put16(dotdot, 26, parent.getFirstCluster() & 0xFFFF);
			}
			writeAt(_io, clusterOffset(cluster), dot);
			writeAt(_io, clusterOffset(cluster) + 32, dotdot);
			return e;
		}
		catch(IOException ex)
		{
			// On failure the cluster is freed only when the entry was not yet placed in the
			// parent, so a listed directory never points at a freed cluster.
			if(getFatEntry(cluster) != 0 && find(parent, name) == null)
				freeChain(cluster);
			throw ex;
		}
	}

	synchronized void delete(String path) throws IOException
	{
		checkWritable();
		DirEntry e = findEntry(path);
		if(e == null)
			throw new FileNotFoundException(path);
		if(e.isRoot)
			throw new IOException("The root directory can't be deleted");
		if(findNode(e) != null)
			throw new IOException("The file is open: " + path);
		// A directory counts as empty when listEntries finds nothing; "." and ".." are skipped
		// there, so they don't count.
		if(e.isDirectory() && !listEntries(e.getFirstCluster()).isEmpty())
			throw new IOException("The directory is not empty: " + path);
		// The slots are marked deleted before the chain is freed, so no listed entry points at
		// free clusters.
		removeSlots(e);
		if(e.getFirstCluster() != 0)
			freeChain(e.getFirstCluster());
	}

	/**
	 * @return the new path string
	 */
	synchronized String rename(String path, String newName) throws IOException
	{
		checkWritable();
		DirEntry e = getExisting(path);
		String parentPath = parentOf(path);
		DirEntry parent = getDirEntry(parentPath);
		newName = checkName(newName);
		DirEntry other = find(parent, newName);
		// A match that isAt the same entry is allowed, so a name can be changed in case only.
		if(other != null && !other.isAt(e))
			throw new IOException("A file named " + newName + " already exists");
		relocate(e, parent, newName);
		return joinPath(parentPath, newName);
	}

	/**
	 * Moves the entry at path into the directory at dirPath, keeping its name.
	 * @return the new path string
	 */
	synchronized String move(String path, String dirPath) throws IOException
	{
		checkWritable();
		DirEntry e = getExisting(path);
		DirEntry dest = getDirEntry(dirPath);
		// Paths are compared in lower case since FAT names match without case. Moving /a into /a/b
		// is refused because "/a/b" starts with "/a/", while "/ab" does not.
		String np = normalize(dirPath).toLowerCase(Locale.ROOT), op = normalize(path).toLowerCase(Locale.ROOT);
		if(e.isDirectory() && (np.equals(op) || np.startsWith(op + "/")))
			throw new IOException("A directory can't be moved into itself");
		String name = e.getName();
		DirEntry other = find(dest, name);
		if(other != null)
		{
			// Moving an entry into the directory it is already in leaves it untouched.
			if(other.isAt(e))
				return joinPath(dirPath, name);
			throw new IOException("A file named " + name + " already exists");
		}
		relocate(e, dest, name);
		// The moved directory's ".." slot (slot 1 of its first cluster) is pointed at the new
		// parent, using 0 when that parent is the root.
		if(e.isDirectory())
		{
			long off = clusterOffset(e.getFirstCluster()) + 32;
			byte[] dotdot = new byte[32];
			readAt(_io, off, dotdot, 0, 32);
			if(dotdot[0] == '.' && dotdot[1] == '.')
			{
				int c = dest.isRoot ? 0 : dest.getFirstCluster();
				DirEntry.put16(dotdot, 20, c >>> 16);
				DirEntry.put16(dotdot, 26, c & 0xFFFF);
				writeAt(_io, off, dotdot);
			}
		}
		return joinPath(dirPath, name);
	}

	synchronized void setModifiedDate(String path, Date date) throws IOException
	{
		checkWritable();
		DirEntry e = getExisting(path);
		if(e.isRoot)
			return;
		e.setModifiedDate(date);
		writeEntry(e);
	}

	synchronized FatFileIO open(String path, File.AccessMode mode) throws IOException
	{
		boolean write = mode != File.AccessMode.Read;
		if(write)
			checkWritable();
		DirEntry e = findEntry(path);
		if(e == null)
		{
			if(!write)
				throw new FileNotFoundException(path);
			// A write mode on a missing path creates the file first; a read mode requires it to
			// exist.
			e = createFile(parentOf(path), nameOf(path));
		}
		else if(e.isDirectory())
			throw new IOException("Not a file: " + path);
		// All FatFileIO objects on one file share one FileNode, counted by refs, so they see the
		// same size and chain.
		FileNode node = findNode(e);
		if(node == null)
		{
			node = new FileNode(e);
			_openNodes.add(node);
		}
		node.refs++;
		FatFileIO io = new FatFileIO(this, node, write);
		if(mode == File.AccessMode.ReadWriteTruncate)
			truncate(node, 0);
		else if(mode == File.AccessMode.WriteAppend)
			io.seek(e.getSize());
		return io;
	}

	// ---- file data (used by FatFileIO) ----

	synchronized int readFile(FileNode node, long pos, byte[] buf, int off, int count) throws IOException
	{
		checkOpen();
		long size = node.entry.getSize();
		if(count == 0)
			return 0;
		if(pos >= size)
			return -1;
		// Reads stop at the file size, e.g. size 100, pos 90, count 50 reads 10 bytes; pos at or
		// past the size returns -1.
		int n = (int) Math.min(count, size - pos);
		loadChain(node, size);
		int done = 0;
		while(done < n)
		{
			int ci = (int) ((pos + done) / _clusterSize);
			int co = (int) ((pos + done) % _clusterSize);
			int k = ci;
			// Extends the read over clusters that follow each other on disk so one readAt covers
			// them. E.g. chain 5,6,7,10 with 4096-byte clusters, pos 0 and n 10000: k grows to 2
			// over 5,6,7 and one read of 10000 bytes is made.
			while(k + 1 < node.chain.size() && node.chain.get(k + 1) == node.chain.get(k) + 1
					&& (long) (k - ci + 1) * _clusterSize - co < n - done)
				k++;
			int len = (int) Math.min(n - done, (long) (k - ci + 1) * _clusterSize - co);
			readAt(_io, clusterOffset(node.chain.get(ci)) + co, buf, off + done, len);
			done += len;
		}
		return n;
	}

	synchronized void writeFile(FileNode node, long pos, byte[] buf, int off, int count) throws IOException
	{
		checkWritable();
		if(count == 0)
			return;
		long size = node.entry.getSize();
		long end = pos + count;
		// The size field of an entry is 32 bits, so no write may end past 0xFFFFFFFF.
		if(end > 0xFFFFFFFFL)
			throw new IOException("The file is too large for a FAT file system");
		// Clusters are allocated up to the new end before any data is written, so a failure on a
		// full volume leaves the data and size unchanged.
		ensureClusters(node, end);
		// Writing past the end zero fills the gap between the old size and pos, so earlier cluster
		// contents don't appear in the file.
		if(pos > size)
			zeroData(node, size, pos - size);
		writeData(node, pos, buf, off, count);
		if(end > size)
			node.entry.setSize(end);
		node.entry.setModifiedDate(new Date());
		node.entryChanged = true;
	}

	synchronized void truncate(FileNode node, long newLength) throws IOException
	{
		checkWritable();
		if(newLength > 0xFFFFFFFFL)
			throw new IOException("The file is too large for a FAT file system");
		long size = node.entry.getSize();
		loadChain(node, size);
		if(newLength < size)
		{
			// keep is the cluster count for the new length rounded up, e.g. 5000 bytes with
			// 4096-byte clusters keeps 2; the rest of the chain is cut off and freed.
			int keep = (int) ((newLength + _clusterSize - 1) / _clusterSize);
			if(keep < node.chain.size())
			{
				int first = node.chain.get(keep);
				// Truncating to 0 detaches the whole chain from the entry; otherwise the last kept
				// cluster becomes the end of the chain.
				if(keep == 0)
					node.entry.setFirstCluster(0);
				else
					setFatEntry(node.chain.get(keep - 1), _eoc);
				freeChain(first);
				node.chain.subList(keep, node.chain.size()).clear();
			}
		}
		else if(newLength > size)
		{
			ensureClusters(node, newLength);
			zeroData(node, size, newLength - size);
		}
		node.entry.setSize(newLength);
		node.entry.setModifiedDate(new Date());
		node.entryChanged = true;
	}

	synchronized void flushNode(FileNode node) throws IOException
	{
		checkOpen();
		if(_readOnly)
			return;
		if(node.entryChanged)
		{
			writeEntry(node.entry);
			node.entryChanged = false;
		}
		flushFat();
		_io.flush();
	}

	synchronized void closeNode(FileNode node) throws IOException
	{
		if(_closed)
			return;
		try
		{
			flushNode(node);
		}
		finally
		{
			// The reference is dropped in finally, so a failed flush still closes this user's hold
			// on the node.
			if(--node.refs <= 0)
				_openNodes.remove(node);
		}
	}

	// ---- internals ----

	private static final int SECTOR_SIZE = 512;
	private static final long FAT32_MIN_SECTORS = 1048576L;
	/**
	 * Byte offsets of the 13 UTF-16 characters stored in a long name slot.
	 */
	private static final int[] LFN_OFFSETS = {1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30};
	/**
	 * Punctuation allowed in 8.3 names besides upper-case letters and digits.
	 */
	private static final String SHORT_NAME_CHARS = "$%'-_@~`!(){}^#&";

	private final RandomAccessIO _io;
	private final boolean _readOnly;
	private boolean _closed;
	private final int _bps, _spc, _clusterSize, _numFats, _clusterCount, _fatType, _eoc;
	private final long _fatOffset, _fatSizeBytes, _rootDirOffset, _rootDirSize, _dataOffset;
	private int _rootCluster, _fsInfoSector;
	private final byte[] _fat;
	private final BitSet _dirtyFatSectors = new BitSet();
	/**
	 * _nextFree is only a hint where allocateCluster starts looking; _freeCount is kept in step
	 * with every entry set to or from 0.
	 */
	private int _freeCount, _nextFree;
	private final DirEntry _root;
	private final List<FileNode> _openNodes = new ArrayList<>();

	private void checkOpen() throws IOException
	{
		if(_closed)
			throw new FileSystemClosedException();
	}

	private void checkWritable() throws IOException
	{
		checkOpen();
		if(_readOnly)
			throw new IOException("The file system is read-only");
	}

	private DirEntry getExisting(String path) throws IOException
	{
		DirEntry e = findEntry(path);
		if(e == null)
			throw new FileNotFoundException(path);
		return e;
	}

	private DirEntry getDirEntry(String path) throws IOException
	{
		DirEntry e = getExisting(path);
		if(!e.isDirectory())
			throw new IOException("Not a directory: " + path);
		return e;
	}

	private FileNode findNode(DirEntry e)
	{
		for(FileNode node : _openNodes)
			if(node.entry == e || node.entry.isAt(e))
				return node;
		return null;
	}

	// -- allocation table --

	private int getFatEntry(int n)
	{
		switch(_fatType)
		{
			case 12:
			{
				// FAT12 entries are 12 bits, packed two per three bytes: entry n starts at byte n
				// + n / 2, e.g. n = 3 uses bytes 4 and 5, taking the high 12 bits since n is odd;
				// n = 2 uses bytes 3 and 4, taking the low 12 bits.
				int off = n + n / 2;
				int v = (_fat[off] & 0xFF) | ((_fat[off + 1] & 0xFF) << 8);
				return (n & 1) != 0 ? v >> 4 : v & 0xFFF;
			}
			case 16:
				return DirEntry.u16(_fat, n * 2);
			default:
				return (int) (DirEntry.u32(_fat, n * 4) & 0x0FFFFFFF);
		}
	}

	private void setFatEntry(int n, int v)
	{
		int off, len;
		switch(_fatType)
		{
			case 12:
				off = n + n / 2;
				len = 2;
				if((n & 1) != 0)
				{
					_fat[off] = (byte) ((_fat[off] & 0x0F) | ((v << 4) & 0xF0));
					_fat[off + 1] = (byte) (v >> 4);
				}
				else
				{
					_fat[off] = (byte) v;
					_fat[off + 1] = (byte) ((_fat[off + 1] & 0xF0) | ((v >> 8) & 0x0F));
				}
				break;
			case 16:
				off = n * 2;
				len = 2;
				DirEntry.put16(_fat, off, v);
				break;
			default:
				off = n * 4;
				len = 4;
				long old = DirEntry.u32(_fat, off);
				// The top four bits of a FAT32 entry are kept as they were; only the low 28 bits
				// hold the value.
				DirEntry.put32(_fat, off, (old & 0xF0000000L) | (v & 0x0FFFFFFFL));
				break;
		}
		// Both the first and last byte's sectors are marked because a FAT12 entry can span two
		// sectors, e.g. with 512-byte sectors entry 341 is at bytes 511 and 512.
		_dirtyFatSectors.set(off / _bps);
		_dirtyFatSectors.set((off + len - 1) / _bps);
	}

	private boolean isEndOfChain(int v)
	{
		// Values from the end marker with its low three bits cleared up are end of chain, e.g.
		// 0xFFF8 to 0xFFFF on FAT16.
		return v >= (_eoc & ~7);
	}

	private int nextCluster(int c) throws IOException
	{
		int next = getFatEntry(c);
		if(isEndOfChain(next))
			return -1;
		if(next < 2 || next >= _clusterCount + 2)
			throw new IOException("Corrupt cluster chain");
		return next;
	}

	private ArrayList<Integer> readChain(int first) throws IOException
	{
		ArrayList<Integer> chain = new ArrayList<>();
		if(first == 0)
			return chain;
		if(first < 2 || first >= _clusterCount + 2)
			throw new IOException("Corrupt cluster chain");
		for(int c = first; c != -1; c = nextCluster(c))
		{
			chain.add(c);
			// A chain longer than the cluster count must revisit a cluster, so the walk stops with
			// an error instead of looping forever.
			if(chain.size() > _clusterCount)
				throw new IOException("Cluster chain loop");
		}
		return chain;
	}

	private int allocateCluster(int prev) throws IOException
	{
		if(_freeCount <= 0)
			throw new IOException("No free space left on the volume");
		int total = _clusterCount + 2;
		// Scans all clusters once in a circle from the hint, wrapping from the last cluster to 2,
		// and links prev to the new cluster when prev is not 0.
		int c = _nextFree < 2 || _nextFree >= total ? 2 : _nextFree;
		for(int i = 0; i < _clusterCount; i++)
		{
			if(getFatEntry(c) == 0)
			{
				setFatEntry(c, _eoc);
				if(prev != 0)
					setFatEntry(prev, c);
				_freeCount--;
				_nextFree = c + 1;
				return c;
			}
			if(++c >= total)
				c = 2;
		}
		throw new IOException("No free space left on the volume");
	}

	private void freeChain(int first) throws IOException
	{
		int c = first;
		int n = 0;
		// Stops at an out-of-range cluster, an already free entry, the end marker or after more
		// steps than there are clusters, so a damaged chain can't loop or free beyond its end.
		while(c >= 2 && c < _clusterCount + 2 && n++ <= _clusterCount)
		{
			int next = getFatEntry(c);
			if(next == 0)
				break;
			setFatEntry(c, 0);
			_freeCount++;
			if(c < _nextFree)
				_nextFree = c;
			if(isEndOfChain(next))
				break;
			c = next;
		}
	}

	private void flushFat() throws IOException
	{
		// Each dirty sector is written to every table copy at the same offset within the copy.
		for(int s = _dirtyFatSectors.nextSetBit(0); s >= 0; s = _dirtyFatSectors.nextSetBit(s + 1))
			for(int k = 0; k < _numFats; k++)
			{
				_io.seek(_fatOffset + k * _fatSizeBytes + (long) s * _bps);
				_io.write(_fat, s * _bps, _bps);
			}
		_dirtyFatSectors.clear();
		// The FSInfo sector is only written when it lies inside the reserved area before the first
		// table.
		if(_fatType == 32 && _fsInfoSector > 0 && _fsInfoSector < _fatOffset / _bps)
			writeAt(_io, (long) _fsInfoSector * _bps, makeFsInfo(_freeCount, _nextFree));
	}

	private static byte[] makeFsInfo(long freeCount, long nextFree)
	{
		byte[] info = new byte[SECTOR_SIZE];
		// Fixed signatures go at 0, 484 and 508, the free count at 488 and the next free hint at
		// 492.
		DirEntry.put32(info, 0, 0x41615252L);
		DirEntry.put32(info, 484, 0x61417272L);
		DirEntry.put32(info, 488, freeCount);
		DirEntry.put32(info, 492, nextFree);
		DirEntry.put32(info, 508, 0xAA550000L);
		return info;
	}

	private long clusterOffset(int c)
	{
		// Data clusters are numbered from 2, so cluster 2 starts at _dataOffset.
		return _dataOffset + (long) (c - 2) * _clusterSize;
	}

	private void zeroCluster(int c) throws IOException
	{
		writeZeros(_io, clusterOffset(c), _clusterSize);
	}

	private void loadChain(FileNode node, long size) throws IOException
	{
		// The chain is read from the table once per node and then kept in node.chain, which
		// allocation and truncation update directly.
		if(!node.chainLoaded)
		{
			node.chain.clear();
			node.chain.addAll(readChain(node.entry.getFirstCluster()));
			node.chainLoaded = true;
		}
		if((long) node.chain.size() * _clusterSize < size)
			throw new IOException("The cluster chain is shorter than the file");
	}

	private void ensureClusters(FileNode node, long length) throws IOException
	{
		long size = node.entry.getSize();
		loadChain(node, size);
		long needed = (length + _clusterSize - 1) / _clusterSize;
		int had = node.chain.size();
		try
		{
			while(node.chain.size() < needed)
			{
				// Each new cluster is linked after the last one; the first cluster of an empty
				// file is stored in the entry instead.
				int prev = node.chain.isEmpty() ? 0 : node.chain.get(node.chain.size() - 1);
				int c = allocateCluster(prev);
				node.chain.add(c);
				if(prev == 0)
				{
					node.entry.setFirstCluster(c);
					node.entryChanged = true;
				}
			}
		}
		catch(IOException e)
		{
			// When allocation fails partway, the clusters added by this call are freed and the
			// chain is cut back to its old length, so a failed write allocates nothing.
			if(node.chain.size() > had)
			{
				int first = node.chain.get(had);
				if(had == 0)
					node.entry.setFirstCluster(0);
				else
					setFatEntry(node.chain.get(had - 1), _eoc);
				freeChain(first);
				node.chain.subList(had, node.chain.size()).clear();
			}
			throw e;
		}
	}

	/**
	 * Writes count bytes of buf at pos into the clusters of the node.
	 */
	private void writeData(FileNode node, long pos, byte[] buf, int off, int count) throws IOException
	{
		int done = 0;
		while(done < count)
		{
			int ci = (int) ((pos + done) / _clusterSize);
			int co = (int) ((pos + done) % _clusterSize);
			// Writes at most to the end of the current cluster each time, e.g. 4096-byte clusters,
			// pos 4000, count 200: 96 bytes, then 104 at the start of the next cluster.
			int len = Math.min(count - done, _clusterSize - co);
			writeAt(_io, clusterOffset(node.chain.get(ci)) + co, buf, off + done, len);
			done += len;
		}
	}

	private void zeroData(FileNode node, long pos, long count) throws IOException
	{
		// Zeros go out in pieces of at most 64 KiB so a large gap needs no buffer of its size.
		byte[] zeros = new byte[(int) Math.min(count, 65536)];
		for(long done = 0; done < count; done += zeros.length)
			writeData(node, pos + done, zeros, 0, (int) Math.min(zeros.length, count - done));
	}

	// -- directories --

	private byte[] readDirData(int dirCluster, ArrayList<Integer> chainOut) throws IOException
	{
		// On FAT12/16 directory cluster 0 is the fixed root area; on FAT32 it stands for the
		// root's cluster chain. chainOut receives the chain so callers can turn slots into
		// offsets.
		if(dirCluster == 0 && _fatType != 32)
		{
			byte[] data = new byte[(int) _rootDirSize];
			readAt(_io, _rootDirOffset, data, 0, data.length);
			return data;
		}
		ArrayList<Integer> chain = readChain(dirCluster == 0 ? _rootCluster : dirCluster);
		if(chainOut != null)
			chainOut.addAll(chain);
		byte[] data = new byte[chain.size() * _clusterSize];
		for(int i = 0; i < chain.size(); i++)
			readAt(_io, clusterOffset(chain.get(i)), data, i * _clusterSize, _clusterSize);
		return data;
	}

	private long slotOffset(int dirCluster, List<Integer> chain, int slot)
	{
		if(dirCluster == 0 && _fatType != 32)
			return _rootDirOffset + slot * 32L;
		long pos = slot * 32L;
		// A slot's offset goes through the chain, e.g. 4096-byte clusters and slot 130: byte 4160
		// is 64 bytes into the second cluster.
		return clusterOffset(chain.get((int) (pos / _clusterSize))) + pos % _clusterSize;
	}

	private List<DirEntry> listEntries(int dirCluster) throws IOException
	{
		byte[] data = readDirData(dirCluster, null);
		ArrayList<DirEntry> res = new ArrayList<>();
		char[][] parts = null;
		int lfnTotal = 0, expected = 0, checksum = 0;
		for(int i = 0; i < data.length / 32; i++)
		{
			int o = i * 32;
			int b0 = data[o] & 0xFF;
			// A first byte of 0 marks the end of the directory, so nothing after it is read; 0xE5
			// marks a deleted slot and breaks any long name being collected.
			if(b0 == 0)
				break;
			if(b0 == 0xE5)
			{
				parts = null;
				continue;
			}
			int attr = data[o + 11] & 0xFF;
			if((attr & 0x3F) == DirEntry.ATTR_LONG_NAME)
			{
				// Long name slots come before their short entry with descending ordinals, the
				// first having bit 0x40 and the highest one. A 20-character name is ord 2 then ord
				// 1, stored into parts[1] and parts[0]; a wrong ordinal or checksum discards the
				// collected parts.
				int ord = b0 & 0x1F;
				if((b0 & 0x40) != 0 && ord > 0)
				{
					lfnTotal = ord;
					parts = new char[ord][];
					checksum = data[o + 13] & 0xFF;
				}
				else if(parts == null || ord != expected || (data[o + 13] & 0xFF) != checksum)
				{
					parts = null;
					continue;
				}
				char[] chars = new char[13];
				int n = 0;
				for(int off : LFN_OFFSETS)
				{
					int ch = DirEntry.u16(data, o + off);
					if(ch == 0)
						break;
					chars[n++] = (char) ch;
				}
				parts[ord - 1] = java.util.Arrays.copyOf(chars, n);
				expected = ord - 1;
				continue;
			}
			// Volume labels and the "." and ".." entries are not listed.
			if((attr & DirEntry.ATTR_VOLUME_ID) != 0 || b0 == '.')
			{
				parts = null;
				continue;
			}
			DirEntry e = new DirEntry();
			System.arraycopy(data, o, e.raw, 0, 32);
			e.dirCluster = dirCluster;
			e.slot = i;
			// The long name is used only when every part arrived and the checksum matches this
			// short name, so leftover long name slots of a deleted entry are ignored.
			if(parts != null && expected == 0 && checksum == shortNameChecksum(e.raw))
			{
				StringBuilder sb = new StringBuilder();
				for(char[] p : parts)
					sb.append(p);
				e.longName = sb.toString();
				e.lfnCount = lfnTotal;
			}
			parts = null;
			res.add(e);
		}
		return res;
	}

	private DirEntry find(DirEntry dir, String name) throws IOException
	{
		for(DirEntry e : listEntries(dir.getFirstCluster()))
			if(e.getName().equalsIgnoreCase(name) || e.getShortName().equalsIgnoreCase(name))
				return e;
		return null;
	}

	private void writeEntry(DirEntry e) throws IOException
	{
		if(e.isRoot)
			return;
		ArrayList<Integer> chain = new ArrayList<>();
		// The directory chain is read again on each write, since the entry only records its
		// directory's first cluster and slot.
		if(e.dirCluster != 0 || _fatType == 32)
			chain = readChain(e.dirCluster == 0 ? _rootCluster : e.dirCluster);
		writeAt(_io, slotOffset(e.dirCluster, chain, e.slot), e.raw);
	}

	private void removeSlots(DirEntry e) throws IOException
	{
		ArrayList<Integer> chain = new ArrayList<>();
		if(e.dirCluster != 0 || _fatType == 32)
			chain = readChain(e.dirCluster == 0 ? _rootCluster : e.dirCluster);
		byte[] mark = {(byte) 0xE5};
		// Only the first byte of each slot is set to 0xE5, from the first long name slot through
		// the short entry.
		for(int s = e.slot - e.lfnCount; s <= e.slot; s++)
			writeAt(_io, slotOffset(e.dirCluster, chain, s), mark);
	}

	/**
	 * Removes e from where it is and places it under name in dir. On failure it is put back.
	 */
	private void relocate(DirEntry e, DirEntry dir, String name) throws IOException
	{
		int oldCluster = e.dirCluster, oldSlot = e.slot, oldLfn = e.lfnCount;
		String oldLong = e.longName;
		byte[] oldRaw = e.raw.clone();
		ArrayList<Integer> oldChain = new ArrayList<>();
		// The old directory data and chain are captured before removal, so the old slots can be
		// written back byte for byte if placing fails.
		byte[] oldData = readDirData(oldCluster, oldChain);
		removeSlots(e);
		try
		{
			placeEntry(dir, name, e);
		}
		catch(IOException ex)
		{
			for(int s = oldSlot - oldLfn; s <= oldSlot; s++)
				writeAt(_io, slotOffset(oldCluster, oldChain, s), oldData, s * 32, 32);
			e.dirCluster = oldCluster;
			e.slot = oldSlot;
			e.lfnCount = oldLfn;
			e.longName = oldLong;
			System.arraycopy(oldRaw, 0, e.raw, 0, 32);
			throw ex;
		}
	}

	/**
	 * Gives e a short name (and long name slots when needed) in dir and writes it there.
	 */
	private void placeEntry(DirEntry dir, String name, DirEntry e) throws IOException
	{
		int dirCluster = dir.getFirstCluster();
		HashSet<String> shortNames = new HashSet<>();
		for(DirEntry x : listEntries(dirCluster))
			shortNames.add(new String(x.raw, 0, 11, StandardCharsets.ISO_8859_1));
		boolean needLfn = makeShortName(name, shortNames, e.raw);
		// Each long name slot holds 13 characters, so a 20-character name needs 2 slots plus the
		// short entry.
		int lfnSlots = needLfn ? (name.length() + 12) / 13 : 0;
		int needed = lfnSlots + 1;
		ArrayList<Integer> chain = new ArrayList<>();
		byte[] data = readDirData(dirCluster, chain);
		int start = findFreeRun(data, needed);
		// A directory with no free run grows by a zeroed cluster and is read again; the fixed
		// FAT12/16 root area can't grow.
		while(start < 0)
		{
			if(dirCluster == 0 && _fatType != 32)
				throw new IOException("The root directory is full");
			int c = allocateCluster(chain.get(chain.size() - 1));
			zeroCluster(c);
			chain.clear();
			data = readDirData(dirCluster, chain);
			start = findFreeRun(data, needed);
		}
		byte checksum = (byte) shortNameChecksum(e.raw);
		for(int k = 0; k < lfnSlots; k++)
		{
			int ord = lfnSlots - k;
			byte[] s = new byte[32];
			// The first slot written has the highest ordinal and bit 0x40. After the last
			// character one 0 follows, then 0xFFFF fills the rest: a 15-character name puts
			// characters 13 and 14, then 0, then ten 0xFFFF in ord 2.
			s[0] = (byte) (ord | (k == 0 ? 0x40 : 0));
			s[11] = DirEntry.ATTR_LONG_NAME;
			s[13] = checksum;
			for(int j = 0; j < 13; j++)
			{
				int idx = (ord - 1) * 13 + j;
				int ch = idx < name.length() ? name.charAt(idx) : idx == name.length() ? 0 : 0xFFFF;
				DirEntry.put16(s, LFN_OFFSETS[j], ch);
			}
			writeAt(_io, slotOffset(dirCluster, chain, start + k), s);
		}
		e.dirCluster = dirCluster;
		// The short entry goes right after its long name slots, as listEntries and removeSlots
		// expect.
		e.slot = start + lfnSlots;
		e.lfnCount = lfnSlots;
		e.longName = needLfn ? name : null;
		writeAt(_io, slotOffset(dirCluster, chain, e.slot), e.raw);
	}

	private static int findFreeRun(byte[] data, int needed)
	{
		int run = 0;
		boolean end = false;
		for(int i = 0; i < data.length / 32; i++)
		{
			int b0 = data[i * 32] & 0xFF;
			// From the first slot starting with 0 on, every slot is free, as are deleted ones; the
			// start index of the first run of needed free slots is returned.
			if(b0 == 0)
				end = true;
			if(end || b0 == 0xE5)
			{
				if(++run == needed)
					return i - needed + 1;
			}
			else
				run = 0;
		}
		return -1;
	}

	static int shortNameChecksum(byte[] raw)
	{
		int sum = 0;
		// Rotates the running sum right by one bit in 8 bits and adds each of the 11 name bytes.
		for(int i = 0; i < 11; i++)
			sum = ((((sum & 1) << 7) | ((sum & 0xFF) >> 1)) + (raw[i] & 0xFF)) & 0xFF;
		return sum;
	}

	/**
	 * Writes the 8.3 name for name into raw[0..11] and its case flags into raw[12].
	 * @return true when the name needs long name slots
	 */
	static boolean makeShortName(String name, HashSet<String> existing, byte[] raw)
	{
		boolean lossy = false;
		int lead = 0;
		// Leading dots and spaces are dropped, and the last dot splits base from extension, e.g.
		// "My Document.txt" gives "My Document" and "txt".
		while(lead < name.length() && (name.charAt(lead) == '.' || name.charAt(lead) == ' '))
			lead++;
		if(lead > 0)
			lossy = true;
		String n = name.substring(lead);
		int dot = n.lastIndexOf('.');
		String b = dot >= 0 ? n.substring(0, dot) : n;
		String x = dot >= 0 ? n.substring(dot + 1) : "";
		StringBuilder base = new StringBuilder(), ext = new StringBuilder();
		lossy |= toShortChars(b, base);
		lossy |= toShortChars(x, ext);
		if(base.length() > 8)
		{
			base.setLength(8);
			lossy = true;
		}
		if(ext.length() > 3)
		{
			ext.setLength(3);
			lossy = true;
		}
		// A base that ends up empty becomes "_", as with ".txt", because the extension is taken
		// after the leading dot is removed.
		if(base.length() == 0)
		{
			base.append('_');
			lossy = true;
		}
		boolean needLfn = lossy;
		int flags = 0;
		if(!lossy)
		{
			// An unchanged name needs no long name unless a part has mixed case; an all lower-case
			// base or extension sets flag 0x08 or 0x10, e.g. "readme.txt" gives "README  TXT" with
			// 0x18.
			int cb = caseOf(b), cx = caseOf(x);
			if(cb == 3 || cx == 3)
				needLfn = true;
			else
				flags = (cb == 2 ? 0x08 : 0) | (cx == 2 ? 0x10 : 0);
		}
		String cand = pad(base.toString(), 8) + pad(ext.toString(), 3);
		// A lossy or taken name gets a ~number tail: "My Document.txt" becomes "MYDOCUME", then
		// "MYDOCU~1" with "TXT", or ~2 and on if that exists.
		if(lossy || existing.contains(cand))
		{
			needLfn = true;
			for(int i = 1; ; i++)
			{
				String tail = "~" + i;
				String bb = base.substring(0, Math.min(base.length(), 8 - tail.length())) + tail;
				cand = pad(bb, 8) + pad(ext.toString(), 3);
				if(!existing.contains(cand))
					break;
			}
		}
		System.arraycopy(cand.getBytes(StandardCharsets.ISO_8859_1), 0, raw, 0, 11);
		// A first byte of 0xE5 would mark the slot deleted, so it is stored as 0x05.
		if(raw[0] == (byte) 0xE5)
			raw[0] = 0x05;
		// Case flags are only kept when no long name is written.
		raw[12] = (byte) (needLfn ? 0 : flags);
		return needLfn;
	}

	private static boolean toShortChars(String s, StringBuilder out)
	{
		boolean lossy = false;
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(c == ' ' || c == '.')
			{
				lossy = true;
				continue;
			}
			// Non-ASCII characters and anything outside letters, digits and SHORT_NAME_CHARS
			// become '_'; upper-casing alone does not count as lossy.
			char u = c < 128 ? Character.toUpperCase(c) : '_';
			if(!((u >= 'A' && u <= 'Z') || (u >= '0' && u <= '9') || SHORT_NAME_CHARS.indexOf(u) >= 0))
				u = '_';
			if(u != Character.toUpperCase(c))
				lossy = true;
			out.append(u);
		}
		return lossy;
	}

	/**
	 * @return 0 no letters, 1 upper case, 2 lower case, 3 mixed
	 */
	private static int caseOf(String s)
	{
		int res = 0;
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(Character.isUpperCase(c))
				res |= 1;
			else if(Character.isLowerCase(c))
				res |= 2;
		}
		return res;
	}

	private static String pad(String s, int len)
	{
		StringBuilder sb = new StringBuilder(s);
		while(sb.length() < len)
			sb.append(' ');
		return sb.toString();
	}

	/**
	 * Drops trailing dots and spaces (as FAT drivers do) and rejects names FAT can't hold.
	 */
	static String checkName(String name) throws IOException
	{
		String n = name == null ? "" : stripTrailing(name);
		// Names empty after stripping, longer than 255 characters, or holding control characters
		// or any of \ / : * ? " < > | are rejected.
		if(n.isEmpty() || n.length() > 255)
			throw new IOException("Invalid file name: " + name);
		for(int i = 0; i < n.length(); i++)
		{
			char c = n.charAt(i);
			if(c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0)
				throw new IOException("Invalid file name: " + name);
		}
		return n;
	}

	private static String stripTrailing(String name)
	{
		int end = name.length();
		while(end > 0 && (name.charAt(end - 1) == '.' || name.charAt(end - 1) == ' '))
			end--;
		return name.substring(0, end);
	}

	// -- path strings --

	static String normalize(String path)
	{
		StringBuilder sb = new StringBuilder();
		for(String p : splitPath(path))
			sb.append('/').append(p);
		return sb.length() == 0 ? "/" : sb.toString();
	}

	static List<String> splitPath(String path)
	{
		ArrayList<String> res = new ArrayList<>();
		if(path == null)
			return res;
		// Empty and "." parts are skipped and ".." drops the previous part, e.g. "a/./b/../c"
		// gives a and c; ".." at the top is ignored. A part made only of dots and spaces, like
		// "...", is kept as is.
		for(String p : path.split("/"))
		{
			if(p.isEmpty() || p.equals("."))
				continue;
			if(p.equals(".."))
			{
				if(!res.isEmpty())
					res.remove(res.size() - 1);
				continue;
			}
			String s = stripTrailing(p);
			res.add(s.isEmpty() ? p : s);
		}
		return res;
	}

	static String parentOf(String path)
	{
		List<String> parts = splitPath(path);
		// The root has no parent, so null is returned for it.
		if(parts.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < parts.size() - 1; i++)
			sb.append('/').append(parts.get(i));
		return sb.length() == 0 ? "/" : sb.toString();
	}

	static String nameOf(String path)
	{
		List<String> parts = splitPath(path);
		return parts.isEmpty() ? "" : parts.get(parts.size() - 1);
	}

	static String joinPath(String dir, String name)
	{
		String d = normalize(dir);
		return d.equals("/") ? "/" + name : d + "/" + name;
	}

	// -- io --

	private static void readAt(RandomAccessIO io, long pos, byte[] buf, int off, int count) throws IOException
	{
		io.seek(pos);
		int done = 0;
		// read may return fewer bytes than asked, so it is called until count bytes arrive; -1
		// before that is an error.
		while(done < count)
		{
			int n = io.read(buf, off + done, count - done);
			if(n < 0)
				throw new EOFException("Unexpected end of the volume");
			done += n;
		}
	}

	private static void writeAt(RandomAccessIO io, long pos, byte[] buf) throws IOException
	{
		writeAt(io, pos, buf, 0, buf.length);
	}

	private static void writeAt(RandomAccessIO io, long pos, byte[] buf, int off, int count) throws IOException
	{
		io.seek(pos);
		io.write(buf, off, count);
	}

	private static void writeZeros(RandomAccessIO io, long pos, long count) throws IOException
	{
		byte[] zeros = new byte[(int) Math.min(count, 65536)];
		io.seek(pos);
		for(long done = 0; done < count; done += zeros.length)
			io.write(zeros, 0, (int) Math.min(zeros.length, count - done));
	}
}
