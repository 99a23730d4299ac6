package com.brinetro.eds.android.helpers.setup;

import android.content.Context;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.util.root.RootShell;

import java.io.File;

/**
 * Finds out whether containers can be mounted on this device (root access and FUSE), stores the
 * mount mode that follows (0 when mounting is not possible, 1 with root and FUSE) and keeps what
 * it found for SupportCheckResultDialog.
 */
public class SupportChecker
{
	public SupportChecker(Context context, AppSettings settings)
	{
		_context = context;
		_settings = settings;
	}

	public void check()
	{
		StringBuilder results = new StringBuilder();
		boolean root = _settings.shouldUseRoot();
		if(root)
			try
			{
				RootShell.execute("id");
			}
			catch(Exception e)
			{
				root = false;
			}
		if(!root)
			results.append(_context.getString(R.string.support_no_root)).append('\n');
		boolean fuse = new File("/dev/fuse").exists();
		if(!fuse)
			results.append(_context.getString(R.string.support_no_fuse)).append('\n');
		_results = results.toString();
		_settings.preferences.edit().putInt("mount_mode", root && fuse ? 1 : 0).putString("support_check_results", _results).commit();
	}

	public boolean hasResultsToShow()
	{
		return _results.length() > 0;
	}

	public static String getLastResults(Context context)
	{
		return new AppSettings(context).preferences.getString("support_check_results", "");
	}

	private final Context _context;
	private final AppSettings _settings;
	private String _results = "";
}
