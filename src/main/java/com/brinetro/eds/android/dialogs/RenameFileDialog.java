/*
 * Asks for a new name for an entry of the current folder and hands the old and new names to the
 * browser fragment's moveOrCopyFile. The old name comes in through the arguments, so it survives
 * the dialog being recreated, and it also prefills the field.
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
 * Asks for a new name of a file or folder of the current folder and renames it.
 */
public class RenameFileDialog extends DialogFragment
{
	public static final String TAG = "RenameFileDialog";

	public static void showDialog(FragmentManager fm, String currentFileName)
	{
		RenameFileDialog d = new RenameFileDialog();
		Bundle args = new Bundle();
		args.putString("file_name", currentFileName);
		d.setArguments(args);
		d.show(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final String oldName = getArguments().getString("file_name");
		final EditText edit = new EditText(getActivity());
		edit.setSingleLine();
		// The field starts with the current name so the user can edit it in place.
		edit.setText(oldName);
		return new AlertDialog.Builder(getActivity()).
				setTitle(R.string.fb_enter_new_name).
				setView(edit).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String newName = edit.getText().toString().trim();
						// The cast means the dialog must be shown from a FileManagerActivity. The
						// browser fragment may be absent.
						ContainerBrowserFragment browser = ((FileManagerActivity) getActivity()).getBrowserFragment();
						// With no browser, an empty trimmed name or a name equal to the old one,
						// nothing is sent. For example, "a.txt " trims to "a.txt" and is skipped
						// when that is the old name.
						if(browser != null && newName.length() > 0 && !newName.equals(oldName))
							browser.moveOrCopyFile(oldName, newName);
					}
				}).
				setNegativeButton(android.R.string.cancel, new DismissClickListener()).
				create();
	}
}
