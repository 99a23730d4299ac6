/*
 * Shows the sort modes from a string array resource with the current mode checked, and reports the
 * tapped index to the activity. The activity must be a SortListener. The array id and current mode
 * travel in the arguments.
 */
package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.android.sorting.SortListener;

/**
 * Lets the user choose a sort order from a string array; the activity (a SortListener) gets the
 * chosen index.
 */
public class SortDialog extends DialogFragment
{
	public static final String TAG = "SortDialog";

	public static void showDialog(FragmentManager fm, int sortMode, int sortModesArrayId)
	{
		SortDialog d = new SortDialog();
		Bundle args = new Bundle();
		args.putInt("sort_mode", sortMode);
		args.putInt("sort_modes_array", sortModesArrayId);
		d.setArguments(args);
		d.show(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity()).
				setSingleChoiceItems(getArguments().getInt("sort_modes_array"), getArguments().getInt("sort_mode"), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Tapping closes the dialog at once, with no OK step. The listener gets
						// the position in the array, even when it is the already checked one.
						dialog.dismiss();
						((SortListener) getActivity()).onSortOrderChanged(which);
					}
				}).
				create();
	}
}
