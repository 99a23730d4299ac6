package com.brinetro.eds.android.dropbox;

import android.app.Activity;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.locations.MountableLocation;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * The link to the user's Dropbox account: enabled in the settings, connected once a sign-in has
 * given an access token.
 */
public class DropboxManager
{
	public DropboxManager(OperationsService service)
	{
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

	public void connect(Activity activity) throws ApplicationException
	{
		throw new ApplicationException("Dropbox sign-in is not available");
	}

	public void completeConnection() throws ApplicationException
	{
		connecting = false;
	}

	/**
	 * The API client of the linked account, on the API host the settings name.
	 */
	public DbxClientV2 getClient() throws ApplicationException
	{
		if(!isConnected())
			throw new ApplicationException("Dropbox is not connected");
		String host = _settings.preferences.getString("dropbox_api_host", DbxHost.DEFAULT.getApi());
		return new DbxClientV2(DbxRequestConfig.newBuilder("eds").build(), _settings.preferences.getString("dropbox_token", null), new DbxHost(host, host, host, host));
	}

	public void refresh()
	{
	}

	public void syncLocation(MountableLocation location) throws ApplicationException
	{
		throw new ApplicationException("Dropbox sync is not available");
	}

	private final AppSettings _settings;
}
