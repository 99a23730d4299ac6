package com.brinetro.eds.android.helpers.records;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetro.eds.android.R;
import com.doomonafireball.betterpickers.datepicker.DatePickerDialogFragment;
import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The view of a record field: a drag handle (edit mode), the label and the value. A date or time
 * value is set through the picker dialog, whose answer comes back through the editor fragment
 * with this view's index in the fields list as reference.
 */
class RecordEntryView extends LinearLayout implements RecordFieldView,
		DatePickerDialogFragment.DatePickerDialogHandler, TimePickerDialogFragment.TimePickerDialogHandler
{
	RecordEntryView(Context context, FragmentManager fm, RecordField field)
	{
		super(context);
		_fm = fm;
		_field = field;
		_handle = new TextView(context);
		_handle.setText("\u2261");
		_handle.setTextSize(24);
		_handle.setPadding(8, 0, 16, 0);
		_label = new EditText(context);
		_label.setHint(R.string.rec_field_label);
		_value = new EditText(context);
		_value.setHint(field.titleId);
		addView(_handle);
		addView(_label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(_value, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
		TextWatcher w = new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				_modified = true;
			}

			public void afterTextChanged(Editable s)
			{
			}
		};
		_label.addTextChangedListener(w);
		_value.addTextChangedListener(w);
		if(!"text".equals(field.type))
		{
			_value.setFocusable(false);
			_value.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showPicker();
				}
			});
		}
		_modified = true;
	}

	@Override
	public RecordField getController()
	{
		return _field;
	}

	@Override
	public void saveFieldData(RecordEntry entry)
	{
		entry.label = _label.getText().toString();
		entry.value = _value.getText().toString();
	}

	@Override
	public boolean isModified()
	{
		return _modified;
	}

	@Override
	public void setMode(boolean editMode)
	{
		_handle.setVisibility(editMode ? VISIBLE : GONE);
		_label.setEnabled(editMode);
		_value.setEnabled(editMode);
	}

	@Override
	public void setFieldData(RecordEntry entry)
	{
		_label.setText(entry.label);
		_value.setText(entry.value);
		_modified = false;
	}

	/**
	 * Holds nothing that needs freeing.
	 */
	@Override
	public void release()
	{
	}

	/**
	 * The dragged field itself moves in the list, so no shadow is drawn.
	 */
	@Override
	public Drawable getDragShadow()
	{
		return null;
	}

	/**
	 * A drag starts on the handle only, so the texts stay editable.
	 */
	@Override
	public boolean canStartDrag(int x, int y)
	{
		return x < _handle.getRight();
	}

	@Override
	public void refresh()
	{
		_modified = false;
	}

	@Override
	public boolean handleActivityResult(int code, Intent data)
	{
		return false;
	}

	@Override
	public void onDialogDateSet(int reference, int year, int monthOfYear, int dayOfMonth)
	{
		_value.setText(String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
	}

	@Override
	public void onDialogTimeSet(int reference, int hourOfDay, int minute)
	{
		_value.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
	}

	/**
	 * Opens the picker at the shown value, or at now when there is none.
	 */
	private void showPicker()
	{
		int ref = ((ViewGroup) getParent()).indexOfChild(this);
		boolean isDate = "date".equals(_field.type);
		Calendar c = Calendar.getInstance();
		try
		{
			c.setTime(new SimpleDateFormat(isDate ? "yyyy-MM-dd" : "HH:mm", Locale.US).parse(_value.getText().toString()));
		}
		catch(ParseException e)
		{
			// no value yet: now
		}
		DialogFragment d = isDate ?
				DatePickerDialogFragment.newInstance(ref, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)) :
				TimePickerDialogFragment.newInstance(ref, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		d.setTargetFragment(_fm.findFragmentByTag("RecordEditorFragment"), 0);
		d.show(_fm, "RecordFieldPicker");
	}

	private final FragmentManager _fm;
	private final RecordField _field;
	private final TextView _handle;
	private final EditText _label, _value;
	private boolean _modified;
}
