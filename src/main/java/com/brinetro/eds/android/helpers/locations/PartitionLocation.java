package com.brinetro.eds.android.helpers.locations;

import com.brinetro.eds.locations.DeviceLocation;

/**
 * A partition of a device ("/dev/block/mmcblk0p1"); a container can be kept in it.
 */
public class PartitionLocation extends DeviceLocation
{
	public PartitionLocation(String devicePath)
	{
		super(devicePath, devicePath);
	}
}
