package com.brinetro.eds.locations;

import android.content.Intent;
import android.net.Uri;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.Settings;
import com.brinetro.eds.WrongPasswordException;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.smb.SmbFS;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

/**
 * An SMB network share, reached through jcifs. Its id is the share's URI
 * ("smb://server/share/"), under which its NetworkSettings are kept as JSON in the program
 * settings; its URI adds the current folder ("smb://server/share/docs/").
 */
public class NetworkLocation implements MountableLocation, ExternalLocation
{
	public static final String URI_SCHEME = "smb";

	/**
	 * The settings of a share, as the share settings screen edits them.
	 */
	public static class NetworkSettings
	{
		public String title;
		public String server;
		public String share;
		/**
		 * Null or empty: the guest account.
		 */
		public String user;
		public String password;
		public String domain;
		/**
		 * The BSSID of the Wi-Fi network the share belongs to (it is mounted when that network
		 * connects), or null.
		 */
		public String bssid;

		JSONObject toJSON() throws JSONException
		{
			JSONObject o = new JSONObject();
			o.putOpt("title", title);
			o.putOpt("server", server);
			o.putOpt("share", share);
			o.putOpt("user", user);
			o.putOpt("password", password);
			o.putOpt("domain", domain);
			o.putOpt("bssid", bssid);
			return o;
		}

		void load(JSONObject o)
		{
			title = o.optString("title", null);
			server = o.optString("server", null);
			share = o.optString("share", null);
			user = o.optString("user", null);
			password = o.optString("password", null);
			domain = o.optString("domain", null);
			bssid = o.optString("bssid", null);
		}
	}

