/*
 * Wraps the app's default SharedPreferences: each getter reads one key with a fixed default, and
 * each setter writes one key and commits it at once. Some flags are not stored but derived from
 * other values: auto-mount and sync are on when their mode numbers are non-zero, and debug is on
 * when debug_log is true. getSettings builds a new wrapper on each call, and every wrapper reads
 * the same default preferences of the application.
 */
package com.brinetro.eds.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.brinetro.eds.LocationShortcut;
import com.brinetro.eds.MountOptions;
import com.brinetro.eds.Settings;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.settings.SettingsCommon;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The program settings, kept in the app's default shared preferences.
 */
public class AppSettings implements Settings
{
	public static AppSettings getSettings(Context context)
	{
		// No instance is cached, so values are read fresh from the preferences on each getter
		// call.
		return new AppSettings(context);
	}

	/**
	 * Two panes on a large screen in landscape.
	 */
	public static boolean isWideLayout(AppSettings settings, Context context)
	{
		Configuration c = context.getResources().getConfiguration();
		// screenLayout packs several values, so the size bits are masked out before the compare;
		// large and extra-large both pass, while a large screen in portrait gives false.
		return c.orientation == Configuration.ORIENTATION_LANDSCAPE && (c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public AppSettings(Context context)
	{
		// Keeping the application context means the settings do not hold on to the activity or
		// service that made them.
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	public final Context context;
	public final SharedPreferences preferences;

	public boolean isDebugLogDisabled()
	{
		// The stored flag means logging is on, so the result is its negation; with the key absent
		// this returns true.
		return !preferences.getBoolean("debug_log", false);
	}

	/**
	 * @return "extension mime-type" lines that override the system's types
	 */
	public String getExtensionsMimeMapString()
	{
		return preferences.getString("ext_mime_map", "");
	}

	public LocationShortcut getLocationShortcut(int widgetId)
	{
		String loc = preferences.getString("widget_location_" + widgetId, null);
		// Only the location key decides whether a shortcut exists; a missing title just becomes an
		// empty string.
		if(loc == null)
			return null;
		LocationShortcut sc = new LocationShortcut();
		sc.location = loc;
		sc.title = preferences.getString("widget_title_" + widgetId, "");
		return sc;
	}

	@Override
	public void setLocationShortcut(int widgetId, LocationShortcut shortcut)
	{
		// Both keys go into one editor and one commit, so they are written together.
		preferences.edit().putString("widget_location_" + widgetId, shortcut.location).putString("widget_title_" + widgetId, shortcut.title).commit();
	}

	/**
	 * The key that protects the passwords kept in the settings; made at random on first use.
	 */
	public SecureBuffer getSettingsProtectionKey() throws SettingsCommon.InvalidSettingsPassword
	{
		String key = preferences.getString("settings_protection_key", null);
		if(key == null)
		{
			// On the first call 32 random bytes are made and stored as Base64 without line breaks;
			// later calls decode that same text, so the key stays fixed until the preference is
			// removed.
			byte[] k = new byte[32];
			new SecureRandom().nextBytes(k);
			key = Base64.encodeToString(k, Base64.NO_WRAP);
			// commit writes at once, so the stored key exists before the caller uses it.
			preferences.edit().putString("settings_protection_key", key).commit();
		}
		// Each call returns a new SecureBuffer over freshly decoded bytes.
		return new SecureBuffer(Base64.decode(key, Base64.NO_WRAP));
	}

	public boolean shouldUseRoot()
	{
		return preferences.getBoolean("use_root", false);
	}

	/**
	 * @return the su command; a setting points it at a stand-in where the device has none
	 */
	public String getSuPath()
	{
		return preferences.getString("su_path", "su");
	}

	/**
	 * @return the setup tool to install, empty for the one in the app's data folder
	 */
	public String getSetupToolPath()
	{
		return preferences.getString("setup_tool_path", "");
	}

	/**
	 * @return the server the kernel module is downloaded from
	 */
	public String getKernelModuleServerUrl()
	{
		return preferences.getString("kernel_module_server_url", "https://downloads.vendor.example");
	}

	/**
	 * @return 4 for a SuperSU shell
	 */
	public int getRootShellMode()
	{
		return preferences.getInt("root_shell_mode", 0);
	}

	@Override
	public boolean isScreenSecure()
	{
		return preferences.getBoolean("screen_secure", false);
	}

	@Override
	public boolean isAutoLockEnabled()
	{
		return preferences.getBoolean("auto_lock", false);
	}

	@Override
	public String getLanguage()
	{
		return preferences.getString("language", "");
	}

	@Override
	public boolean isAutoMountEnabled()
	{
		// Auto-mount is on for any non-zero mode; because the mode defaults to 1, it is on until a
		// 0 is stored.
		return getAutoMountMode() != 0;
	}

	@Override
	public boolean isSyncEnabled()
	{
		// Same rule for sync: sync_network_type defaults to 1, so sync is on unless 0 is stored.
		return getSyncNetworkType() != 0;
	}

	@Override
	public boolean isBackgroundOperationEnabled()
	{
		return preferences.getBoolean("background_operation", true);
	}

	@Override
	public String getStringValue(String name)
	{
		// Gives null for an absent key, unlike most getters here, which supply a default.
		return preferences.getString(name, null);
	}

	@Override
	public void setStringValue(String name, String value)
	{
		preferences.edit().putString(name, value).commit();
	}

	@Override
	public boolean isAutoLockOnScreenOff()
	{
		return preferences.getBoolean("auto_lock_on_screen_off", false);
	}

	@Override
	public String getTheme()
	{
		return preferences.getString("theme", "");
	}

	@Override
	public File getContainersDir()
	{
		return context.getFilesDir();
	}

	@Override
	public File getTempDir()
	{
		String wd = getWorkDir();
		// An empty work_dir falls back to the app's cache folder; any other text is taken as a
		// folder path without checking that it exists.
		return wd.length() > 0 ? new File(wd) : context.getCacheDir();
	}

	@Override
	public File getLogDir()
	{
		return context.getFilesDir();
	}

	@Override
	public File getMountDir()
	{
		// The default, the "mnt" folder under the app's files folder, is rebuilt on each call and
		// used only while no mount_dir is stored.
		return new File(preferences.getString("mount_dir", new File(context.getFilesDir(), "mnt").getPath()));
	}

	@Override
	public File getCacheDir()
	{
		return context.getCacheDir();
	}

	@Override
	public boolean isSmbAutoMountEnabled()
	{
		return preferences.getBoolean("smb_auto_mount", true);
	}

	@Override
	public int getAutoMountMode()
	{
		return preferences.getInt("auto_mount_mode", 1);
	}

	@Override
	public boolean isNotificationEnabled()
	{
		return preferences.getBoolean("notifications", true);
	}

	@Override
	public String getDefaultMountOptions()
	{
		return preferences.getString("mount_options", "");
	}

	@Override
	public String getEncryptionAlgorithm()
	{
		return preferences.getString("encryption_algorithm", "aes");
	}

	@Override
	public boolean isDebugEnabled()
	{
		// Reads the same key as isDebugLogDisabled, so the two always return opposite values.
		return !isDebugLogDisabled();
	}

	@Override
	public int getUpdateInterval()
	{
		return preferences.getInt("update_interval", 0);
	}

	@Override
	public MountOptions getMountOptions()
	{
		// The stored options text is parsed again on each call, so changes show up at once.
		return new MountOptions(getDefaultMountOptions());
	}

	/**
	 * @return the URI strings of the locations the user added, one a line in "stored_locations"
	 */
	@Override
	public List getStoredLocations()
	{
		String s = preferences.getString("stored_locations", "");
		// Entries are one per line, so "a\nb" gives two; the empty case is handled apart because
		// splitting an empty string gives a list holding one empty string. The result is a new
		// list, so changing it leaves the stored value alone.
		return s.length() == 0 ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(s.split("\n")));
	}

	@Override
	public void removeValue(String name)
	{
		preferences.edit().remove(name).commit();
	}

	@Override
	public void setSecureStringValue(String name, String value)
	{
		// Writes through setStringValue, so the value is stored under name as given.
		setStringValue(name, value);
	}

	@Override
	public void setSortMode(int mode)
	{
		preferences.edit().putInt("sort_mode", mode).commit();
	}

	@Override
	public void setSettingsVersion(int version)
	{
		preferences.edit().putInt("settings_version", version).commit();
	}

	@Override
	public int getFileBrowserViewMode()
	{
		return preferences.getInt("file_browser_view_mode", 0);
	}

	@Override
	public boolean isShowPreviewsEnabled()
	{
		return preferences.getBoolean("show_previews", true);
	}

	@Override
	public int getSortMode()
	{
		return preferences.getInt("sort_mode", 0);
	}

	@Override
	public boolean isSortFoldersFirst()
	{
		return preferences.getBoolean("sort_folders_first", true);
	}

	/**
	 * @return milliseconds, 0 when containers are never closed for inactivity
	 */
	@Override
	public int getMaxInactivityTime()
	{
		return preferences.getInt("max_inactivity_time", 0);
	}

	/**
	 * @return megabytes
	 */
	@Override
	public int getMaxTempFileSize()
	{
		return preferences.getInt("max_temp_file_size", 5);
	}

	@Override
	public boolean isWipeTempFilesEnabled()
	{
		return preferences.getBoolean("wipe_temp_files", false);
	}

	@Override
	public int getThumbnailSize()
	{
		return preferences.getInt("thumbnail_size", 64);
	}

	@Override
	public int getSettingsVersion()
	{
		// A preferences file that never had a version stored reads as 0.
		return preferences.getInt("settings_version", 0);
	}

	@Override
	public boolean isExternalViewerEnabled()
	{
		return preferences.getBoolean("external_viewer", true);
	}

	@Override
	public boolean isFileServerDisabled()
	{
		return preferences.getBoolean("disable_file_server", false);
	}

	@Override
	public String getWorkDir()
	{
		return preferences.getString("work_dir", "");
	}

	@Override
	public int getBackupMode()
	{
		return preferences.getInt("backup_mode", 0);
	}

	@Override
	public boolean isBackupDisabled()
	{
		return preferences.getBoolean("disable_backup", false);
	}

	@Override
	public boolean alwaysForceClose()
	{
		return preferences.getBoolean("always_force_close", false);
	}

	@Override
	public boolean isUnmountAllEnabled()
	{
		return preferences.getBoolean("unmount_all", true);
	}

	@Override
	public int getLastNoticeVersion()
	{
		return preferences.getInt("last_notice_version", 0);
	}

	@Override
	public boolean isUnmountOnStopEnabled()
	{
		return preferences.getBoolean("unmount_on_stop", true);
	}

	@Override
	public int getMountMode()
	{
		return preferences.getInt("mount_mode", 0);
	}

	@Override
	public boolean isDeviceAccessRestricted()
	{
		return preferences.getBoolean("restrict_device_access", true);
	}

	@Override
	public boolean isForceUnmount()
	{
		return preferences.getBoolean("force_unmount", false);
	}

	@Override
	public int getRecordsSortMode()
	{
		return preferences.getInt("records_sort_mode", 0);
	}

	@Override
	public void setRecordsSortMode(int mode)
	{
		preferences.edit().putInt("records_sort_mode", mode).commit();
	}

	@Override
	public int getSyncNetworkType()
	{
		// Default 1, which is why isSyncEnabled is true until a 0 is stored here.
		return preferences.getInt("sync_network_type", 1);
	}

	@Override
	public String getExternalSettings(String id)
	{
		// Per-location settings live under "location_settings_" plus the id as unparsed JSON text;
		// absent ones give null.
		return preferences.getString("location_settings_" + id, null);
	}

	@Override
	public void setExternalSettings(String id, String json)
	{
		preferences.edit().putString("location_settings_" + id, json).commit();
	}

	@Override
	public int getWorkaroundMethod()
	{
		return preferences.getInt("workaround_method", 0);
	}
}
