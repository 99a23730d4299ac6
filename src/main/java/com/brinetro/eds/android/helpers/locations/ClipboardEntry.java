package com.brinetro.eds.android.helpers.locations;

import android.net.Uri;

import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Files copied or cut in a location, carried as text through the system clipboard. toString()
 * gives the text; LocationsManager.getClipboardEntry reads it back.
 */
public class ClipboardEntry
{
	/**
	 * @param manager the manager whose locations the entry names
	 */
	public ClipboardEntry(LocationsManager manager)
	{
	}

	public Location location;
	public final ArrayList<Path> paths = new ArrayList<>();
	/**
	 * Extra values, such as "cut".
	 */
	public JSONObject params = new JSONObject();

	/**
	 * @return true if the text was made by toString()
	 */
	public static boolean isClipboardEntry(String text)
	{
		return text.startsWith(PREFIX);
	}

	/**
	 * Reads the text made by toString(): the location comes from the manager, the paths from the
	 * location's file system.
	 */
	public static ClipboardEntry fromString(LocationsManager manager, String text) throws JSONException, IOException
	{
		JSONObject o = new JSONObject(text.substring(PREFIX.length()));
		ClipboardEntry res = new ClipboardEntry(manager);
		res.location = manager.getLocation(Uri.parse(o.getString("location")));
		JSONArray a = o.getJSONArray("paths");
		for(int i = 0; i < a.length(); i++)
			res.paths.add(res.location.getFS().getPath(a.getString(i)));
		res.params = o.getJSONObject("params");
		return res;
	}

	@Override
	public String toString()
	{
		try
		{
			JSONObject o = new JSONObject();
			o.put("location", location.getUri().toString());
			JSONArray a = new JSONArray();
			for(Path p: paths)
				a.put(p.getPathString());
			o.put("paths", a);
			o.put("params", params);
			return PREFIX + o.toString();
		}
		catch(JSONException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static final String PREFIX = "eds-clipboard:";
}
