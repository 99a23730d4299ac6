package com.brinetro.eds.android.helpers.devices;

import android.content.Context;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.settings.AppSettings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The partitions and whole block devices the kernel lists in /proc/partitions, as paths under
 * /dev/block. Reaching them needs root.
 */
public class PartitionHelper
{
	/**
	 * @return true when the program may use root (partitions can't be read without it)
	 */
	public static boolean isAllowed(Context context, Settings settings)
	{
		return settings instanceof AppSettings && ((AppSettings)settings).shouldUseRoot();
	}

	/**
	 * @return the partitions: the devices whose name starts with the name of another listed device
	 * ("mmcblk0p1" of "mmcblk0")
	 */
	public static List<String> getPartitions()
	{
		List<String> res = new ArrayList<>();
		List<String> names = readNames();
		for(String n: names)
			if(isPartition(n, names))
				res.add(DEV_DIR + n);
		return res;
	}

	/**
	 * @return the whole devices, those that are not partitions
	 */
	public static List<String> getBlockDevices()
	{
		List<String> res = new ArrayList<>();
		List<String> names = readNames();
		for(String n: names)
			if(!isPartition(n, names))
				res.add(DEV_DIR + n);
		return res;
	}

	private static final String DEV_DIR = "/dev/block/";

	private static boolean isPartition(String name, List<String> names)
	{
		for(String n: names)
			if(!n.equals(name) && name.startsWith(n))
				return true;
		return false;
	}

	/**
	 * Each line of /proc/partitions past the heading reads "major minor blocks name". A missing
	 * file gives no devices.
	 */
	private static List<String> readNames()
	{
		List<String> res = new ArrayList<>();
		try(BufferedReader r = new BufferedReader(new FileReader("/proc/partitions")))
		{
			String line;
			while((line = r.readLine()) != null)
			{
				String[] parts = line.trim().split("\\s+");
				if(parts.length == 4 && parts[0].matches("\\d+"))
					res.add(parts[3]);
			}
		}
		catch(IOException e)
		{
			ErrorHandler.logException(e);
		}
		return res;
	}
}
