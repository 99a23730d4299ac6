package com.brinetro.eds.android.helpers.locations;

import com.brinetro.eds.locations.DeviceLocation;

/**
 * A whole block device ("/dev/block/mmcblk1"); a container can be kept in it.
 */
public class BlockDeviceLocation extends DeviceLocation
{
	public BlockDeviceLocation(String devicePath)
	{
		super(devicePath, devicePath);
	}
}
