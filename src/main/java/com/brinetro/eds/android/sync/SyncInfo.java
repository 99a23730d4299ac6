package com.brinetro.eds.android.sync;

import com.brinetro.eds.android.helpers.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether a container is synced with its remote copy, and how a sync conflict is resolved.
 * toString() gives the text that the String constructor reads back.
 */
public class SyncInfo
{
	public SyncInfo()
	{
	}

	/**
	 * Reads the text made by toString(). Text that is no such record leaves the defaults (sync off).
	 */
	public SyncInfo(String serialized)
	{
		try
		{
			JSONObject o = new JSONObject(serialized);
			enabled = o.optBoolean("enabled", false);
			conflictResolution = o.optInt("conflict_resolution", 0);
		}
		catch(JSONException e)
		{
			ErrorHandler.logException(e);
		}
	}

	public boolean enabled;
	/**
	 * 0: ask the user; another value is the choice of the conflict notification.
	 */
	public int conflictResolution;

	@Override
	public String toString()
	{
		JSONObject o = new JSONObject();
		try
		{
			o.put("enabled", enabled);
			o.put("conflict_resolution", conflictResolution);
		}
		catch(JSONException e)
		{
			throw new RuntimeException(e);
		}
		return o.toString();
	}
}
