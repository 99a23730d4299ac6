/*
 * Lists the device locations from the service's location manager, filtered by what the device
 * currently permits. Each refresh rebuilds the adapter from a LocationIterator. Block devices are
 * dropped unless the allow_block_dev argument is true. Partitions are dropped unless device access
 * is unrestricted and PartitionHelper allows it. External storage is dropped unless it is mounted,
 * read-only included.
 */
package com.brinetro.eds.android.fragments.locations;

import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.helpers.devices.PartitionHelper;
import com.brinetro.eds.android.helpers.locations.BlockDeviceLocation;
import com.brinetro.eds.android.helpers.locations.ExternalStorageLocation;
import com.brinetro.eds.android.helpers.locations.PartitionLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationIterator;

public class DeviceLocationsFragment extends LocationCategoryFragmentBase
{
	@Override
	protected ArrayAdapter createAdapter()
	{
		return new DeviceLocationsAdapter(getActivity());
	}

	@Override
	protected void refreshLocations()
	{			
		// Clearing happens before the try, so a service failure leaves an empty list.
		adapter.clear();
		try
		{
			String state = Environment.getExternalStorageState();
			boolean storageMounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
			boolean isPartitionAccessAllowed = !getService().settings.isDeviceAccessRestricted()
					&& PartitionHelper.isAllowed(getService(), getService().settings);
			boolean allowBlockDevices = false;
			Bundle args = getArguments();
			if(args!=null)
				allowBlockDevices = args.getBoolean("allow_block_dev", false);
			// A location is added only when all three conditions hold; locations that are not
			// block devices, partitions or external storage always pass.
			for (Location loc: (Iterable<Location>) new LocationIterator(getService().locationManager))
				if(
						(
								allowBlockDevices 
								|| !(loc instanceof BlockDeviceLocation)
						)
						&& (isPartitionAccessAllowed 
						|| !(loc instanceof PartitionLocation))
						&& (storageMounted || !(loc instanceof ExternalStorageLocation))
				)
					adapter.add(loc);
		}
		catch (ApplicationException ignored)
		{

		}		
	}
}
