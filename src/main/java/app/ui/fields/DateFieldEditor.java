/*
 * Shows and edits one date field. setFieldData reads the stored value as yyyy-MM-dd and shows it
 * in the device's default date format, while getValueString writes it back as yyyy-MM-dd. The pick
 * button sends click code 4 to a FieldClickListener. The nested DatePickerFragment opens a picker
 * starting at the CURRENT_DATE argument. On a pick, it finds this editor through the editor
 * fragment's field list and updates date and valueView directly. bindViews must run before
 * setFieldData, because setFieldData writes into valueView.
 */
package app.ui.fields;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import utils.ClipboardUtil;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.filemanager.custdb.fields.data.FieldDataBase;

import listeners.FieldClickListener;

import fragments.CustDbEditorFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The type Date value.
 */
public class DateFieldEditor extends BaseFieldView {
    /**
     * Shared by every instance; loaded once, the first time getDragShadow is called.
     */
    public static Drawable dateIcon;

    public TextView valueView;

    /**
     * Null until setFieldData or a picker selection sets it; while null, getValueString returns an
     * empty string.
     */
    public Date date;

    /**
     * Set in bindViews; its bounds decide hits in containsPoint.
     */
    public View dragLayout;

    public DateFieldEditor(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.date_field;
    }

    @Override
    public void bindViews() {
        super.bindViews();
        valueView = (TextView) findViewById(R.id.value);
        // Cleared so nothing shows until setFieldData supplies a date.
        valueView.setText("");
        Button button = (Button) findViewById(R.id.pick_button);
        button.setOnClickListener(new FieldClickListener(this, 4));
        // Relies on editMode being set before bindViews: edit mode shows the pick button and
        // editable title, otherwise only the plain title.
        button.setVisibility(editMode ? VISIBLE : GONE);
        findViewById(R.id.title_edit).setVisibility(editMode ? VISIBLE : GONE);
        findViewById(android.support.v4.R.id.title).setVisibility(editMode ? GONE : VISIBLE);
        dragLayout = findViewById(R.id.copy_drag_layout);
    }


    @Override
    public void copyValue() {
        // Copies the locale-formatted text on screen, not the yyyy-MM-dd form from getValueString.
        ClipboardUtil.copy(getContext(), valueView.getText().toString());
    }

    @Override
    public String getValueString() {
        if (date != null)
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        return "";
    }

    @Override
    public synchronized Drawable getDragShadow() {
        if (dateIcon == null) {
            dateIcon = getContext().getResources().getDrawable(R.drawable.ic_cre_date);
            if (dateIcon != null) {
                // mutate keeps the alpha and tint from changing other drawables loaded from the
                // same resource.
                dateIcon.mutate().setAlpha(200);
                dateIcon.mutate().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
            }
        }
        return dateIcon;
    }

    @Override
    public boolean containsPoint(int x, int y) {
        Rect r = new Rect();
        // getHitRect reports bounds relative to dragLayout's parent, so x and y must use that
        // parent's coordinates.
        dragLayout.getHitRect(r);
        return r.contains(x, y);
    }

    @Override
    public void setFieldData(FieldDataBase data) {
        java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            // A malformed, empty or null value throws here and falls back to the current date, so
            // the field shows today.
            date = df.parse(data.value);
        } catch (Exception e) {
            date = new Date();
        }
        df = SimpleDateFormat.getDateInstance();
        valueView.setText(df.format(date));

        // Called only after date and valueView are set from the data.
        super.setFieldData(data);
    }

    /**
     * The type Date picker fragment.
     */
    public static class DatePickerFragment extends DialogFragment 
    implements DatePickerDialog.OnDateSetListener {
        public static final int DEFAULT_FLAGS = 0;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The argument holds epoch milliseconds; without it the picker starts at today.
            Date date = getArguments().containsKey("com.brinetro.eds.android.CURRENT_DATE") ? 
                    new Date(getArguments().getLong("com.brinetro.eds.android.CURRENT_DATE")) : new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed through
            // unchanged.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // If the editor fragment is no longer attached under this tag, the pick is dropped.
            CustDbEditorFragment f = (CustDbEditorFragment) getFragmentManager().findFragmentByTag("com.brinetro.eds.android.CustDbEditorFragment");
            if (f != null) {
                // FIELD_IDX indexes the fragment's field list; the cast requires the field at that
                // index to be a DateFieldEditor.
                DateFieldEditor tv = (DateFieldEditor) f.fields.get(getArguments().getInt("com.brinetro.eds.android.FIELD_IDX"));
                if (tv != null) {
                    Calendar c = Calendar.getInstance();
                    // Only year, month and day are set, so the hour and minutes stay at the time
                    // of the pick.
                    c.set(year, month, day);
                    tv.date = c.getTime();
                    java.text.DateFormat df = SimpleDateFormat.getDateInstance();
                    tv.valueView.setText(df.format(tv.date));
                }
            }
        }
    }
}
