/*
 * A time-of-day field that stores its value as "HH:mm" in the US locale and displays it in the
 * default time format. In edit mode the pick button opens TimePickerFragment, which finds this
 * field again through the editor fragment's tag and the field index and writes the chosen time
 * back. Hit testing for drags uses the copy and drag layout.
 */
package app.ui.fields;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import helpers.Clipboard;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.filemanager.custdb.fields.data.FieldDataBase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import editor.CustDbEditorFragment;

public class TimeField extends BaseFieldView {
	
	@Override
	public void bindViews() {
		super.bindViews();
		timeText = (TextView)findViewById(R.id.value);
		// Stays empty until setFieldData supplies a time.
		timeText.setText("");
		Button pickTimeButton = (Button)findViewById(R.id.pick_button); 
		pickTimeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = mFieldsHost.activity.getFragmentManager();
				Date currentTime = time;
				int fieldIdx = getFieldIdx();
				Bundle args = new Bundle();
				// The current time is passed only when one is set, so the dialog otherwise starts
				// at the present time.
				if(currentTime != null)
					args.putLong("com.brinetro.eds.android.CURRENT_TIME", currentTime.getTime());
				args.putInt("com.brinetro.eds.android.FIELD_IDX", fieldIdx);
				TimePickerFragment picker = new TimePickerFragment();
				picker.setArguments(args);
				picker.show(fm, "TimePickerDialog");
				
			}
		});
		pickTimeButton.setText(R.string.pick_time);
		
		pickTimeButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
		findViewById(R.id.title_edit).setVisibility(editMode ? View.VISIBLE : View.GONE);
		findViewById(android.support.v4.R.id.title).setVisibility(editMode ? View.GONE : View.VISIBLE);	
		// containsPoint uses this layout as the drag area.
		dragLayout = findViewById(R.id.copy_drag_layout);
	}

	public TimeField(Context context) {
		super(context);
	}

	@Override
	public int getLayoutId() {
		return R.layout.date_field;
	}

	@Override
	public String getValueString() {
		// For example, 9:05 in the morning becomes "09:05". With no time set, the value is empty.
		return time!=null ? new SimpleDateFormat("HH:mm", Locale.US).format(time) : "";
	}

	@Override
	public void setFieldData(FieldDataBase fd) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
		try {
			// "07:30" parses as expected. Any value that fails to parse, including a missing one,
			// falls back to the current time.
			time = sdf.parse(fd.value);
		} catch (Exception e) {
			time = new Date();
		}
		// The displayed text uses the default locale's time format, which differs from the stored
		// "HH:mm" form.
		sdf = (SimpleDateFormat)SimpleDateFormat.getTimeInstance();		
		timeText.setText(sdf.format(time));		
		super.setFieldData(fd);
	}
	
	@Override
	public boolean containsPoint(int x, int y) {
		Rect r = new Rect();
		dragLayout.getHitRect(r);		
		return r.contains(x, y);
	}	

	@Override
	public void copyValue() {
		// Copies the localized text on screen rather than the stored "HH:mm" value, and shows no
		// toast.
		Clipboard.copyText(getContext(), timeText.getText().toString());
	}

	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {







		@Override
		public Dialog onCreateDialog(Bundle args) {
			Date currentTime = getArguments().containsKey("com.brinetro.eds.android.CURRENT_TIME") ? 
					new Date(getArguments().getLong("com.brinetro.eds.android.CURRENT_TIME")) : new Date(); 
			final Calendar c = Calendar.getInstance();
			c.setTime(currentTime);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			// The picker uses the device's 24-hour setting.
			return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat
					.is24HourFormat(getActivity()));
		}
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			CustDbEditorFragment editor = (CustDbEditorFragment)getFragmentManager().findFragmentByTag("com.brinetro.eds.android.CustDbEditorFragment");
			if(editor!=null) {				
				TimeField field = (TimeField)editor.mEditorView.getFieldView(getArguments().getInt("com.brinetro.eds.android.FIELD_IDX"));
				if(field!=null) {
					Calendar c = Calendar.getInstance();
					// Only the hour and minute matter here, because the value is later formatted
					// as "HH:mm".
					c.set(0, 0, 0, hourOfDay, minute);
					field.time = c.getTime();				
					final SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getTimeInstance();
					field.timeText.setText(sdf.format(field.time));
				}
			}
		}
		
		public static final int DEFAULT_FIELD_IDX = 0;
	}
	
	@Override
	public synchronized Drawable getDragShadow() {
		if(shadowDrawable == null) {											
			shadowDrawable = getContext().getResources().getDrawable(R.drawable.ic_cre_time);
			if(shadowDrawable!=null) {
				shadowDrawable.mutate().setAlpha(200);
				shadowDrawable.mutate().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
			}
		}
		return shadowDrawable;
	}


	
	public TextView timeText;
	public Date time;
	public View dragLayout;
	public static Drawable shadowDrawable; 
}
