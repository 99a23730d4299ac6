/*
 * Asks for a folder name and, on OK, asks the file manager's browser fragment to create that
 * folder. The dialog holds no state of its own; it reaches the browser through the activity when
 * OK is pressed.
 */
package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.fragments.ContainerBrowserFragment;

import ui.dialog.DismissClickListener;

/**
 * Asks for the name of a new folder in the current folder and makes it.
 */
public class NewFolderDialog extends DialogFragment
{
	public static final String TAG = "NewFolderDialog";

	public static void showDialog(FragmentManager fm)
	{
		new NewFolderDialog().show(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The field starts empty and is limited to one line.
		final EditText edit = new EditText(getActivity());
		edit.setSingleLine();
		return new AlertDialog.Builder(getActivity()).
				setTitle(R.string.fb_enter_folder_name).
				setView(edit).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String name = edit.getText().toString().trim();
						// The cast means the dialog must be shown from a FileManagerActivity. The
						// browser fragment may be absent at that moment.
						ContainerBrowserFragment browser = ((FileManagerActivity) getActivity()).getBrowserFragment();
						// With no browser, or a name that is empty after trimming, the dialog
						// closes and nothing is created.
						if(browser != null && name.length() > 0)
							browser.createNewFolder(name);
					}
				}).
				setNegativeButton(android.R.string.cancel, new DismissClickListener()).
				create();
	}
}