	/**
	 * @return "smb://server/share/" of a URI in a share
	 */
	public static Uri getShareUri(Uri uri)
	{
		String share = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0) + "/";
		return Uri.parse(URI_SCHEME + "://" + uri.getAuthority() + "/" + share);
	}

	/**
	 * A new share, to be set through getNetworkSettings().
	 */
	public NetworkLocation(Settings settings)
	{
		_settings = settings;
	}

	/**
	 * The share of the URI, with its stored settings; the URI's folder becomes the current one.
	 */
	public NetworkLocation(Uri uri, Settings settings)
	{
		_settings = settings;
		String id = getShareUri(uri).toString();
		String json = settings.getExternalSettings(id);
		if(json != null)
			try
			{
				_networkSettings.load(new JSONObject(json));
			}
			catch(JSONException e)
			{
				ErrorHandler.logException(e);
			}
		_networkSettings.server = uri.getAuthority();
		_networkSettings.share = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		setStartPath(uri.getPath());
	}

	public NetworkSettings getNetworkSettings()
	{
		return _networkSettings;
	}

	@Override
	public String getId()
	{
		return URI_SCHEME + "://" + _networkSettings.server + "/" + (_networkSettings.share == null ? "" : _networkSettings.share + "/");
	}

	@Override
	public synchronized Uri getUri()
	{
		String p = _currentPath != null ? _currentPath.getPathString() : _startPath;
		if(p == null || p.equals("/"))
			return Uri.parse(getId());
		return Uri.parse(getId() + Uri.encode(p.substring(1), "/") + "/");
	}

	@Override
	public String getTitle()
	{
		String t = _networkSettings.title;
		return t != null && t.length() > 0 ? t : _networkSettings.server + "/" + _networkSettings.share;
	}

	@Override
	public String toString()
	{
		return getUri().toString();
	}

	@Override
	public boolean isEncrypted()
	{
		return false;
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	@Override
	public synchronized boolean isMounted()
	{
		return _fs != null;
	}

	@Override
	public boolean isOpen()
	{
		return isMounted();
	}

	/**
	 * Opened in the app, a share holds its connection while it is mounted.
	 */
	@Override
	public boolean isInUse()
	{
		return isMounted();
	}

	@Override
	public void release(boolean force)
	{
		new SmbMounter().unmount(this, force);
	}

	@Override
	public boolean isDirectAccess()
	{
		return false;
	}

	@Override
	public boolean isLink()
	{
		return isMounted();
	}

	/**
	 * A share with its credentials stored (or a guest share) mounts without asking.
	 */
	@Override
	public boolean isAutoMountable()
	{
		return true;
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

	/**
	 * Connects to the share with the stored credentials.
	 * @throws WrongPasswordException when the server refuses the user or password
	 */
	public void mount() throws ApplicationException
	{
		_mountInfo.mounter.mount(this);
	}

	/**
	 * Mounts the share; errors (a wrong password: WrongPasswordException) are thrown as they are.
	 */
	@Override
	public void open()
	{
		try
		{
			mount();
		}
		catch(ApplicationException e)
		{
			throw NetworkLocation.<RuntimeException>sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T
	{
		throw (T)e;
	}

	@Override
	public synchronized void closeFileSystem(boolean force)
	{
		if(_fs != null)
			_fs.close(force);
	}

	@Override
	public synchronized FileSystem getFS() throws IOException
	{
		if(_fs == null)
			throw new IOException("The network share is not mounted");
		return _fs;
	}

	@Override
	public synchronized Path getCurrentPath()
	{
		if(_fs == null)
			return null;
		if(_currentPath == null)
			_currentPath = _fs.getPath(_startPath == null ? "/" : _startPath);
		return _currentPath;
	}

	@Override
	public synchronized void setCurrentPath(Path path)
	{
		_currentPath = path;
	}

	/**
	 * @param path the folder in the share to start at
	 */
	public synchronized void setStartPath(String path)
	{
		_startPath = path == null ? null : getPathInShare(path);
		_currentPath = null;
	}

	@Override
	public Path getRootPath()
	{
		return getCurrentPath() == null ? null : _fs.getRootPath();
	}

	@Override
	public LocationSettings getSyncState()
	{
		return new LocationSettings()
		{
			@Override
			public String getPassword()
			{
				return _networkSettings.password;
			}
		};
	}

	@Override
	public void saveSettings()
	{
		try
		{
			_settings.setExternalSettings(getId(), _networkSettings.toJSON().toString());
		}
		catch(JSONException e)
		{
			ErrorHandler.logException(e);
		}
	}

	void setManager(LocationsManager manager)
	{
		_manager = manager;
	}

	/**
	 * Connects to the share (listing its root checks the credentials) and drops the connection.
	 */
	public static class SmbMounter implements MountableLocation.Mounter
	{
		@Override
		public void mount(MountableLocation location) throws ApplicationException
		{
			NetworkLocation nl = (NetworkLocation)location;
			NetworkSettings ns = nl._networkSettings;
			NtlmPasswordAuthentication auth = ns.user == null || ns.user.length() == 0 ? null : new NtlmPasswordAuthentication(ns.domain, ns.user, ns.password);
			try
			{
				SmbFile root = auth == null ? new SmbFile(nl.getId()) : new SmbFile(nl.getId(), auth);
				root.listFiles();
			}
			catch(SmbAuthException e)
			{
				throw new WrongPasswordException();
			}
			catch(IOException e)
			{
				throw new ApplicationException("Failed connecting to " + nl.getId(), e);
			}
			synchronized(nl)
			{
				nl._fs = new SmbFS(nl.getId(), auth);
				nl._currentPath = null;
			}
			LocationsManager.sendLocationBroadcast(nl._manager == null ? null : nl._manager.context, LocationsManager.BROADCAST_LOCATION_OPEN, nl);
		}

		@Override
		public void unmount(MountableLocation location, boolean force)
		{
			NetworkLocation nl = (NetworkLocation)location;
			synchronized(nl)
			{
				if(nl._fs == null)
					return;
				nl._fs.close(force);
				nl._fs = null;
				nl._currentPath = null;
			}
			LocationsManager.sendLocationBroadcast(nl._manager == null ? null : nl._manager.context, LocationsManager.BROADCAST_LOCATION_CLOSE, nl);
		}
	}

	/**
	 * @return the part of a URI path after the share name ("/share/docs" gives "/docs")
	 */
	private String getPathInShare(String uriPath)
	{
		String p = uriPath.startsWith("/") ? uriPath.substring(1) : uriPath;
		int i = p.indexOf('/');
		String res = i < 0 ? "/" : p.substring(i);
		if(res.length() > 1 && res.endsWith("/"))
			res = res.substring(0, res.length() - 1);
		return res;
	}

	private final Settings _settings;
	private final NetworkSettings _networkSettings = new NetworkSettings();
	private final MountInfo _mountInfo = new MountInfo();
	{
		_mountInfo.mounter = new SmbMounter();
	}
	private LocationsManager _manager;
	private SmbFS _fs;
	private Path _currentPath;
	private String _startPath;
}
