/*
 * Stand-in for the betterpickers library's time picker dialog (com.doomonafireball.betterpickers,
 * not served): a working time picker dialog fragment, here the platform's
 * 24-hour TimePickerDialog. The time set goes, with the reference given, to the target fragment
 * or else the activity when it is a TimePickerDialogHandler.
 */
package com.doomonafireball.betterpickers.timepicker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

public class TimePickerDialogFragment extends DialogFragment
{
	public interface TimePickerDialogHandler
	{
		void onDialogTimeSet(int reference, int hourOfDay, int minute);
	}

	public static TimePickerDialogFragment newInstance(int reference, int hourOfDay, int minute)
	{
		Bundle args = new Bundle();
		args.putInt("reference", reference);
		args.putInt("hour", hourOfDay);
		args.putInt("minute", minute);
		TimePickerDialogFragment f = new TimePickerDialogFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Bundle args = getArguments();
		return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
				Object h = getTargetFragment() instanceof TimePickerDialogHandler ? getTargetFragment() : getActivity();
				if(h instanceof TimePickerDialogHandler)
					((TimePickerDialogHandler) h).onDialogTimeSet(args.getInt("reference"), hourOfDay, minute);
			}
		}, args.getInt("hour"), args.getInt("minute"), true);
	}
}
