/*
 * Stand-in for the betterpickers library's date picker dialog (com.doomonafireball.betterpickers,
 * not served): a working date picker dialog fragment, here the platform's
 * DatePickerDialog. The date set goes, with the reference given, to the target fragment or else
 * the activity when it is a DatePickerDialogHandler.
 */
package com.doomonafireball.betterpickers.datepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

public class DatePickerDialogFragment extends DialogFragment
{
	public interface DatePickerDialogHandler
	{
		void onDialogDateSet(int reference, int year, int monthOfYear, int dayOfMonth);
	}

	/**
	 * @param monthOfYear 0-11
	 */
	public static DatePickerDialogFragment newInstance(int reference, int year, int monthOfYear, int dayOfMonth)
	{
		Bundle args = new Bundle();
		args.putInt("reference", reference);
		args.putInt("year", year);
		args.putInt("month", monthOfYear);
		args.putInt("day", dayOfMonth);
		DatePickerDialogFragment f = new DatePickerDialogFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Bundle args = getArguments();
		return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				Object h = getTargetFragment() instanceof DatePickerDialogHandler ? getTargetFragment() : getActivity();
				if(h instanceof DatePickerDialogHandler)
					((DatePickerDialogHandler) h).onDialogDateSet(args.getInt("reference"), year, monthOfYear, dayOfMonth);
			}
		}, args.getInt("year"), args.getInt("month"), args.getInt("day"));
	}
}
