package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.settings.AppSettings;

/**
 * The notice shown at start until the user has read the current one.
 */
public class NoticeDialog extends DialogFragment
{
	public static final String TAG = "NoticeDialog";

	/**
	 * The version of the current notice: the start shows the notice while the stored version is
	 * below it, and OK stores it.
	 */
	public static final int NOTICE_VERSION = 135;

	public static void showDialog(FragmentManager fm)
	{
		new NoticeDialog().show(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.notice)
			.setMessage(R.string.notice_text)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					new AppSettings(getActivity()).preferences.edit().putInt("last_notice_version", NOTICE_VERSION).commit();
				}
			})
			.create();
	}
}
