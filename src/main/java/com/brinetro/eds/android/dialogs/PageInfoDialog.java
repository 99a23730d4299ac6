/*
 * Shows a page's info text the first time showIfNeeded is called for that page. A settings flag
 * per page decides this, and the page name in the arguments selects the string resource.
 */
package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.R;

/**
 * A short note on what a screen is for, shown the first time the screen is opened.
 */
public class PageInfoDialog extends DialogFragment
{
	public static final String TAG = "PageInfoDialog";

	public static void showIfNeeded(FragmentManager fm, String page, Settings settings)
	{
		String key = "page_info_shown_" + page;
		if(settings.getStringValue(key) != null)
			return;
		// The flag is stored before the dialog is shown, so the note counts as seen even if the
		// user dismisses it without pressing OK.
		settings.setStringValue(key, "1");
		PageInfoDialog d = new PageInfoDialog();
		Bundle args = new Bundle();
		args.putString("page", page);
		d.setArguments(args);
		d.show(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String page = getArguments().getString("page");
		// The text is looked up by name: page "x" needs a string resource named "page_info_x".
		int text = getResources().getIdentifier("page_info_" + page, "string", getActivity().getPackageName());
		return new AlertDialog.Builder(getActivity())
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
