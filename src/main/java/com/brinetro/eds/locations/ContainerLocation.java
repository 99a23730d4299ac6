package com.brinetro.eds.locations;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.ContainerTypes;
import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.ExternalProgramFailedException;
import com.brinetro.eds.Settings;
import com.brinetro.eds.UnmountFailedException;
import com.brinetro.eds.android.errors.MountPathDoesNotExistException;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.backup.BackupInfo;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.fs.util.localcache.LocalCacheManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mount.Container;
import rootshell.RootShellCommand;

/**
 * An encrypted container file (TrueCrypt or VeraCrypt) in another location. Opening it with its
 * password gives its FAT file system. Its id is the URI of the container file, and its settings
 * (ContainerSettings) are kept as JSON in the program settings under that id.
 */
public class ContainerLocation implements MountableLocation, Container, ExternalLocation
{
	public static final String URI_SCHEME = "eds-container";
	public static final String URI_PARAM_LOCATION = "location";

	/**
	 * @return "eds-container:///innerPath?location=containerFileUri"
	 */
	public static Uri makeUri(String containerFileUri, String innerPath)
	{
		return new Uri.Builder().scheme(URI_SCHEME).authority("").path(innerPath == null || innerPath.length() == 0 ? "/" : innerPath).appendQueryParameter(URI_PARAM_LOCATION, containerFileUri).build();
	}

	/**
	 * A container at a path of the device or at a URI, without a context (no broadcasts).
	 */
	public ContainerLocation(LocationPath path, Settings settings)
	{
		this(path.getUri().getScheme().equals(NetworkLocation.URI_SCHEME) ? new NetworkLocation(path.getUri(), settings) : new DeviceLocation(path.toString(), "/", path.getUri().getPath()), settings, null);
	}

	/**
	 * @param containerFile a location whose current path is the container file
	 */
	public ContainerLocation(Location containerFile, Context context)
	{
		this(containerFile, new AppSettings(context), context);
	}

	/**
	 * @param options unused, may be null
	 */
	public ContainerLocation(Location containerFile, Object options, Context context, Settings settings)
	{
		this(containerFile, settings, context);
	}

	ContainerLocation(Location containerFile, Settings settings, Context context)
	{
		_base = containerFile;
		_settings = settings;
		_context = context;
		_id = containerFile.getUri().toString();
	}

	@Override
	public Uri getUri()
	{
		return makeUri(_id, _currentPath == null ? _startPath : _currentPath.getPathString());
	}

	@Override
	public String getId()
	{
		return _id;
	}

	/**
	 * @return the location of the container file (its current path is the file)
	 */
	public Location getBaseLocation()
	{
		return _base;
	}

	@Override
	public String getTitle()
	{
		String title = getContainerSettings().getTitle();
		return title != null ? title : Uri.parse(_id).getLastPathSegment();
	}

	@Override
	public String toString()
	{
		return getUri().toString();
	}

	@Override
	public boolean isEncrypted()
	{
		return true;
	}

	@Override
	public synchronized boolean isReadOnly()
	{
		if(_container != null)
			return _openedReadOnly;
		return _readOnly || getContainerSettings().openReadOnly;
	}

	@Override
	public synchronized void setReadOnly(boolean readOnly)
	{
		_readOnly = readOnly;
	}

	@Override
	public synchronized boolean isOpen()
	{
		return _container != null;
	}

	/**
	 * Mounted means mounted into the device's file system through its mounter; a container
	 * opened only in the app is open, not mounted.
	 */
	@Override
	public synchronized boolean isMounted()
	{
		return _mountInfo.mounter instanceof RootMounter && ((RootMounter)_mountInfo.mounter).getMountPoint() != null;
	}

	/**
	 * Opened in the app (without mounting), a container holds its file while it is open.
	 */
	@Override
	public boolean isInUse()
	{
		return isOpen();
	}

	@Override
	public void release(boolean force)
	{
		closeFileSystem(force);
	}

	@Override
	public boolean isDirectAccess()
	{
		return false;
	}

	@Override
	public boolean isLink()
	{
		return isOpen();
	}

	@Override
	public boolean isAutoMountable()
	{
		return !isPasswordRequired() && !isKeyFileRequired();
	}

