/*
 * Confirmation dialog for deleting one record. Only the record's name, used as its id, and its
 * title go into the arguments, which the fragment manager restores on recreation. The dialog
 * therefore never holds the Record itself: the title fills the question, and Yes hands the id to
 * the host's onRecordRemoved.
 */
package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.helpers.records.Record;
import com.brinetro.eds.android.helpers.records.RecordHost;

/**
 * Asks before deleting a record; yes hands it to the host to delete.
 */
public class DeleteRecordDialog extends DialogFragment
{
	public static final String TAG = "DeleteRecordDialog";

	public static void showDialog(FragmentManager fm, Record record)
	{
		Bundle args = new Bundle();
		args.putString("record_id", record.getName());
		args.putString("title", record.getTitle());
		DeleteRecordDialog d = new DeleteRecordDialog();
		d.setArguments(args);
		d.show(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The host activity must implement RecordHost; No has a null listener, so it only closes
		// the dialog.
		return new AlertDialog.Builder(getActivity()).
				setMessage(getString(R.string.rec_delete_question, getArguments().getString("title"))).
				setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						((RecordHost) getActivity()).onRecordRemoved(getArguments().getString("record_id"));
					}
				}).
				setNegativeButton(android.R.string.no, null).
				create();
	}
}
