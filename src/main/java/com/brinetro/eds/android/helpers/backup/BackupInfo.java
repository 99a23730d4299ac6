package com.brinetro.eds.android.helpers.backup;

/**
 * The backed-up settings of one location.
 */
public class BackupInfo
{
	public BackupInfo(String locationId, String settings)
	{
		this.locationId = locationId;
		this.settings = settings;
	}

	/**
	 * The location's id (for a container, the URI of its file).
	 */
	public String locationId;
	/**
	 * The location's settings as JSON.
	 */
	public String settings;
}
