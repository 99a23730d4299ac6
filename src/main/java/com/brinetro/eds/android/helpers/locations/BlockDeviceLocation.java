package com.brinetro.eds.android.helpers.locations;

/**
 * A whole block device ("/dev/block/mmcblk1"); a container can be kept in it. Like a partition,
 * it is listed only where partition access is allowed.
 */
public class BlockDeviceLocation extends PartitionLocation
{
	public BlockDeviceLocation(String devicePath)
	{
		super(devicePath);
	}
}
