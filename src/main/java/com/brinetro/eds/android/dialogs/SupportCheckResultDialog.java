/*
 * Shows the stored results of the last support check in a dialog with an OK button.
 */
package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.helpers.setup.SupportChecker;

/**
 * Shows what the last support check found.
 */
public class SupportCheckResultDialog extends DialogFragment
{
	public static final String TAG = "SupportCheckResultDialog";

	public static void showDialog(FragmentManager fm)
	{
		new SupportCheckResultDialog().show(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.support_check_results)
			.setMessage(SupportChecker.getLastResults(getActivity()))
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
