package com.brinetro.eds.locations;

import com.brinetro.eds.android.dropbox.DropboxLocationSettings;
import com.brinetro.eds.android.sync.SyncInfo;
import com.brinetro.eds.fs.util.localcache.LocalCacheManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of one container, kept as JSON in the program settings under the container's id
 * (Settings.getExternalSettings). toJSON() and the String constructor are the stored form.
 */
public class ContainerSettings implements Location.LocationSettings
{
	public ContainerSettings()
	{
	}

	/**
	 * Reads the JSON made by toJSON(). Null or empty text gives the defaults.
	 */
	public ContainerSettings(String json) throws JSONException
	{
		if(json == null || json.length() == 0)
			return;
		JSONObject o = new JSONObject(json);
		autoMount = o.optBoolean("auto_mount", false);
		openReadOnly = o.optBoolean("open_read_only", false);
		searchEnabled = o.optBoolean("search_enabled", false);
		encryptionScheme = o.optString("encryption_scheme", null);
		owner = o.optString("owner", null);
		_mountPoint = o.optString("mount_point", null);
		_patternPass = o.optString("pattern_pass", null);
		_title = o.optString("title", null);
		String s = o.optString("sync_info", null);
		if(s != null)
			syncInfo = new SyncInfo(s);
		JSONObject d = o.optJSONObject("dropbox");
		if(d != null)
		{
			dropboxSettings.path = d.optString("path", null);
			dropboxSettings.initialized = d.optBoolean("initialized", false);
			dropboxSettings.modified = d.optBoolean("modified", false);
		}
	}

	public JSONObject toJSON() throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("auto_mount", autoMount);
		o.put("open_read_only", openReadOnly);
		o.put("search_enabled", searchEnabled);
		o.putOpt("encryption_scheme", encryptionScheme);
		o.putOpt("owner", owner);
		o.putOpt("mount_point", _mountPoint);
		o.putOpt("pattern_pass", _patternPass);
		o.putOpt("title", _title);
		o.put("sync_info", syncInfo.toString());
		if(dropboxSettings.path != null)
		{
			JSONObject d = new JSONObject();
			d.put("path", dropboxSettings.path);
			d.put("initialized", dropboxSettings.initialized);
			d.put("modified", dropboxSettings.modified);
			o.put("dropbox", d);
		}
		return o;
	}

	public boolean autoMount;
	public boolean openReadOnly;
	public SyncInfo syncInfo = new SyncInfo();
	public boolean searchEnabled;
	/**
	 * Null: the format's own scheme; "veracrypt" for VeraCrypt containers.
	 */
	public String encryptionScheme;
	/**
	 * The package that added the container.
	 */
	public String owner;
	/**
	 * Where the container's copy is in Dropbox (its path is null when it has none).
	 */
	public DropboxLocationSettings dropboxSettings = new DropboxLocationSettings();
	/**
	 * The local cache of a synced container while it is in use (not stored).
	 */
	public LocalCacheManager cacheManager;

	public void setMountPoint(String mountPoint)
	{
		_mountPoint = mountPoint;
	}

	public String getMountPoint()
	{
		return _mountPoint;
	}

	public void setPatternPass(String patternPass)
	{
		_patternPass = patternPass;
	}

	@Override
	public boolean isAutoMount()
	{
		return autoMount;
	}

	@Override
	public void setAutoMount(boolean val)
	{
		autoMount = val;
	}

	@Override
	public boolean isReadOnly()
	{
		return openReadOnly;
	}

	@Override
	public void setReadOnly(boolean val)
	{
		openReadOnly = val;
	}

	@Override
	public String getMountPath()
	{
		return _mountPoint;
	}

	@Override
	public void setMountPath(String val)
	{
		_mountPoint = val;
	}

	@Override
	public String getTitle()
	{
		return _title;
	}

	@Override
	public void setTitle(String title)
	{
		_title = title;
	}

	@Override
	public String getName()
	{
		return _title;
	}

	@Override
	public void setName(String title)
	{
		_title = title;
	}

	private String _mountPoint, _patternPass, _title;
}
