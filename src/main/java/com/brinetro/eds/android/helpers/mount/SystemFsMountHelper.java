/*
 * Mounts a container through a loop device and unmounts it again. mount attaches the volume state,
 * sets up the loop device and reads back its path, then mounts emulated storage, the device and
 * the storage bindings. On failure it undoes these steps and detaches the loop device. unmount
 * takes the same layers down in reverse and detaches the loop device last. Each root command is
 * sent by workaround code: 0 and 4 use SystemTools.runRoot, 2 uses the mountd client, 3 the setup
 * tool, and any other value throws.
 */
package com.brinetro.eds.android.helpers.mount;

import volumes.VolumeInfo;

import android.content.Context;
import android.text.TextUtils;

import encoding.HexUtils;

import com.brinetro.eds.exceptions.ApplicationException;
import com.brinetro.eds.exceptions.UnmountFailedException;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.fuse.FuseException;
import com.brinetro.eds.settings.Settings;
import com.brinetro.eds.util.exec.ExternalProgramFailedException;

import app.mount.EmulatedStorageMounter;

import system.LoopMountInfo;
import system.SetupToolRunner;

import com.brinetro.eds.android.helpers.ErrorHandler;

import mount.Location;
import mount.Mountable;

import rootshell.MountdClient;
import rootshell.ShellCommand;
import shell.SystemTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SystemFsMountHelper extends EmulatedStorageMounter
{
	public SystemFsMountHelper(Context context, Settings settings)
	{
		super(context, settings);

	}
	
	public static final byte[] NTFS_SIGNATURE = new byte[]{'N','T','F','S'};
	public enum FSType
	{
		OTHER,
		FAT,
		EXFAT,
		NTFS
	}

	@Override
	public void unmount(Mountable mountable, boolean ignoreErrors) throws UnmountFailedException, FuseException
	{
		loadMountEntries();
		Location loc = (Location)mountable;
		// The device path is read before the volume is cleared below, so the loop device can still
		// be detached afterwards.
		String loopDev = ((LoopMountInfo)loc.getVolume()).devicePath;

		try
		{
			Path tmpfsPath = loc.getVolume().tmpfsPath;
			unmountPrimary(loc, ignoreErrors);
			unmountFsBinding(loc, ignoreErrors);
			// The secondary directory stays mounted only when a shared bind is used and FUSE is
			// available.
			if(!mountable.getVolume().sharedBind || !isFuseAvailable()) //unmount link/secondary dir if only shared binding is not used
				unmountSecondary(loc, ignoreErrors);

			if(!isFuseAvailable())
				unmountIfLast(loc, ignoreErrors);
			unmountStorage(loc);
			if(tmpfsPath!=null && settings.isBroadcastMountEnabled())
				broadcastMountPath(tmpfsPath);
			mountable.setVolume(null);
		}
		catch(ExternalProgramFailedException e)
		{
			// With ignoreErrors the volume is cleared anyway. Any other exception is only logged,
			// and the volume stays set.
			if(!ignoreErrors)
				throw new UnmountFailedException(e);
			else
				mountable.setVolume(null);
		}
		catch(Exception e)
		{
			ErrorHandler.logError(context,e);
		}

		// Detaching runs whether or not the unmount steps succeeded. With ignoreErrors, exit code
		// 123 is logged with the command output instead of thrown.
		if(loopDev!=null)
		{
			try
			{
				ErrorHandler.log("Trying to detach loop device");
				detachLoopDevice(loopDev);
			}
			catch(ExternalProgramFailedException e)
			{
				if(!ignoreErrors)
					throw new UnmountFailedException(e);
				else if(e.getExitCode() == 123)
					ErrorHandler.log("Lazy unmount. Command output: "+ e.getOutput());
			}
			catch(Exception e)
			{
				ErrorHandler.logError(context,e);
			}
		}
	}
	
	public void detachLoopDevice(String device) throws ApplicationException
	{
		switch(getWorkaroundMethod())
		{
		case 0:
			SystemTools.runRoot("detach_loop", device);
			break;
		case 2:
			MountdClient.runMountd("detach_loop", device);
			break;
		case 3:
			SetupToolRunner.runSetupTool(context,"detach_loop", device);
			break;
		case 4:
			SystemTools.runRoot("detach_loop", device);
			break;
		default:
			throw new ApplicationException("Wrong workaround method");
		}
	}
	
	
	public final void initLoopDevice(Location loc) throws ApplicationException, IOException
	{
		VolumeInfo vi = loc.getVolumeHolder().volumeInfo;
		String devPath = getDevicePath(loc);
		long offset = vi.getOffset();
		// A non-null key is hex-encoded and passed as a bytes_from_hex command call. A null key is
		// passed as null.
		byte[] volKey = getVolumeKey(vi);
		boolean readOnly = loc.isReadOnly();
		String out = null;

		switch(getWorkaroundMethod())
		{
			case 0:
				out = SystemTools.runRoot("init_loop_device",
								devPath, offset, volKey!=null ? new ShellCommand.CommandCall("bytes_from_hex", HexUtils.toHex(volKey)) : null, readOnly);
				break;
			case 2:
				out = MountdClient.runMountd("init_loop_device",
								devPath, offset, volKey!=null ? new ShellCommand.CommandCall("bytes_from_hex", HexUtils.toHex(volKey)) : null, readOnly);
				break;
			case 3:
				out = SetupToolRunner.runSetupTool(context,
								"init_loop_device", devPath, offset, volKey!=null ? new ShellCommand.CommandCall("bytes_from_hex", HexUtils.toHex(volKey)) : null, readOnly);
				break;
			case 4:
				out = SystemTools.runRoot("init_loop_device",
								devPath, offset, volKey!=null ? new ShellCommand.CommandCall("bytes_from_hex", HexUtils.toHex(volKey)) : null, readOnly);
				break;
			default:
				throw new ApplicationException("Wrong workaround method");
		}
		// Takes the first "Loop device ready:" line. The captured path must end in digits, so
		// output "Loop device ready: /dev/block/loop12" sets the device path to /dev/block/loop12.
		Pattern pat = Pattern.compile("Loop device ready:\\s+(.+?[0-9]+)\\s*", Pattern.MULTILINE);
		Matcher m = pat.matcher(out);
		if(m.find())
			setDevicePath(loc, m.group(1));
		else
			throw new ApplicationException("Unexpected eds-setup init_loop_device output: "+out);
	}
	
	@Override
	public void mount(Mountable mountable) throws ApplicationException, FuseException, IOException
	{
		loadMountEntries();
		// The volume is attached before loop setup because setDevicePath writes the device path
		// into loc.getVolume().
		LoopMountInfo mi = (LoopMountInfo)getMountState();
		mountable.setVolume(mi);

		Location loc = (Location)mountable;
		try
		{
			initLoopDevice(loc);
		}
		catch(Exception e)
		{
			mountable.setVolume(null);
			throw e;
		}
		
		// A virtual mount stops once the loop device is ready, and no filesystem is mounted.
		if(loc.getMountOptions().isVirtual())
			return;

		try
		{
			mountEmulatedStorage(mountable);
			// Mount propagation is on only while the device itself is mounted. The finally block
			// turns it off even when mountDevice fails.
			setMountPropagation(mountable, true);
			try
			{
				mountDevice((Location) mountable, mi);
			}
			finally
			{
				setMountPropagation(mountable, false);
			}
			try
			{
				mountStorage(mountable);
				resolveSharedPaths(mountable);
				mountable.setMounted(true);
				if(settings.isBroadcastMountEnabled())
					broadcastMount(mi);
			}
			catch(Exception e)
			{
				// The inner cleanup removes the primary mount and the filesystem binding, then
				// rethrows. The outer catch then handles the secondary directory, storage and the
				// loop device.
				unmountPrimary(mountable, true);
				unmountFsBinding(mountable, true);
				if(!mi.sharedBind || !isFuseAvailable()) //unmount link/secondary dir if only shared binding is not used
					unmountSecondary(mountable,true);
				throw e;
			}
		}
		catch(Exception e)
		{
			if(!mi.sharedBind || !isFuseAvailable()) //unmount link/secondary dir if only shared binding is not used
				unmountSecondary(mountable, true);
			if(!isFuseAvailable())
				unmountIfLast(mountable, true);
			detachLoopDevice(mi.devicePath);
			unmountStorage(mountable);
			mountable.setVolume(null);
			throw e;
		}
	}
	
	public void mountDevice(Location loc, LoopMountInfo mi) throws ApplicationException
	{
		// The custom command is split on single whitespace characters, and {device} and
		// {mountpoint} are replaced in each token. "mount -t ext4 {device} {mountpoint}" becomes
		// five arguments with the loop device and the mount path filled in.
		String customCommand = loc.getMountOptions().getCustomMountCommand();
		if(customCommand!=null && !customCommand.trim().isEmpty())
		{
			String device = mi.devicePath, dir = mi.mountPath.getPath();
			String[] parts = customCommand.split("\\s");
			for(int i=0;i<parts.length;i++)
				parts[i]=parts[i].replace("{device}", device).replace("{mountpoint}", dir);
			runRootCommand(parts);
		}
		else
		{
			ArrayList<String> options = new ArrayList<>();
			// An SELinux context option for the mount path is added, and the options are joined
			// with commas.
			addSeContext(options, mi.mountPath.getPath());
			String device = mi.devicePath, dir = mi.mountPath.getPath();
			boolean readOnly = loc.isReadOnly();
			String optsStr = TextUtils.join(",", options);
			switch(getWorkaroundMethod())
			{
				case 0:
					SystemTools.runRoot("mount_device", device, dir, readOnly, optsStr);
					break;
				case 2:
					MountdClient.runMountd("mount_device", device, dir, readOnly, optsStr);
					break;
				case 3:
					SetupToolRunner.runSetupTool(context,"mount_device", device, dir, readOnly, optsStr);
					break;
				case 4:
					SystemTools.runRoot("mount_device", device, dir, readOnly, optsStr);
					break;
				default:
					throw new ApplicationException("Wrong workaround method");
			}
		}
	}

	public final void unmountFsBinding(Mountable loc, boolean ignoreErrors)
	{
		// A volume without a mount path has no filesystem binding to remove.
		Path srcPath = loc.getVolume().mountPath;
		if(srcPath!=null)
			unmountPath(srcPath.getPath(), ignoreErrors, loc.getVolume().lazyUnmount);
	}

	public void setDevicePath(Location loc,String devPath) throws IOException
	{
		((LoopMountInfo)loc.getVolume()).devicePath = devPath;
	}

	public String getDevicePath(Location loc)
	{
		// The container file's path is the loop device source passed to init_loop_device.
		return loc.getFileInfo().getFile().getPath();
	}

	public byte[] getVolumeKey(VolumeInfo volumeInfo)
	{
		return volumeInfo.key.getKey();
	}

	public long getVolumeSize(VolumeInfo volumeInfo)
	{
		return volumeInfo.getSize();
	}
}
