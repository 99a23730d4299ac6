package com.brinetro.eds.android.helpers.locations;

import android.content.Context;

import com.brinetro.eds.locations.DeviceLocation;

/**
 * The device's external storage (an SD card or USB storage) at its folder.
 */
public class ExternalStorageLocation extends DeviceLocation
{
	/**
	 * @param context unused, may be null
	 * @param info unused, may be null
	 */
	public ExternalStorageLocation(Context context, String title, String path, Object info)
	{
		super(title, path);
	}

	@Override
	public boolean isExternalStorage()
	{
		return true;
	}
}
