/*
 * Shows a notice at most until the user confirms it. showDialog checks a settings flag before
 * creating the dialog, the notice key travels in the arguments, and OK sets the flag. getShownKey
 * builds the flag name in both places.
 */
package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.settings.AppSettings;

/**
 * Shows the notice string "notice_KEY" until the user has confirmed it once; the settings
 * remember that under "notice_shown_KEY".
 */
public class OneTimeNoticeDialog extends DialogFragment
{
	public static final String TAG = "OneTimeNoticeDialog";

	public static void showDialog(FragmentManager fm, String noticeKey, Settings settings)
	{
		// Any stored value, not only "1", counts as already shown.
		if(settings.getStringValue(getShownKey(noticeKey)) != null)
			return;
		OneTimeNoticeDialog d = new OneTimeNoticeDialog();
		Bundle args = new Bundle();
		args.putString("notice_key", noticeKey);
		d.setArguments(args);
		d.show(fm, TAG);
	}

	/**
	 * For example, the notice key "x" gives the flag name "notice_shown_x".
	 */
	static String getShownKey(String noticeKey)
	{
		return "notice_shown_" + noticeKey;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final String key = getArguments().getString("notice_key");
		// The message is looked up by name at runtime, so a string resource "notice_" plus the key
		// must exist in the app's package.
		int messageId = getResources().getIdentifier("notice_" + key, "string", getActivity().getPackageName());
		return new AlertDialog.Builder(getActivity()).
				setMessage(messageId).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Only OK sets the flag. Dismissing the dialog in another way leaves it
						// unset, so the notice comes back on the next call.
						new AppSettings(getActivity()).setStringValue(getShownKey(key), "1");
					}
				}).
				create();
	}
}
