/*
 * Extends the location opener with a synchronization step and a mount handler chosen by file
 * system type. For a syncable location on a connected network, openLocationDirect first adds a
 * sync task fragment; when that task finishes, its callback finds this opener by tag and calls
 * openAfterSync, which continues with the normal open. The task handler MountOpenerFragment
 * inspects the container's header bytes to classify the volume as one of four file system types,
 * then picks a mount helper from that type, the configured mount mode, FUSE availability and the
 * sync state. After the location is ready it can convert legacy templates found in the volume,
 * reporting progress through the task callback.
 */
package com.brinetro.eds.android.locations.opener.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import tasks.CancellationToken;
import tasks.LegacyTemplateConverter;
import tasks.TaskCallback;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.helpers.mount.SystemFsMountHelper;
import com.brinetro.eds.android.locations.SyncableContainerBasedLocation;
import com.brinetro.eds.exceptions.ApplicationException;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.exfat.ExFat;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.fs.util.localcache.LocalCacheManager;

import volume.VolumeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import prefs.SettingsProvider;

import mount.Container;
import mount.ContainerLocation;
import mount.Location;
import com.brinetro.eds.locations.LocationsManager;
import mount.Mountable;
import mount.MountHandler;

import com.brinetro.eds.android.helpers.ErrorHandler;
import mounting.MountHelperBase;
import mounthelpers.FuseFsMountHelper;
import mounthelpers.FuseMountHandler;
import mounthelpers.FuseNtfsMountHelper;
import mounthelpers.NtfsMountHelper;
import mounthelpers.SystemMountHelper;
import sync.TaskFragmentBase;

public class SyncOpenerFragment extends LocationOpenerFragment
{
	@Override
	public TaskFragment createTaskFragment()
	{
		return new MountOpenerFragment();
	}
	
	public static class SyncStartTaskFragment extends TaskFragmentBase
	{			
		@Override 
		public TaskFragment.Task createSyncTask(Activity parent)
		{
			return new TaskCallback(parent, R.string.synchronizing)
			{
				@Override
				public void run(Bundle args, TaskFragment.TaskResult result)
				{
					FragmentManager fm = SyncStartTaskFragment.this.getFragmentManager();
					// The opener may no longer exist, in which case the sync result is dropped;
					// getResult rethrows a sync failure so it lands in the catch and ends the
					// open.
					SyncOpenerFragment f = (SyncOpenerFragment)fm.findFragmentByTag(SyncStartTaskFragment.this.getArguments().getString("com.brinetro.eds.android.OPENER_TAG"));		
					if(f != null)
					{
						try
						{
							result.getResult();
							f.openAfterSync();
						}
						catch (Throwable e)
						{
							ErrorHandler.showError(parent, e);
							f.finish(false, null);
						}
					}
				}
				
			};
		}			
		
		@Override
		public void waitForSyncCompletion(TaskFragment.TaskContext tc, SyncableContainerBasedLocation l) throws InterruptedException	
		{
			l.resolveSyncConflict();
			Container cont = l.getRemoteContainer();
			LocalCacheManager lc = l.cacheHolder.cacheManager;
			if(cont == null || lc == null)
				return;
			// Polls every 500 ms while the task is not cancelled, the container is unlocked and
			// the cache is busy, or while the container is invalid and changes are still pending.
			while(
					(!((TaskFragment.TaskRunner.Cancellable)tc).isCancelled() && 
					(!cont.isLocked() && lc.isBusy())) 
					||
					(!cont.isValid() && lc.hasPendingChanges())
				)
				Thread.sleep(500);
		}
								
	}		
	
