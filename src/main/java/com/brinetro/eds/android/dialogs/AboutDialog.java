/*
 * Dialog fragment that shows the about text, filled with the app name and the installed package's
 * version name, with a single OK button that only closes it.
 */
package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.android.R;

public class AboutDialog extends DialogFragment
{
	public static final String TAG = "AboutDialog";

	public static void showDialog(FragmentManager fm)
	{
		new AboutDialog().show(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String version;
		// The package lookup throws a checked exception; if it fails, the message is still built,
		// without a version.
		try
		{
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			version = "";
		}
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.about)
			.setMessage(getString(R.string.about_text, getString(R.string.app_name), version))
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
