package com.brinetro.eds.locations;

import com.brinetro.eds.android.helpers.locations.BlockDeviceLocation;
import com.brinetro.eds.android.helpers.locations.ExternalStorageLocation;
import com.brinetro.eds.android.helpers.locations.PartitionLocation;
import com.brinetro.eds.android.helpers.devices.PartitionHelper;

import android.content.Context;
import android.os.Environment;

import com.brinetro.eds.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Goes through a list of locations, or through the device's locations: the device's file system
 * from its root ("internal storage"), the external storage, then the partitions and block devices.
 */
public class LocationIterator<T extends Location> implements Iterable<T>
{
	/**
	 * The device's locations.
	 */
	@SuppressWarnings("unchecked")
	public LocationIterator(LocationsManager manager)
	{
		List<Location> res = new ArrayList<>();
		Context ctx = manager.context;
		res.add(new DeviceLocation(ctx == null ? "/" : ctx.getString(R.string.internal_storage), "/"));
		String external = Environment.getExternalStorageDirectory().getPath();
		res.add(new ExternalStorageLocation(ctx, ctx == null ? external : ctx.getString(R.string.external_storage), external, null));
		for(String dev: PartitionHelper.getPartitions())
			res.add(new PartitionLocation(dev));
		for(String dev: PartitionHelper.getBlockDevices())
			res.add(new BlockDeviceLocation(dev));
		_locations = (List<T>)res;
	}

	/**
	 * @param mountedOnly only the mounted locations of the list
	 */
	@SuppressWarnings("unchecked")
	public LocationIterator(List locations, boolean mountedOnly)
	{
		_locations = new ArrayList<>();
		for(Object o: locations)
			if(!mountedOnly || ((Location)o).isMounted())
				_locations.add((T)o);
	}

	@Override
	public Iterator<T> iterator()
	{
		return _locations.iterator();
	}

	private final List<T> _locations;
}