	@Override
	public void openLocationDirect()
	{
		if(getContainer() instanceof SyncableContainerBasedLocation)
		{
			ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);			
			SettingsProvider settings = SettingsProvider.get(getActivity());
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isWifiConn = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
			// Sync runs only on a connected network, and then either when sync mode is 1 or the
			// connection is Wi-Fi; for example mode 0 on mobile data skips sync and opens
			// directly.
			boolean needSync = activeNetwork != null && activeNetwork.isConnected() && (settings.getSyncMode()==1 || isWifiConn);
			if(needSync)
			{				
				FragmentManager fm = getFragmentManager();
				// If a sync task is already registered under this tag, no second one is added, but
				// the method still returns and waits for that task's callback.
				if(fm.findFragmentByTag("com.brinetro.eds.android.tasks.StartSyncContainerTask") == null)
				{
					Bundle args = new Bundle();
					LocationsManager.putLocation(args, getContainer(), null);
					args.putString("com.brinetro.eds.android.OPENER_TAG", getTag());
					Fragment tf = new SyncStartTaskFragment();
					tf.setArguments(args);
					fm.beginTransaction().add(tf, "com.brinetro.eds.android.tasks.StartSyncContainerTask").commit();
				}
				return;
			}
		}
		super.openLocationDirect();
	}

	public void openAfterSync()
	{
		// Calls the parent's openLocationDirect rather than this class's override, so the network
		// check is skipped and sync is not started again.
		super.openLocationDirect();
	}
	
	public static class MountOpenerFragment extends LocationOpenerFragment.LocationOpenerTaskHandler
	{
		@Override
		public void notifyRootsChanged(Location l, Bundle args)
		{
			// When a mount was requested and the container is sync-locked, the roots change
			// notification is skipped.
			if(!(args.getBoolean("com.brinetro.eds.android.SHOULD_MOUNT_LOCATION", false) && ((ContainerLocation)l).getSyncState().isSyncLocked()))
				super.notifyRootsChanged(l, args);
		}
		
		@Override
		public MountHandler createMountHandler(Mountable m, Bundle args) throws ApplicationException, IOException, IllegalAccessException
		{
			SettingsProvider settings = SettingsProvider.get(context);
			LocationsManager.init(context);
			int mountMode = settings.getMountMode();
			// Mode 0 rejects mounting before the container file is opened.
			if(mountMode == 0)
				throw new ApplicationException("Mounting is disabled");
			ContainerLocation loc = (ContainerLocation) m;
			SystemFsMountHelper.FSType fsType = SystemFsMountHelper.FSType.OTHER;
			// The container file is opened read-only for detection and closed in the finally block
			// whatever the outcome.
			RandomAccessIO io = loc.getContainerFile().getRandomAccessIO(true);
			try
			{
				//Detect the file system type by the signatures in the volume header
				byte[] fatSignature = {70, 65, 84};
				byte[] buf = new byte[3];
				boolean isFat;
				try
				{
					// The three-byte signature is tried at offset 54, then at offset 82; a short
					// read or an IOException at either point counts as no match.
					io.seek(54);
					if(Util.readBytes(io, buf, 3) != 3)
						isFat = false;
					else if(Arrays.equals(fatSignature, buf))
						isFat = true;
					else
					{
						io.seek(82);
						isFat = Util.readBytes(io, buf, 3) == 3 && Arrays.equals(fatSignature, buf);
					}
				}
				catch(IOException e)
				{
					isFat = false;
				}
				// Detection order matters: the signature test comes first, then the exFAT check,
				// then the NTFS scan, and OTHER remains if none match.
				if(isFat)
					fsType = SystemFsMountHelper.FSType.FAT;
				else if(ExFat.isExFatVolume(io))
					fsType = SystemFsMountHelper.FSType.EXFAT;
				else
				{
					io.seek(0);
					byte[] header = new byte[11];
					if(Util.readBytes(io, header, 11) == 11)
					{
						byte[] ntfsSignature = SystemFsMountHelper.NTFS_SIGNATURE;
						int pos = -1;
						// The NTFS signature is searched at every start offset within the first 11
						// bytes; for a 4-byte signature that is offsets 0 through 7, stopping at
						// the first match.
						for(int i = 0; i <= 11 - ntfsSignature.length && pos < 0; i++)
						{
							boolean match = true;
							for(int j = 0; j < ntfsSignature.length; j++)
							{
								if(header[i + j] != ntfsSignature[j])
								{
									match = false;
									break;
								}
							}
							if(match)
								pos = i;
						}
						if(pos >= 0)
							fsType = SystemFsMountHelper.FSType.NTFS;
					}
				}
			}
			finally
			{
				io.close();
			}

			boolean fuseAvailable = MountHelperBase.isFuseAvailable();
			MountHelperBase mountHelper;
			// In mode 1 only an NTFS volume with FUSE available and no sync cache directory gets
			// the NTFS helper; every other case uses the system helper.
			if(mountMode == 1)
			{
				if(fsType == SystemFsMountHelper.FSType.NTFS && fuseAvailable && loc.getSyncState().getCacheDir() == null)
					mountHelper = new NtfsMountHelper(context, settings);
				else
					mountHelper = new SystemMountHelper(context, settings);
			}
			else
			{
				if(!fuseAvailable)
					throw new ApplicationException("Can't use selected mount mode because fuse is not available");
				// The native FUSE handler is used only for FAT, or for exFAT with the module
				// installed, on an unlocked container in a mode other than 3. Within that case
				// only mode 2 is accepted: for example a FAT volume in mode 2 gets
				// FuseMountHandler, while mode 4 throws.
				if(mountMode != 3 &&
						fsType != SystemFsMountHelper.FSType.NTFS &&
						fsType != SystemFsMountHelper.FSType.OTHER &&
						(fsType != SystemFsMountHelper.FSType.EXFAT || ExFat.isModuleInstalled()) &&
						!loc.getSyncState().isSyncLocked())
				{
					if(mountMode != 2)
						throw new IllegalAccessException("Unsupported mount mode: " + mountMode);
					mountHelper = new FuseMountHandler(context, settings, new FuseMountHandler.DefaultPathResolver());
				}
				else if(fsType == SystemFsMountHelper.FSType.NTFS && loc.getSyncState().getCacheDir() == null)
					mountHelper = new FuseNtfsMountHelper(context, settings);
				else
					mountHelper = new FuseFsMountHelper(context, settings);
			}
			if(args != null && args.containsKey("com.brinetro.eds.android.MOUNT_PATH"))
				mountHelper.mountPath = args.getString("com.brinetro.eds.android.MOUNT_PATH");
			return mountHelper;
		}	
		
		@Override
		public void onLocationReady(TaskFragment.TaskContext tc, Location l, Bundle args)
		{
			super.onLocationReady(tc, l, args);
			SettingsProvider settings = SettingsProvider.get(context);
			if(settings.isConvertLegacyTemplates())
			{
				ContainerLocation loc = (ContainerLocation) l;
				LegacyTemplateConverter templateConverter = new LegacyTemplateConverter(context, loc);
				templateConverter.progressCallback = callback;
				List<String> legacyTemplates = ((VolumeLayout.Info)loc.getBlockInfo()).legacyTemplates;
				if(legacyTemplates != null && !legacyTemplates.isEmpty() && !loc.isReadOnly())
				{
					int curTemplate = 1;
					// Iterates over a copy because each successful conversion removes its entry
					// from the live list.
					List<String> copy = new ArrayList<String>(legacyTemplates);					
					for(String p :  copy)
					{						
						// Progress is reported and the counter advanced only while a callback is
						// set, so numbering starts at 1.
						CancellationToken ct = templateConverter.progressCallback;
						if(ct != null)
						{
							ct.reportProgress("Converting legacy template " + curTemplate);
							curTemplate++;
						}
						Path lt = templateConverter.location.getFileSystem().getPath(p);
						try
						{
							templateConverter.convert(lt);
							// Only converted templates leave the list; a template that fails is
							// logged and stays, while cancellation aborts the whole loop.
							legacyTemplates.remove(p);
						}						
						catch(CancellationException e)
						{
							throw e;
						}
						catch(Exception e)
						{
							ErrorHandler.logWarning("Failed converting legacy template");
							ErrorHandler.logException(e);
						}
					}
					// Written after all conversions, including when some of them failed.
					templateConverter.location.flush();
				}
			}
		}
	}
}
