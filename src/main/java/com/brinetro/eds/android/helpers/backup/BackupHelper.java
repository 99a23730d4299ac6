package com.brinetro.eds.android.helpers.backup;

import android.content.Context;
import android.os.Environment;

import com.brinetro.eds.Settings;

/**
 * Decides whether the locations' settings are backed up to the external storage.
 */
public class BackupHelper
{
	/**
	 * @return true when a backup mode is set, backup is not disabled and the external storage can
	 * be written
	 */
	public static boolean isBackupEnabled(Context context, Settings settings)
	{
		return settings.getBackupMode() != 0 && !settings.isBackupDisabled() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