	/**
	 * The program keeps no container passwords, so opening always asks for one.
	 */
	public boolean isPasswordRequired()
	{
		return true;
	}

	public boolean isKeyFileRequired()
	{
		return false;
	}

	@Override
	public Intent getOpenIntent()
	{
		return null;
	}

	@Override
	public MountInfo getMountInfo()
	{
		return _mountInfo;
	}

	@Override
	public boolean isSyncing()
	{
		LocalCacheManager cm = getContainerSettings().cacheManager;
		return cm != null && cm.isBusy();
	}

	@Override
	public boolean isSynced()
	{
		return getContainerSettings().syncInfo.enabled;
	}

	/**
	 * Keeps the password for open().
	 */
	@Override
	public synchronized void setSecret(SecureBuffer secret)
	{
		_secret = secret;
	}

	/**
	 * Opens with the password given to setSecret. Errors (a wrong password: WrongPasswordException)
	 * are thrown as they are.
	 */
	@Override
	public void open()
	{
		try
		{
			open(_secret);
		}
		catch(Throwable e)
		{
			throw ContainerLocation.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * Opens the container file (mounting the share that holds it if needed), decrypts its header
	 * with the password and opens its file system, read-only when setReadOnly or the "open
	 * read-only" setting asks for it. Does nothing if the container is open.
	 * @throws com.brinetro.eds.WrongPasswordException when the password does not open it
	 */
	public synchronized void open(SecureBuffer password) throws IOException, ApplicationException
	{
		if(_container != null)
			return;
		if(_base instanceof MountableLocation && !((MountableLocation)_base).isMounted())
			((MountableLocation)_base).getMountInfo().mounter.mount((MountableLocation)_base);
		boolean readOnly = _readOnly || getContainerSettings().openReadOnly || _base.isReadOnly();
		RandomAccessIO io = _base.getCurrentPath().getFile().getRandomAccessIO(readOnly ? File.AccessMode.Read : File.AccessMode.ReadWrite);
		// A synced container's local copy that is not complete yet fetches the blocks it lacks.
		LocalCacheManager cm = getContainerSettings().cacheManager;
		if(cm != null && !cm.isLocalCopyComplete())
			io = cm.wrapLocalIO(io);
		EdsContainer container;
		try
		{
			container = EdsContainer.open(io, getContainerType(), password, openKeyFiles(), 0);
			_fs = container.getFileSystem(readOnly);
		}
		catch(IOException | ApplicationException | RuntimeException e)
		{
			io.close();
			throw e;
		}
		_container = container;
		_openedReadOnly = readOnly;
		_mountInfo = new MountInfo();
		_mountInfo.mounter = new RootMounter();
		_currentPath = null;
		if(_startPath != null && _startPath.length() > 1)
			try
			{
				_currentPath = _fs.getPath(_startPath);
			}
			catch(IOException e)
			{
				ErrorHandler.logException(e);
			}
		updateLastActivityTime();
		LocationsManager.sendLocationBroadcast(getContext(), LocationsManager.BROADCAST_LOCATION_OPEN, this);
	}

	/**
	 * Opens the container and, when mounting is on (Settings.getMountMode() != 0), mounts it at its
	 * mount point through its mounter.
	 */
	public void mount(SecureBuffer password) throws IOException, ApplicationException
	{
		open(password);
		if(_settings.getMountMode() != 0)
			try
			{
				_mountInfo.mounter.mount(this);
			}
			catch(ApplicationException e)
			{
				closeFileSystem(true);
				throw e;
			}
	}

	/**
	 * Checks that the mount point exists when mounting is on and a mount point is set.
	 */
	public void prepareMount() throws ApplicationException
	{
		String mp = getContainerSettings().getMountPoint();
		if(_settings.getMountMode() != 0 && mp != null && mp.length() > 0 && !new java.io.File(mp).isDirectory())
			throw new MountPathDoesNotExistException(_context);
	}

	/**
	 * @return the folder the container is mounted at: its mount point setting, or a folder named
	 * after the container in the program's mount folder
	 */
	public String getMountPoint()
	{
		String mp = getContainerSettings().getMountPoint();
		if(mp != null && mp.length() > 0)
			return mp;
		return StdFs.makePath(_settings.getMountDir().getPath(), getTitle()).getPathString();
	}

	/**
	 * Closes the file system and the container file. Sends the close broadcast, and the
	 * all-containers-closed one when no container of the manager is open any more.
	 */
	@Override
	public void closeFileSystem(boolean force)
	{
		synchronized(this)
		{
			if(_container == null)
				return;
			try
			{
				_container.close();
			}
			catch(IOException e)
			{
				ErrorHandler.logException(e);
			}
			_container = null;
			_fs = null;
			_currentPath = null;
		}
		Context ctx = getContext();
		LocationsManager.sendLocationBroadcast(ctx, LocationsManager.BROADCAST_LOCATION_CLOSE, this);
		if(_manager == null || !_manager.hasOpenContainers())
			LocationsManager.sendLocationBroadcast(ctx, LocationsManager.BROADCAST_ALL_CONTAINERS_CLOSED, null);
	}

	@Override
	public synchronized FileSystem getFS() throws IOException
	{
		if(_fs == null)
			throw new IOException("The container is not open");
		updateLastActivityTime();
		return _fs;
	}

	/**
	 * @return the current folder in the container, its root when none was set; null when closed
	 */
	@Override
	public synchronized Path getCurrentPath()
	{
		if(_fs == null)
			return null;
		updateLastActivityTime();
		if(_currentPath == null)
			try
			{
				_currentPath = _fs.getRootPath();
			}
			catch(IOException e)
			{
				ErrorHandler.logException(e);
			}
		return _currentPath;
	}

	@Override
	public synchronized void setCurrentPath(Path path)
	{
		updateLastActivityTime();
		_currentPath = path;
	}

	/**
	 * @param innerPath the folder to start at when the container opens (a path of its file system)
	 */
	public synchronized void setStartPath(String innerPath)
	{
		_startPath = innerPath;
		if(_fs != null && innerPath != null && innerPath.length() > 1)
			try
			{
				_currentPath = _fs.getPath(innerPath);
			}
			catch(IOException e)
			{
				ErrorHandler.logException(e);
			}
	}

	/**
	 * @return the path of the container file
	 */
	@Override
	public Path getRootPath()
	{
		return _base.getCurrentPath();
	}

	/**
	 * What the program knows of the container besides its settings.
	 */
	public static class State
	{
		/**
		 * What mounted the container (for example the kernel module's record of it), or null.
		 */
		public Object mount;
	}

	public State getState()
	{
		return _state;
	}

	/**
	 * @return the elapsedRealtime (ms) of the last use of the open container
	 */
	public long getLastActivityTime()
	{
		return _lastActivityTime;
	}

	public void updateLastActivityTime()
	{
		_lastActivityTime = SystemClock.elapsedRealtime();
	}

	public synchronized EdsContainer getEdsContainer()
	{
		return _container;
	}

	/**
	 * The open container; for a closed one, a container of the type its file name tells before
	 * any password (".hc" and ".vc" VeraCrypt, else TrueCrypt).
	 */
	public EdsContainer getVolume()
	{
		EdsContainer c = getEdsContainer();
		if(c != null)
			return c;
		String name = getTitle().toLowerCase(Locale.ROOT);
		return EdsContainer.unopened(name.endsWith(".hc") || name.endsWith(".vc") ? ContainerTypes.VERACRYPT : ContainerTypes.TRUECRYPT);
	}

	/**
	 * Keyfiles used by the next open (read from their paths).
	 */
	public synchronized void setKeyFiles(List<Path> keyFiles)
	{
		_keyFiles = keyFiles;
	}

	public synchronized ContainerSettings getContainerSettings()
	{
		if(_containerSettings == null)
		{
			try
			{
				_containerSettings = new ContainerSettings(_settings.getExternalSettings(_id));
			}
			catch(JSONException e)
			{
				ErrorHandler.logException(e);
				_containerSettings = new ContainerSettings();
			}
		}
		return _containerSettings;
	}

	@Override
	public ContainerSettings getOptions()
	{
		return getContainerSettings();
	}

	@Override
	public ContainerSettings getSyncState()
	{
		return getContainerSettings();
	}

	@Override
	public void saveSettings()
	{
		try
		{
			saveExternalSettings();
		}
		catch(IOException e)
		{
			ErrorHandler.logException(e);
		}
	}

	public void saveExternalSettings() throws IOException
	{
		try
		{
			_settings.setExternalSettings(_id, getContainerSettings().toJSON().toString());
		}
		catch(JSONException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * The container file holds no settings of the program, so there is nothing to write in it.
	 */
	public void saveInternalSettings() throws IOException
	{
	}

	/**
	 * Makes the settings stored for this container the ones of the backup, when none are stored
	 * (after the program's settings were lost).
	 */
	public synchronized void applyBackupInfo(BackupInfo info)
	{
		if(_settings.getExternalSettings(_id) != null || info.settings == null)
			return;
		try
		{
			_containerSettings = new ContainerSettings(info.settings);
		}
		catch(JSONException e)
		{
			ErrorHandler.logException(e);
		}
	}

	/**
	 * @return the package of the program that added the container
	 */
	public String getOwner()
	{
		return _context == null ? null : _context.getPackageName();
	}

	@Override
	public boolean supportsPartialUpload()
	{
		return true;
	}

	@Override
	public boolean supportsPartialSync()
	{
		return true;
	}

	@Override
	public void enableSync(Uri uri)
	{
		getContainerSettings().syncInfo.enabled = true;
		saveSettings();
	}

	@Override
	public void disableSync(Uri uri)
	{
		getContainerSettings().syncInfo.enabled = false;
		saveSettings();
	}

	void setManager(LocationsManager manager)
	{
		_manager = manager;
	}

	/**
	 * Mounts the open container at its mount point and unmounts it, through the root setup tool
	 * ("mount_device(file, mount point, read-only)", "unmount_path(mount point, force, remove)").
	 */
	public static class RootMounter implements MountableLocation.Mounter
	{
		@Override
		public void mount(MountableLocation location) throws ApplicationException
		{
			ContainerLocation cl = (ContainerLocation)location;
			String mountPoint = cl.getMountPoint();
			RootShellCommand.execute("mount_device", cl.getRootPath().getPathString(), mountPoint, cl.isReadOnly());
			_mountPoint = mountPoint;
		}

		@Override
		public void unmount(MountableLocation location, boolean force) throws UnmountFailedException
		{
			location.closeFileSystem(force);
			if(_mountPoint == null)
				return;
			try
			{
				RootShellCommand.execute("unmount_path", _mountPoint, force, false);
				_mountPoint = null;
			}
			catch(ExternalProgramFailedException e)
			{
				if(!force)
					throw new UnmountFailedException(e);
				_mountPoint = null;
			}
		}

		/**
		 * @return where the container is mounted, null when it is not
		 */
		public String getMountPoint()
		{
			return _mountPoint;
		}

		private String _mountPoint;
	}

	private Context getContext()
	{
		return _context != null ? _context : (_manager != null ? _manager.context : null);
	}

	private com.brinetro.eds.ContainerType getContainerType()
	{
		String scheme = getContainerSettings().encryptionScheme;
		if("veracrypt".equalsIgnoreCase(scheme))
			return ContainerTypes.VERACRYPT;
		if("truecrypt".equalsIgnoreCase(scheme))
			return ContainerTypes.TRUECRYPT;
		return null;
	}

	private List<InputStream> openKeyFiles() throws IOException
	{
		if(_keyFiles == null || _keyFiles.isEmpty())
			return null;
		List<InputStream> res = new ArrayList<>();
		for(Path p: _keyFiles)
			res.add(p.getFile().getInputStream());
		return res;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T
	{
		throw (T)e;
	}

	private final Location _base;
	private final Settings _settings;
	private final Context _context;
	private final String _id;
	private LocationsManager _manager;
	private ContainerSettings _containerSettings;
	private EdsContainer _container;
	private FileSystem _fs;
	private Path _currentPath;
	private String _startPath;
	private SecureBuffer _secret;
	private List<Path> _keyFiles;
	private boolean _readOnly, _openedReadOnly;
	private MountInfo _mountInfo = new MountInfo();
	private final State _state = new State();
	private volatile long _lastActivityTime;
}
