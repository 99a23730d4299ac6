/*
 * A text field whose value is the text of valueEdit. It inflates one layout for editing and
 * another for viewing.
 */
package app.ui.fields;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.filemanager.custdb.fields.data.FieldDataBase;

public class TextField extends BaseFieldView {

	@Override
	public void bindViews() {
		super.bindViews();
		valueEdit = findViewById(R.id.value_edit);
	}

	@Override
	public String getValueString() {
		return valueEdit.getText().toString();
	}

	@Override
	public void setFieldData(FieldDataBase fd) {
		// The value goes into the text view, and the superclass then sets the title.
		valueEdit.setText(fd.value);
		super.setFieldData(fd);
	}
	
	@Override
	public synchronized Drawable getDragShadow() {
		if(shadowDrawable == null) {											
			shadowDrawable = getContext().getResources().getDrawable(R.drawable.ic_cre_short_text);
			if(shadowDrawable!=null) {
				shadowDrawable.mutate().setAlpha(200);
				shadowDrawable.mutate().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
			}
		}
		return shadowDrawable;
	}
	
	@Override
	public int getLayoutId() {
		// editMode must already be set, because bindViews calls this method to choose the layout.
		return editMode ? R.layout.text_field_editor : R.layout.text_field_editor_view;
	}

	public TextField(Context context) {
		super(context);
	}
	
	public TextView valueEdit;	
	public static Drawable shadowDrawable; 
}
