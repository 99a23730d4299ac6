/*
 * Confirmation dialog for deleting or wiping files. Its arguments carry the paths and a wipe flag,
 * and the message shows how many paths there are. Yes passes the same bundle, unchanged, to the
 * file manager's browser fragment, which starts the operation.
 */
package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.fragments.ContainerBrowserFragment;

import java.util.ArrayList;

import ui.dialog.DismissClickListener;

/**
 * Asks before deleting (or wiping, "wipe_files") the paths stored in the arguments; yes starts
 * the operation in the file browser.
 */
public class DeleteConfirmationDialog extends DialogFragment
{
	public static final String TAG = "DeleteConfirmationDialog";

	public static void showDialog(FragmentManager fm, Bundle args)
	{
		DeleteConfirmationDialog d = new DeleteConfirmationDialog();
		d.setArguments(args);
		d.show(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The bundle is final so the click listener can pass it on exactly as the caller built it.
		final Bundle args = getArguments();
		ArrayList<String> paths = args.getStringArrayList("paths");
		// A missing paths list counts as 0; the count fills the format argument of the chosen
		// question string.
		int count = paths == null ? 0 : paths.size();
		return new AlertDialog.Builder(getActivity()).
				setMessage(getString(args.getBoolean("wipe_files", false) ? R.string.fb_wipe_files_question : R.string.fb_delete_files_question, count)).
				setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The host must be a FileManagerActivity; if its browser fragment is not
						// found by tag, Yes does nothing beyond closing the dialog.
						ContainerBrowserFragment browser = ((FileManagerActivity) getActivity()).getBrowserFragment();
						if(browser != null)
							browser.startOperation(args);
					}
				}).
				setNegativeButton(android.R.string.no, new DismissClickListener()).
				create();
	}
}
