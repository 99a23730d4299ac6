/*
 * Keeps a record's unsaved state as strings in the arguments and, on yes, rebuilds the record and
 * passes it to the hosting activity to save. The hosting activity must be both a
 * LocationAccessFragmentActivity and a RecordHost. goBack then leaves the screen only when the
 * question came from Back. It pops a back stack entry if there is one and otherwise finishes the
 * activity.
 */
package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.LocationAccessFragmentActivity;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.records.Record;
import com.brinetro.eds.android.helpers.records.RecordHost;

import org.json.JSONException;

/**
 * Asks whether to save a record's unsaved changes, which the arguments keep; yes hands the record
 * to the host to save. When the question came from Back (backPressed), the screen then goes back,
 * unless saving failed.
 */
public class SaveChangesDialog extends DialogFragment
{
	public static final String TAG = "SaveChangesDialog";

	/**
	 * Only the record's name and its fields data as a string are kept, so the arguments can be
	 * saved and restored with the dialog. Getting the fields data may throw JSONException.
	 */
	public static void showDialog(FragmentManager fm, Record record, boolean backPressed) throws JSONException
	{
		Bundle args = new Bundle();
		args.putString("record_id", record.getName());
		args.putString("fields_data", record.getFieldsData());
		args.putBoolean("back_pressed", backPressed);
		SaveChangesDialog d = new SaveChangesDialog();
		d.setArguments(args);
		d.show(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity()).
				setMessage(R.string.rec_save_changes_question).
				setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							// The record is rebuilt under the location's current path at the time
							// yes is pressed, not the path it was shown from.
							Record rec = new Record(((LocationAccessFragmentActivity) getActivity()).getLocation().getCurrentPath(), getArguments().getString("record_id"));
							rec.setFieldsData(getArguments().getString("fields_data"));
							((RecordHost) getActivity()).saveRecord(rec);
							// goBack runs only after saveRecord returns normally. If saving
							// throws, the error is shown and the screen stays.
							goBack();
						}
						catch(Exception e)
						{
							ErrorHandler.showError(e);
						}
					}
				}).
				setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// No discards the changes and goes back just as yes does, without saving.
						goBack();
					}
				}).
				create();
	}

	private void goBack()
	{
		// If the question did not come from Back, answering only closes the dialog.
		if(!getArguments().getBoolean("back_pressed"))
			return;
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// With fragments on the back stack, going back pops one. With none, the whole activity
		// finishes.
		if(fm.getBackStackEntryCount() > 0)
			fm.popBackStack();
		else
			getActivity().finish();
	}
}
