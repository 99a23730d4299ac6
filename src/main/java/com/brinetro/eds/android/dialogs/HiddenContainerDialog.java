package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.android.R;

/**
 * The notice about a hidden container: how one is made, and that writing to the outer container
 * can overwrite it.
 */
public class HiddenContainerDialog extends DialogFragment
{
	public static final String TAG = "HiddenContainerDialog";
	/** Whether the outer container is open for writing now (boolean). */
	public static final String ARG_OPEN_FOR_WRITING = "open_for_writing";

	public static void showDialog(FragmentManager fm, Bundle state)
	{
		HiddenContainerDialog d = new HiddenContainerDialog();
		d.setArguments(state);
		d.show(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String message = getString(R.string.hidden_container_notice);
		if(getArguments() != null && getArguments().getBoolean(ARG_OPEN_FOR_WRITING))
			message += "\n\n" + getString(R.string.hidden_container_open_for_writing);
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.hidden_container)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
