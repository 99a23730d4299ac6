package com.brinetro.eds.android.dropbox;

import android.app.Activity;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.locations.SyncableContainerBasedLocation;
import com.brinetro.eds.android.receivers.SyncCheckAlarmReceiver;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.android.sync.SyncInfo;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.ContainerSettings;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.MountableLocation;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.util.List;

import dropboxstub.DropboxSignIn;
import mount.Container;

/**
 * The link to the user's Dropbox account: enabled in the settings ("dropbox_enabled"), connected
 * once the sign-in has given an access token. Containers imported from Dropbox are synced with
 * their Dropbox copy through SyncableContainerBasedLocation.
 */
public class DropboxManager
{
	public static final String APP_KEY = "eds";

	public DropboxManager(OperationsService service)
	{
		_service = service;
		_settings = new AppSettings(service);
	}

	public boolean connecting;

	public boolean isEnabled()
	{
		return _settings.preferences.getBoolean("dropbox_enabled", false);
	}

	public boolean isConnected()
	{
		return _settings.preferences.getString("dropbox_token", null) != null;
	}

	/**
	 * Starts the sign-in. Its result is taken by completeConnection when the screen comes back.
	 */
	public void connect(Activity activity)
	{
		connecting = true;
		DropboxSignIn.startOAuth2Authentication(activity, APP_KEY);
	}

	public void completeConnection() throws ApplicationException
	{
		connecting = false;
		String token = DropboxSignIn.getOAuth2Token();
		if(token == null)
			throw new ApplicationException("The Dropbox sign-in was not completed");
		_settings.preferences.edit().putString("dropbox_token", token).commit();
	}

	/**
	 * The API client of the linked account. A "dropbox_api_host" setting ("host:port") points it at
	 * an API server of that address, spoken to in plain HTTP (such as a test server on loopback).
	 */
	public DbxClientV2 getClient() throws ApplicationException
	{
		String token = _settings.preferences.getString("dropbox_token", null);
		if(token == null)
			throw new ApplicationException("Dropbox is not connected");
		final String address = _settings.preferences.getString("dropbox_api_host", null);
		DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder(APP_KEY);
		if(address == null)
			return new DbxClientV2(config.build(), token);
		// The SDK makes "https://host/..." URLs of a host without a port.
		final String host = address.replaceFirst(":.*", "");
		config.withHttpRequestor(new HttpRequestor()
		{
			@Override
			public Response doGet(String url, Iterable<Header> headers) throws IOException
			{
				return StandardHttpRequestor.INSTANCE.doGet(plain(url), headers);
			}

			@Override
			public Uploader startPost(String url, Iterable<Header> headers) throws IOException
			{
				return StandardHttpRequestor.INSTANCE.startPost(plain(url), headers);
			}

			@Override
			public Uploader startPut(String url, Iterable<Header> headers) throws IOException
			{
				return StandardHttpRequestor.INSTANCE.startPut(plain(url), headers);
			}

			private String plain(String url)
			{
				return url.replace("https://" + host + "/", "http://" + address + "/");
			}
		});
		return new DbxClientV2(config.build(), token, new DbxHost(host, host, host, host));
	}

	/**
	 * Turns sync on for the containers whose Dropbox settings were changed (just imported: their
	 * local copy is then fetched whole), schedules the periodic sync checks while synced containers
	 * exist, and syncs them.
	 */
	public void refresh()
	{
		boolean synced = false;
		for(ContainerLocation cl: (List<ContainerLocation>) _service.locationManager.getContainerLocations())
		{
			ContainerSettings cs = cl.getContainerSettings();
			if(cs.dropboxSettings.path != null && cs.dropboxSettings.modified)
			{
				cs.dropboxSettings.modified = false;
				cs.syncInfo.enabled = true;
				SyncableContainerBasedLocation loc = getSyncedLocation(cl);
				loc.getSyncState().keepCompleteLocalCache = true;
				loc.saveSettings();
			}
			synced |= cs.syncInfo.enabled;
		}
		if(synced)
			SyncCheckAlarmReceiver.schedule(_service);
		_service.syncManager.checkSync();
	}

	/**
	 * Syncs the container with its Dropbox copy, first taking the choice made for a sync conflict
	 * (SyncInfo.conflictResolution) as the one for this sync. A new conflict shows its
	 * notification.
	 */
	public void syncLocation(MountableLocation location)
	{
		ContainerLocation cl = (ContainerLocation) location;
		SyncInfo si = cl.getContainerSettings().syncInfo;
		SyncableContainerBasedLocation loc = getSyncedLocation(cl);
		if(si.conflictResolution != 0)
		{
			loc.getSyncState().syncConflictType = si.conflictResolution;
			si.conflictResolution = 0;
			loc.saveSettings();
		}
		loc.loadCacheState();
		cl.getContainerSettings().cacheManager = loc.state.cacheManager;
		loc.resolveSyncConflict();
	}

	/**
	 * The container as a synced location: its local copy is the container file, its remote copy
	 * the file at its Dropbox path.
	 */
	private SyncableContainerBasedLocation getSyncedLocation(final ContainerLocation cl)
	{
		final DropboxContainer remote = new DropboxContainer(this, cl.getContainerSettings().dropboxSettings.path);
		return new SyncableContainerBasedLocation(cl, remote, _service, _settings)
		{
			@Override
			public Location getContainerLocation()
			{
				return cl;
			}

			@Override
			public Container getRemoteContainer()
			{
				return remote;
			}
		};
	}

	private final OperationsService _service;
	private final AppSettings _settings;
}
