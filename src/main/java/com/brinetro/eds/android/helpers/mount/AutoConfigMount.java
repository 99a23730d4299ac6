/*
 * Chooses and saves the mount configuration from what the device offers. It picks a mount mode
 * from root and FUSE availability, downloading a kernel module if needed, and sets a
 * mount-namespace workaround. Preferences are committed in a finally block, and the stored
 * workaround then sets RootSession's namespace flag. With root and SELinux enforcing, it applies a
 * sepolicy patch and turns the patcher's state into the ResultType in the result field, which
 * configure returns.
 */
package com.brinetro.eds.android.helpers.mount;

import android.content.Context;
import android.content.SharedPreferences;

import common.CancellationToken;

import com.brinetro.eds.android.activities.InstallKernelModuleActivity;
import com.brinetro.eds.android.errors.UserException;
import com.brinetro.eds.exceptions.ApplicationException;
import com.brinetro.eds.util.exec.ExternalProgramFailedException;
import com.brinetro.eds.util.root.RootManager;
import com.brinetro.eds.util.root.RootSession;

import app.mount.EmulatedStorageMounter;
import selinux.MagiskSepolicyPatcher;
import app.selinux.SepolicyPatcher;

import system.KernelModuleManager;
import system.SystemMountChecker;

import prefs.SettingsProvider;

import java.io.IOException;
import java.net.URISyntaxException;

public class AutoConfigMount
{
	public final Context context;
	/**
	 * Passed to the kernel module download.
	 */
	public CancellationToken moduleSource;
	/**
	 * configure replaces this only while it is None or OK.
	 */
	public ResultType result = ResultType.None;
	
	public enum ResultType
	{
		None,
		OK,
		NeedRestart,
		NeedReboot,
		NeedRebootAndTryAgain,
		NeedRestartZygote,
		NeedRebootAndMagisk
	}
	
	public AutoConfigMount(Context context)
	{
		this.context = context;
	}
	
	public ResultType configure() throws InstallKernelModuleActivity.DownloadKernelModuleTask.HttpResponseException, UserException, ApplicationException, IOException, URISyntaxException
	{
		SettingsProvider settings = SettingsProvider.getInstance(context);
		SharedPreferences.Editor editor = settings.preferences.edit();
		boolean hasRoot = false;
		try
		{
			// Stale keys are removed first, so a value that is not rewritten on this run does not
			// survive from an earlier one.
			editor.
				remove("mount_path").
				remove("mount_ns_workaround");
			if (RootManager.getInstance().isRootAvailable())
			{
				hasRoot = true;
				// Mode 3 when FUSE can be used. Otherwise the kernel module path ends in mode 1.
				if(EmulatedStorageMounter.ensureFuseAvailable())
					editor.putInt("mount_mode", 3);
				else
				{
					if (!KernelModuleManager.isModuleLoaded() && !KernelModuleManager.isModuleAvailable())
					{
						// Mode 0 is stored before the download. If downloadModule throws, the
						// finally block commits 0, otherwise it becomes 1.
						editor.putInt("mount_mode", 0);
						InstallKernelModuleActivity.DownloadKernelModuleTask.downloadModule(context, settings, moduleSource);
					}
					editor.putInt("mount_mode", 1);
				}
				configureWorkaround(editor, true);
				
			}
			else
			{
				editor.putInt("mount_mode", 0);
				configureWorkaround(editor, false);
			}
		}
		finally
		{
			// The commit runs even when the download or workaround setup throws, so the settings
			// reached so far are saved.
			editor.commit();
		}
		// Reads the workaround back after the commit, so the namespace flag matches the stored one.
		RootSession.setMountNamespace(settings.preferences.getInt("mount_ns_workaround", 0) == 4);
		
		// NeedReboot is used both for a Magisk patch that needs no reboot and for patcher exit
		// code 2.
		ResultType compileSepolicyResult = ResultType.NeedReboot;
		SepolicyPatcher patcher = SepolicyPatcher.createPatcher(context);
		try
		{
			// Without root, or when SELinux is not enforcing, no patch is applied and result keeps
			// its value.
			if(hasRoot && SepolicyPatcher.isSelinuxEnforcing())
				try
				{
					patcher.alwaysPatch = true;
					patcher.applyIfEnforcing();
					// A result that is neither OK nor None, set before this call, is kept.
					if(result == ResultType.OK || result == ResultType.None)
					{
						if(((MagiskSepolicyPatcher) patcher).magiskPatched) {
							if (((MagiskSepolicyPatcher) patcher).needsReboot)
								result = ResultType.NeedRebootAndMagisk;
							else
								result = compileSepolicyResult;
						}
						else if(patcher.sepolicyLoaded)
							result = ResultType.NeedRestartZygote;
					}

				}
				catch (ExternalProgramFailedException e)
				{
					// Exit code 2 becomes NeedReboot. Any other failure is rethrown.
					if(e.getExitCode() == 2)
						result = compileSepolicyResult;
					else
						throw e;
				}
		}
		finally
		{
			// The patcher's shell is closed on every path, including a rethrown failure.
			RootSession.close(patcher.shell);
		}
		return result;
	}
	
	/**
	 * Runs the system mount fix when supported. With root it stores workaround 4 for SuperSU
	 * version 1093 or later, or for Magisk, and 0 otherwise. Without root it removes the key.
	 */
	public final void configureWorkaround(SharedPreferences.Editor editor, boolean hasRoot) throws IOException
	{
		SystemMountChecker checker = new SystemMountChecker(context);
		if(SystemMountChecker.isSupported())
			checker.fix();

		if(hasRoot)
		{
			int workaroundMode = 0;

			// detectSuType runs before each check, so suType and suVersion are read right after a
			// fresh detection.
			RootManager.detectSuType();
			if (RootManager.suType == RootManager.SUType.SuperSU)
			{
				RootManager.detectSuType();
				if (RootManager.suVersion >= 1093)
					workaroundMode = 4;
			}
			if (workaroundMode == 0)
			{
				RootManager.detectSuType();
				if (RootManager.suType == RootManager.SUType.Magisk)
					workaroundMode = 4;
			}
			editor.putInt("mount_ns_workaround", workaroundMode);
		}
		else
			editor.remove("mount_ns_workaround");

	}
}
