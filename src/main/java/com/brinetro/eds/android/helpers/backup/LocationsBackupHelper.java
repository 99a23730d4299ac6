/*
 * Serialises every stored container as an id with its settings JSON inside a "locations" array.
 * The result is written to a file on external storage and read back as BackupInfo objects. The
 * text is rebuilt from a fresh LocationsManager each time, so isBackupNeeded compares the file's
 * text with the current settings.
 */
package com.brinetro.eds.android.helpers.backup;

import android.content.Context;
import android.os.Environment;

import com.brinetro.eds.Settings;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.LocationsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Backs up the settings of the stored containers to a file on the external storage
 * (eds_backup/locations.json), so that they survive the loss of the program's settings.
 */
public class LocationsBackupHelper
{
	public LocationsBackupHelper(Context context, Settings settings)
	{
		_settings = settings;
	}

	public static boolean hasBackup()
	{
		return getBackupFile().isFile();
	}

	/**
	 * @return true when the backup file is missing or differs from the current settings
	 */
	public boolean isBackupNeeded() throws IOException, JSONException
	{
		// hasBackup is checked first, so readBackup never opens a missing file. The comparison is
		// of plain strings, so any change in the JSON text counts as needing a backup.
		return !hasBackup() || !readBackup().equals(makeBackupText());
	}

	public void makeBackup() throws IOException, JSONException
	{
		File f = getBackupFile();
		File dir = f.getParentFile();
		// An existing folder passes the first check; mkdirs is tried only when the folder is
		// missing, and its failure is raised as an IOException.
		if(!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Failed creating " + dir);
		// FileOutputStream truncates the previous backup before writing.
		try(OutputStream out = new FileOutputStream(f))
		{
			out.write(makeBackupText().getBytes(StandardCharsets.UTF_8));
		}
	}

	public Collection<BackupInfo> getBackupInfos() throws IOException, JSONException
	{
		List<BackupInfo> res = new ArrayList<>();
		JSONArray a = new JSONObject(readBackup()).getJSONArray("locations");
		for(int i = 0; i < a.length(); i++)
		{
			JSONObject o = a.getJSONObject(i);
			// Settings are optional per entry and come back null when absent, but a missing id
			// throws JSONException.
			res.add(new BackupInfo(o.getString("id"), o.optString("settings", null)));
		}
		return res;
	}

	private static File getBackupFile()
	{
		return new File(new File(Environment.getExternalStorageDirectory(), "eds_backup"), "locations.json");
	}

	/**
	 * The ids of the stored containers with their settings.
	 */
	private String makeBackupText() throws JSONException
	{
		LocationsManager lm = new LocationsManager(_settings);
		// Containers are loaded from the Settings passed in, through a new manager rather than a
		// shared one.
		lm.loadStoredLocations();
		JSONArray a = new JSONArray();
		for(Object o: lm.getContainerLocations())
		{
			ContainerLocation cl = (ContainerLocation)o;
			JSONObject item = new JSONObject();
			item.put("id", cl.getId());
			item.put("settings", cl.getContainerSettings().toJSON().toString());
			a.put(item);
		}
		JSONObject res = new JSONObject();
		res.put("locations", a);
		return res.toString();
	}

	private static String readBackup() throws IOException
	{
		File f = getBackupFile();
		byte[] buf = new byte[(int)f.length()];
		try(InputStream in = new FileInputStream(f))
		{
			int n = 0;
			// read may return fewer bytes than asked, so the loop runs until the buffer is full or
			// the stream ends.
			for(int r; n < buf.length && (r = in.read(buf, n, buf.length - n)) >= 0; )
				n += r;
		}
		return new String(buf, StandardCharsets.UTF_8);
	}

	private final Settings _settings;
}
