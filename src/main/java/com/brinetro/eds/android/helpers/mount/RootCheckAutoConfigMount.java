/*
 * Checks root access before mount configuration. With root it saves root-enabled flags and mount
 * mode 0, then runs the full base configuration or returns OK, depending on runFullConfig. Without
 * root it saves root as disabled and throws a UserException.
 */
package com.brinetro.eds.android.helpers.mount;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.InstallKernelModuleActivity;
import com.brinetro.eds.android.errors.UserException;
import com.brinetro.eds.exceptions.ApplicationException;
import com.brinetro.eds.util.root.RootManager;

import java.io.IOException;
import java.net.URISyntaxException;

import prefs.RootSettingsProvider;
import prefs.SettingsProvider;

public class RootCheckAutoConfigMount extends AutoConfigMount
{
	public final boolean runFullConfig;

	public RootCheckAutoConfigMount(Context context, boolean runFullConfig)
	{
		super(context);
		this.runFullConfig = runFullConfig;
	}

	@Override
	public ResultType configure() throws InstallKernelModuleActivity.DownloadKernelModuleTask.HttpResponseException, UserException, ApplicationException, IOException, URISyntaxException
	{
		RootSettingsProvider settings = SettingsProvider.getInstance(context);
		boolean isRootAvailable = RootManager.getInstance().isRootAvailable();
		SharedPreferences.Editor editor = settings.preferences.edit();
		if (isRootAvailable)
		{
			// Committed at once, before super.configure. The base method may then overwrite
			// mount_mode.
			editor.
				putBoolean("root_access_enabled", true).
				putBoolean("disable_root_explorer", false).
				putInt("mount_mode", 0).
				commit();
			// With runFullConfig false this returns OK and leaves the result field unchanged.
			return runFullConfig ? super.configure() : ResultType.OK;
		}
		else
		{
			// The disabled flag is committed before throwing, so it persists even though configure
			// fails.
			editor.putBoolean("root_access_enabled", false).commit();
			throw new UserException(context,R.string.root_access_is_not_available);
		}

	}
}
