package system;

import android.content.Context;
import android.os.Build;

import app.support.AppFolders;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.ExternalProgramFailedException;
import com.brinetro.eds.KernelModuleLoadFailedException;
import com.brinetro.eds.Settings;
import com.brinetro.eds.UnmountFailedException;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.locations.MountableLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import fs.Directory;
import rootshell.RootShellCommand;

/**
 * The kernel module eds.ko, kept beside the setup tool, which loads it ("load_module();") and
 * unloads it ("unload_module();"). It is loaded when /proc/modules lists "eds".
 */
public class KernelModuleManager
{
	public KernelModuleManager(Context context, Settings settings)
	{
		this.context = context;
		_settings = settings;
	}

	public static boolean isModuleLoaded()
	{
		try
		{
			return Pattern.compile("^eds\\s", Pattern.MULTILINE).matcher(readFile("/proc/modules")).find();
		}
		catch(IOException e)
		{
			return false;
		}
	}

	public static boolean isModuleInstalled()
	{
		return getModulePath().exists();
	}

	public static Path getModulePath()
	{
		return StdFs.makePath(AppFolders.instance.getExternalDir().getPath(), "eds.ko");
	}

	public static Directory getModuleDir() throws IOException
	{
		return StdFs.makePath(AppFolders.instance.getExternalDir().getPath()).getDirectory();
	}

	public void loadModule() throws ApplicationException
	{
		if(isModuleLoaded())
			return;
		try
		{
			RootShellCommand.execute("load_module");
		}
		catch(ExternalProgramFailedException e)
		{
			throw new KernelModuleLoadFailedException(e);
		}
	}

	/**
	 * @return what a module build for this device needs: manufacturer, model, kernel and Android
	 * versions
	 */
	public String getDeviceInfo()
	{
		return "Manufacturer: " + Build.MANUFACTURER + "\nModel: " + Build.MODEL + "\nKernel: " + System.getProperty("os.version") + "\nAndroid: " + Build.VERSION.RELEASE;
	}

	/**
	 * Writes the device info and the kernel's build line (/proc/version) to a file in the temp folder.
	 */
	public Path getDeviceInfoFile() throws IOException
	{
		File f = new File(_settings.getTempDir(), "device-info.txt");
		OutputStream out = new FileOutputStream(f);
		try
		{
			out.write((getDeviceInfo() + "\n" + readFile("/proc/version")).getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
		return StdFs.makePath(f.getPath());
	}

	/**
	 * @return a MountedContainer for each open container that the setup tool has mounted
	 */
	public List getMountedContainers()
	{
		ArrayList<MountedContainer> res = new ArrayList<>();
		for(MountableLocation loc: LocationsManager.getInstance(context).listLocations(true))
			if(loc instanceof ContainerLocation && ((ContainerLocation.RootMounter)loc.getMountInfo().mounter).getMountPoint() != null)
				res.add(new MountedContainer((ContainerLocation)loc));
		return res;
	}

	/**
	 * Closes and unmounts the container that the location's state names.
	 */
	public void closeLocation(ContainerLocation location, boolean force) throws UnmountFailedException
	{
		ContainerLocation mounted = ((MountedContainer)location.getState().mount).location;
		((ContainerLocation.RootMounter)mounted.getMountInfo().mounter).unmount(mounted, force);
	}

	/**
	 * A mounted container: its file and the open location.
	 */
	public static class MountedContainer
	{
		public MountedContainer(ContainerLocation location)
		{
			this.location = location;
			path = location.getBaseLocation().getCurrentPath();
		}

		public final Path path;
		public final ContainerLocation location;
	}

	public final FileSystem fileSystem = StdFs.getStdFs();
	public final Context context;

	private final Settings _settings;

	private static String readFile(String path) throws IOException
	{
		InputStream in = new FileInputStream(path);
		try
		{
			return Util.readToString(in);
		}
		finally
		{
			in.close();
		}
	}
}
