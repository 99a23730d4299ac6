/*
 * Mounts a FileSystem through the native "fuseeds" library and serves its file operations. mount
 * asks a privileged helper, chosen by the workaround method, to run fuse_init. It then receives a
 * channel descriptor over a temporary socket, attaches native code to it and starts a thread for
 * the native loop. The private callbacks have no Java callers; they resolve paths through the
 * PathResolver and report failures as NativeError with negative errno codes. Open files are stored
 * in a shared handle table under its own lock. unmount detaches the path through the same helper,
 * asks native code to exit and waits for the thread.
 */
package com.brinetro.eds.fs.fuse;

import android.content.Context;
import android.util.SparseArray;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.exceptions.NativeError;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.FileStat;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.Settings;
import com.brinetro.eds.util.root.RootShell;

import app.support.AppFolders;
import fs.Directory;
import fs.Directory.DirectoryIterator;
import com.brinetro.eds.android.helpers.ErrorHandler;
import rootshell.MountdClient;
import rootshell.RootShellCommand;
import rootshell.ShellCommand;
import paths.SplitPath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class FuseMountIFS
{
	/**
	 * Maps a FUSE path, already split into components, to a Path of the wrapped file system. A
	 * FileNotFoundException becomes -2 in getAttr and readDir; in open it lets a write create the
	 * file.
	 */
	public interface PathResolver
	{	
		Path resolve(
				FileSystem fs,
				SplitPath spath) throws FileNotFoundException;
	}

	/**
	 * Loads the library when the class initializes, so the native methods are bound before mount
	 * first calls them.
	 */
	static
	{
		System.loadLibrary ("fuseeds");
	}
	
	/**
	 * Takes the next id from the shared counter under the class lock, so instances created
	 * concurrently never share an id; the id goes to fuse_init. The workaround method is read once
	 * here, so unmount uses the same helper as mount even if settings change later. A null fs
	 * raises RuntimeException.
	 */
	public FuseMountIFS(
			Context context, 
			Settings settings,
			FileSystem fs,  
			Path mountPoint,
			PathResolver pathAdapter)
	{
		_context = context;
		_fs = fs;
		_pathAdapter = pathAdapter;
        synchronized (FuseMountIFS.class) {
            _fileSystemId = FS_COUNTER++;
        }
		_mountPoint = mountPoint;
		_waMethod = settings.getWorkaroundMethod();
		if (fs == null)
			throw new RuntimeException("Wrong arguments");
	}
	private native int startFs();
	private native int exitFuse();
	private native int attachToChannel(int readChannel);

	public Path getMountPoint()	{
		return _mountPoint;
	}

	/**
	 * Starts at 1 and only grows; it is guarded by the FuseMountIFS.class lock in the constructor.
	 */
	private static int FS_COUNTER = 1;

	private final Context _context;
	private final FileSystem _fs;
	private final PathResolver _pathAdapter;
	private final int _fileSystemId;
	private long _fusePtr;
	private final Path _mountPoint;
	/**
	 * Set once the helper has mounted the path and cleared after it unmounts, so the unmount
	 * command runs at most once per mount even when unmount loops.
	 */
	private boolean _primaryPathMounted;
	/**
	 * Non-null from thread start until unmount finishes; mount refuses to run while it is set.
	 */
	private FuseThread _fuseThread;
	/**
	 * Handle table for open: the keys are the ints handed to native code, the values the open
	 * streams. Every access locks the array itself.
	 */
	private final SparseArray<RandomAccessIO> _openFiles = new SparseArray<>();
	/**
	 * Next handle to give out; it grows on each successful open, is never reused and is guarded by
	 * the _openFiles lock.
	 */
	private int _filesCounter;
	/**
	 * Chooses how mount and unmount run: 0 through a root shell, 2 through edsmntd, 4 through
	 * SuperSU. Any other value is rejected with "Wrong workaround method".
	 */
	private int _waMethod;

	/**
	 * Steps run in a fixed order: get the channel from the helper, attach native code to it, then
	 * start the loop thread. mount waits up to 3 s for the thread. A thread that has ended with a
	 * nonzero result is a failed start; a thread still running counts as success. Any failure
	 * after the path is mounted unmounts it before rethrowing.
	 */
	public void mount(
			boolean openReadOnly,
			int uid,
			int gid,
			String debugSection) throws FuseException {
		if(_fuseThread!=null)
			throw new FuseException("File system is already mounted");

		int readChannel;
		try
		{
			readChannel = initFuseChannel(
					_mountPoint,
					openReadOnly,
					uid,
					gid,
					debugSection);
			_primaryPathMounted = true;
		}
		catch(IOException e) {
			throw new FuseException(e);
		}
		try	{
			int res = attachToChannel(readChannel);
			if(res!=0)
				throw new FuseException(String.format("Failed attaching file system to the fuse channel: %d", res));
			_fuseThread = new FuseThread();
			_fuseThread.start();
			try{
				_fuseThread.join(3000);
			}
			catch (InterruptedException e) {
			}
			// result is 0 both on success and while the thread is still running, so only a
			// finished thread with a nonzero code is treated as an error.
			res = _fuseThread.result;
			if(!_fuseThread.isAlive() && res!=0) {
                _fuseThread = null;
                throw new FuseException(String.format("Failed starting file system: %d", res));
            }
		}catch (Throwable e) {
			// noThrow is set so the failure being handled is what the caller sees rather than an
			// unmount error.
			unmount(true,false);
			throw new FuseException(e);
		}
	}

	/**
	 * Makes at most two passes. Each pass unmounts the path if it is still mounted, signals the
	 * native loop to exit and waits up to 5 s for the thread. With noThrow, a thread still alive
	 * after the wait gets a second pass; without it, the first timeout throws. After the loop the
	 * thread reference is dropped even if that thread is still alive.
	 */
	public void unmount(boolean noThrow, boolean remove) throws FuseException {
		for (int i = 0; i < 2; i++) {
			if (_primaryPathMounted) {
				switch (_waMethod) {
					case 0:
						unmountFuseStd(_mountPoint.getPathString(), noThrow, remove);
						break;
					case 2:
						unmountFuseEdsmntd(_mountPoint.getPathString(), noThrow, remove);
						break;
					case 4:
						unmountFuseSupersu(_mountPoint.getPathString(), noThrow, remove);
						break;
					default:
						throw new FuseException("Wrong workaround method");
				}

				_primaryPathMounted = false;
			}

			// Mount failed before the thread existed, so only the path needed undoing.
			if (_fuseThread == null)
				return;

			exitFuse();
			try {
				_fuseThread.join(5000);
			} catch (InterruptedException ignored) {
			}
			if (_fuseThread.isAlive()) {
				if (noThrow)
					continue;
				else
					throw new FuseException("Fuse thread still alive");
			}
			break;
		}
		_fuseThread = null;
		_fusePtr = 0;
	}

	/**
	 * createTempFile only reserves a unique name in the temp folder. The file is deleted so
	 * initRecvSocket can create its socket at that path. The path is deleted again in finally
	 * whether setup succeeds or not.
	 */
	private int initFuseChannel(
				Path mountPath,
				boolean openReadOnly,
				int uid,
				int gid,
				String debugSection) throws IOException, FuseException {
		final java.io.File socketFile = java.io.File.createTempFile("est", null,AppFolders.instance.getTempDir());
		if (socketFile.exists() && !socketFile.delete())
			throw new IOException("Failed deleting previous socket file");
		try {
			int receiveSocket = initRecvSocket(socketFile.getPath());
			// -1 is how initRecvSocket reports failure.
			if (receiveSocket == -1)
				throw new FuseException("Failed to init receiving socket for eds-setup");
			return initFuseChannel(receiveSocket,socketFile.getPath(), mountPath.getPathString(), openReadOnly, uid, gid, debugSection);
		}
		finally {
			socketFile.delete();
		}
	}

	/**
	 * Dispatches on _waMethod. An ApplicationException from a helper is wrapped, so callers only
	 * handle FuseException and IOException.
	 */
	private int initFuseChannel(
			int receiveSocket,
			String socketPath,
			String mountPoint,
			boolean openReadOnly,
			int uid,
			int gid,
			String debugSection) throws FuseException, IOException {
		try {
			switch (_waMethod) {
				case 0:
					return fuseMountStd(receiveSocket, socketPath, mountPoint, openReadOnly, uid, gid, debugSection);
				case 2:
					return fuseMountEdsmntd(receiveSocket, socketPath, mountPoint, openReadOnly, uid, gid, debugSection);
				case 4:
					return fuseMountSupersu(receiveSocket, socketPath, mountPoint, openReadOnly, uid, gid, debugSection);
				default:
					throw new FuseException("Wrong workaround method");
			}
		}
		catch (ApplicationException e) {
			throw new FuseException(e);
		}
	}

	private native int initRecvSocket(String socketPath);

	private native int receiveChannel(int receiveSocket);

	// Errors are reported to the native side as negative errno codes (-2 ENOENT, -5 EIO, -9 EBADF)
	private static FileStat getFileStat(Path p) throws NativeError {
		try {
			// A missing path becomes -2 rather than -5, and that NativeError passes through the
			// first catch unchanged.
			if(!p.exists())
				throw new NativeError(-2);
			FileStat fst = new FileStat();
			// A path that is neither a file nor a directory gets a FileStat with none of these
			// fields set.
			if(p.isFile()) {
				File f = p.getFile();
				fst.fileName = f.getName();
				fst.size = f.getSize();
				// Integer division drops the milliseconds, for example 5999 ms becomes 5 s.
				fst.modTime = f.getModifiedDate().getTime()/1000; //seconds
			}
			else if(p.isDirectory()) {
				Directory dir = p.getDirectory();
				fst.fileName = dir.getName();
				fst.isDir = true;
				fst.modTime = dir.getModifiedDate().getTime()/1000; //seconds
			}
			return fst;
		} catch(NativeError e) {
			throw e;
		} catch(Throwable e) {
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}
	}


	/**
	 * Resolver misses become -2; any other failure is logged and becomes -5.
	 */
	private FileStat getAttr(String path) throws NativeError	{
		try {
			return getFileStat(_pathAdapter.resolve(_fs, new SplitPath(path)));
		} catch(NativeError e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw new NativeError(-2);
		} catch (Throwable e) {
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}
	}

	@SuppressWarnings("unused")
	private void updateTime(String path, long time) throws NativeError	{
		try	{
			Path p = _fs.getPath(path);
			if(p.isFile())
				p.getFile().setModifiedDate(new Date(time));
			else if(p.isDirectory())
				p.getDirectory().setModifiedDate(new Date(time));
		}
		catch(Throwable e) {
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}
	}
	
	@SuppressWarnings("unused")
	private void truncate(String path, long size) throws NativeError
	{
		try	{
			RandomAccessIO io = _pathAdapter.resolve(_fs, new SplitPath(path)).getFile().getRandomAccessIO(File.AccessMode.ReadWrite);
			try	{
				io.setLength(size);
			} finally {
				io.close();
			}
		}catch(Throwable e)		{
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}
	}
	@SuppressWarnings("unused")
	private void unlink(String path) throws NativeError	{
		try	{
			Path p = _pathAdapter.resolve(_fs, new SplitPath(path));
			p.getFile().delete();
		}catch(Throwable e)		{
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}
	}
	
	@SuppressWarnings("unused")
	private void makeDir(String path) throws NativeError	{
		try	{
			SplitPath sp = new SplitPath(path);
			Path parentPath = _pathAdapter.resolve(_fs, sp.getParent());
			parentPath.getDirectory().createDirectory(sp.getName());
		}catch(Throwable e)		{
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}
	}
	
	@SuppressWarnings("unused")
	private void rmDir(String path) throws NativeError	{
		try	{
			Path p = _pathAdapter.resolve(_fs, new SplitPath(path));
			p.getDirectory().delete();
		}catch(Throwable e)	{
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}
	}

	@SuppressWarnings("unused")
	private FileStat[] readDir(String path) throws NativeError	{
		try	{
			ArrayList<FileStat> res = new ArrayList<>();
			Path dirPath = _pathAdapter.resolve(_fs, new SplitPath(path));
			FileStat fstDir = new FileStat();
			fstDir.isDir = true;
			fstDir.modTime = dirPath.getDirectory().getModifiedDate().getTime()/1000; //seconds here
			fstDir.fileName = ".";
			res.add(fstDir);
			if(!dirPath.isRootDirectory()) {
				FileStat fstDotDot = new FileStat();
				fstDotDot.isDir = true;
				fstDotDot.modTime = dirPath.getDirectory().getModifiedDate().getTime() / 1000; //seconds here
				fstDotDot.fileName = "..";
				res.add(fstDotDot);
			}

			// try-with-resources closes the iterator whether iteration ends normally or throws.
			try(DirectoryIterator paths = dirPath.getDirectory().listPaths()) {
				for(Path p : paths) {
					try {
						res.add(getFileStat(p));
					} catch (Exception e) {
						continue;
					}
				}
			}
			return res.toArray(new FileStat[res.size()]);
		}
		catch(FileNotFoundException e) {
			throw new NativeError(-2);
		}
		catch(Throwable e) {
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}
	}

	@SuppressWarnings("unused")
	private int open(
			String filePath,
			boolean read,
			boolean write,
			int openMode) throws NativeError {
		try {
			SplitPath sp = new SplitPath(filePath);
			Path p = null;
			try {
				p = _pathAdapter.resolve(_fs, sp);
			} catch (FileNotFoundException ignore) {
			}
			File f;
			if(p == null || !p.exists()) {
				if(write)
					f = _pathAdapter.resolve(_fs, sp.getParent()).getDirectory().resolveFile(sp.getName());
				else
					throw new NativeError(-2);
			} else
				f = p.getFile();

			RandomAccessIO rai = f.getRandomAccessIO(
					read && write ?
							(openMode == FUSE_OPEN_TRUNCATE_MODE ? File.AccessMode.ReadWriteTruncate : File.AccessMode.ReadWrite) :
							(write ? (openMode == FUSE_OPEN_APPEND_MODE ? File.AccessMode.WriteAppend : File.AccessMode.Write) : File.AccessMode.Read));
			// Truncation and append positioning are applied explicitly, even where the access mode
			// alone doesn't imply them, for example write-only with openMode 1.
			if (openMode == FUSE_OPEN_TRUNCATE_MODE)
				rai.setLength(0);
			else if (openMode == FUSE_OPEN_APPEND_MODE)
				rai.seek(rai.length());
			// Storing and incrementing under one lock keeps handles unique when open runs
			// concurrently.
			synchronized (_openFiles) {
				_openFiles.put(_filesCounter, rai);
				return _filesCounter++;
			}
		}
		catch(NativeError e){
			throw e;
		}
		catch(Throwable e) {
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}

	}

	@SuppressWarnings("unused")
	private int read(int fd, byte[] outBuf, long offset) throws NativeError{
		RandomAccessIO rai;
		synchronized (_openFiles) {
			rai = _openFiles.get(fd);
		}
		if(rai == null)
			throw new NativeError(-9);
		try {
			return  pread(rai, outBuf, offset);
		}catch(Throwable e) {
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}
	}

	// the offset is passed as 8 big-endian bytes
	@SuppressWarnings("unused")
	private int readWA(int fh,byte[] outBuf,byte[] offsetBytes) throws NativeError {
		// Example: bytes 00 00 00 00 00 01 00 00 give 65536. offsetBytes must hold at least 8 bytes.
		long offset = (long) (offsetBytes[0] & 0xff) << 56 | (long) (offsetBytes[1] & 0xff) << 48 |
				(long) (offsetBytes[2] & 0xff) << 40 | (long) (offsetBytes[3] & 0xff) << 32 |
				(long) (offsetBytes[4] & 0xff) << 24 | (long) (offsetBytes[5] & 0xff) << 16 |
				(offsetBytes[6] & 0xff) << 8 | (offsetBytes[7] & 0xff);
		// Hands the decoded offset to read, so handle lookup and error codes match read.
		return read(fh,outBuf,offset);
	}

	@SuppressWarnings("unused")
	private void write(int fd, byte[] buf, long offset) throws NativeError{
		RandomAccessIO rai;
		synchronized (_openFiles) {
			rai = _openFiles.get(fd);
		}
		if(rai == null)
			throw new NativeError(-9);
		try {
			pwrite(rai, buf, offset);
		}catch(Throwable e) {
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}

	}

	@SuppressWarnings("unused")
	private void flush(int fd) throws NativeError{
		RandomAccessIO rai;
		synchronized (_openFiles) {
			rai = _openFiles.get(fd);
		}
		if(rai == null)
			return;
		try{
			rai.flush();
		}catch(Throwable e)		{
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}
	}

	@SuppressWarnings("unused")
	private void release(int fd) throws NativeError{
		synchronized (_openFiles) {
			RandomAccessIO rai = _openFiles.get(fd);
			if(rai == null)
				return;
			try{
				rai.close();
				_openFiles.remove(fd);
			}catch(Throwable e)	{
				ErrorHandler.logException(e);
				throw new NativeError(-5);
			}
		}

	}

	@SuppressWarnings("unused")
	private void ftruncate(int fd, long offset) throws NativeError	{
		RandomAccessIO rai;
		synchronized (_openFiles) {
			rai = _openFiles.get(fd);
		}
		if(rai == null)
			throw new NativeError(-9);
		try	{
			rai.setLength(offset);
		}catch(Throwable e) {
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}

	}

	@SuppressWarnings("unused")
	private void rename(String oldName, String newName) throws NativeError	{
		try	{
			SplitPath oldPath = new SplitPath(oldName);
			SplitPath newPath = new SplitPath(newName);
			Path oldp = _pathAdapter.resolve(_fs, oldPath);
			// Within the same parent, the entry is renamed to newPath's name. Across parents, it
			// is moved with moveTo and then given newPath's name. Entries that are neither
			// files nor directories are left as they are.
			if(oldPath.getParent().equals(newPath.getParent())) {
				if (oldp.isFile())
					oldp.getFile().setName(newPath.getName());
				else if (oldp.isDirectory())
					oldp.getDirectory().setName(newPath.getName());
			} else {
				// The destination parent is resolved before anything moves, so a missing parent
				// fails with -5 while the source is still untouched.
				Directory d = _pathAdapter.resolve(_fs, newPath.getParent()).getDirectory();
				if(oldp.isFile()) {
					File f = oldp.getFile();
					f.moveTo(d);
					f.setName(newPath.getName());
				}
				else if(oldp.isDirectory()) {
					Directory dir = oldp.getDirectory();
					dir.moveTo(d);
					dir.setName(newPath.getName());
				}
			}
		}catch(Throwable e)		{
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}
	}

	@SuppressWarnings("unused")
	private long getTotalSpace(String path) throws NativeError{
		try {
			Path p = _pathAdapter.resolve(_fs, new SplitPath(path));
			return p.getDirectory().getSize();
		}
		catch(Throwable e) {
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}
	}
	
	@SuppressWarnings("unused")
	private long getFreeSpace(String path) throws NativeError{
		try {
			Path p = _pathAdapter.resolve(_fs, new SplitPath(path));
			return p.getDirectory().getFreeSpace();
		}
		catch(Throwable e) {
			ErrorHandler.logException(e);
			throw new NativeError(-5);
		}
	}

	/**
	 * Seek and read run as one step under the stream's lock, so two calls on the same handle can't
	 * move each other's position in between. At most buf.length bytes are read.
	 */
	private int pread(RandomAccessIO rio,byte[] buf,long offset) throws IOException {
		synchronized(rio){
			rio.seek(offset);
			return Util.readBytes(rio,buf,buf.length);
		}
	}

	/**
	 * Seek and write are locked together on the stream for the same reason as pread.
	 */
	private void pwrite(RandomAccessIO rio,byte[] buf,long offset) throws IOException {
		synchronized (rio) {
			rio.seek(offset);
			rio.write(buf, 0, buf.length);
		}
	}

	/**
	 * Each unmount helper passes noThrow and remove on to its command and wraps whatever it throws
	 * in FuseException.
	 */
	private void unmountFuseStd(String mountPoint, boolean noThrow, boolean remove) throws FuseException {
		try {
			RootShellCommand.runRoot("unmount_path", mountPoint, noThrow, remove);
		} catch (Exception e) {
			throw new FuseException(e);
		}
	}

	/**
	 * Sends the same unmount_path command to edsmntd through MountdClient.
	 */
	private void unmountFuseEdsmntd(String mountPoint, boolean noThrow, boolean remove) throws FuseException {
		try {
			MountdClient.runMountd("unmount_path", mountPoint, noThrow, remove);
		} catch (Exception e) {
			throw new FuseException(e);
		}
	}

	private void unmountFuseSupersu(String mountPoint, boolean noThrow, boolean remove) throws FuseException {
		try {
			RootShellCommand.runRoot("unmount_path", mountPoint, noThrow, remove);
		} catch (Exception e) {
			throw new FuseException(e);
		}
	}


	/**
	 * Sends fuse_init with the socket path, mount arguments and id to edsmntd and releases the
	 * shell. Only after that does it call receiveChannel for the descriptor; a negative value
	 * means none arrived.
	 */
	private int fuseMountEdsmntd(int receiveSocket, String socketPath, String mountPoint, boolean openReadOnly, int uid, int gid, String debugSection) throws FuseException {
		Object[] params = new Object[]{socketPath, mountPoint, _fileSystemId, openReadOnly, uid, gid, debugSection};
		RootShell session = RootShell.acquire();
		try {
			MountdClient cmd = new MountdClient(session);
			cmd.openWithEdsmntd("eds-setup", false, false,cmd.formatCommand("fuse_init", params));
		} finally {
			RootShell.release(session);
		}

		int readChannel = receiveChannel(receiveSocket);
		if (readChannel < 0)
			throw new FuseException("Failed to get communication file descriptor from eds-setup");
		return readChannel;
	}

	/**
	 * Uses a fresh RootShell with useSuperSu set instead of the shared acquired one. It receives
	 * the descriptor, then reads the command's result before checking the descriptor, so the
	 * result is consumed even on failure.
	 */
	private int fuseMountSupersu(int receiveSocket, String socketPath, String mountPoint, boolean openReadOnly, int uid, int gid, String debugSection) throws ApplicationException, FuseException, IOException {
		RootShell session = new RootShell();
		session.useSuperSu = true;
		try {
			ShellCommand cmd = new RootShellCommand(session);
			cmd.run("fuse_init", socketPath, mountPoint, _fileSystemId, openReadOnly, uid, gid, debugSection);

			int readChannel = receiveChannel(receiveSocket);
			cmd.readLastResult();
			if (readChannel < 0)
				throw new FuseException("Failed to get communication file descriptor from eds-setup");
			return readChannel;
		} finally {
			RootShell.release(session);
		}
	}


	/**
	 * fuse_init is started first, and the descriptor is received while it runs. readLastResult in
	 * finally collects the command's result even if receiving fails, and the shell is released
	 * last.
	 */
	private int fuseMountStd(
			int receiveSocket,
			String socketPath,
			String mountPoint,
			boolean openReadOnly,
			int uid,
			int gid,
			String debugSection) throws ApplicationException, FuseException, IOException {
		RootShell session = RootShell.acquire();
		try {
			ShellCommand cmd = new RootShellCommand(session);
			cmd.run("fuse_init", socketPath, mountPoint, _fileSystemId, openReadOnly, uid, gid, debugSection);

			int readChannel;
			try {
				readChannel = receiveChannel(receiveSocket);
				if (readChannel < 0)
					throw new FuseException("Failed to get communication file descriptor from eds-setup");
			}
			finally{
				cmd.readLastResult();
			}
			return readChannel;

		} finally {
			RootShell.release(session);
		}
	}

	/**
	 * openMode values tested by open; any other value opens without truncating or seeking.
	 */
	private static final int FUSE_OPEN_TRUNCATE_MODE = 1;
	private static final int FUSE_OPEN_APPEND_MODE = 2;

	/**
	 * Runs the native loop through startFs. mount treats this thread still running after 3 s as a
	 * live file system. If startFs throws, the exception is logged and result keeps its default of
	 * 0.
	 */
	public class FuseThread extends Thread
	{
		/**
		 * Written by this thread and read by mount after join; join makes the value visible once
		 * the thread has ended.
		 */
		public int result;

		@Override
		public void run()
		{
			try {
				result = startFs();
			} catch (Throwable e) {
				ErrorHandler.logException(e);
			}
		}
	}
	
}
