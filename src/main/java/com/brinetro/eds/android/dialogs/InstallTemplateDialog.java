/*
 * Asks for a folder name, prefilled with the records database name, and on OK adds a task fragment
 * that installs the records database template into a folder of that name. The dialog only starts
 * the work: the task fragment is added under its own tag and does the install after the dialog
 * closes.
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
import com.brinetro.eds.android.fragments.InstallTemplateTaskFragment;
import com.brinetro.eds.android.helpers.TemplatesHelper;

import ui.dialog.DismissClickListener;

/**
 * Asks for the name of a new records database folder and installs the template there.
 */
public class InstallTemplateDialog extends DialogFragment
{
	public static final String TAG = "InstallTemplateDialog";

	public static void showDialog(FragmentManager fm)
	{
		new InstallTemplateDialog().show(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final EditText edit = new EditText(getActivity());
		edit.setSingleLine();
		// The prefilled name lets the user just press OK; the text is trimmed before use.
		edit.setText(R.string.fb_template_records_database);
		return new AlertDialog.Builder(getActivity()).
				setTitle(R.string.fb_enter_template_folder_name).
				setView(edit).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String name = edit.getText().toString().trim();
						// A blank or all-space name closes the dialog without starting any
						// install.
						if(name.length() > 0)
							getFragmentManager().
									beginTransaction().
									add(InstallTemplateTaskFragment.newInstance(TemplatesHelper.RECORDS_DATABASE_TEMPLATE, name), InstallTemplateTaskFragment.TAG).
									commit();
					}
				}).
				setNegativeButton(android.R.string.cancel, new DismissClickListener()).
				create();
	}
}
