/*
 * A base for form field views: a FrameLayout that inflates a subclass layout, shows a title and
 * value, and copies both to and from a FieldDataBase record. Subclasses supply the layout through
 * getLayoutId and the value through getValueString. bindViews reads editMode, so setMode has to
 * run first. In view mode bindViews hides the drag handle and wires the copy button. In edit mode
 * it hides the copy button.
 */
package app.ui.fields;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import helpers.Clipboard;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.filemanager.custdb.fields.data.FieldDataBase;

import fieldtypes.FieldType;

import records.DataRecord;

public abstract class BaseFieldView extends FrameLayout implements FieldView {
	public BaseFieldView(Context context) {
		super(context);
	}
	
	@Override
	public FieldType getController() {
		return mController;
	}
	
	@Override
	public void clear() {
		
	}
	
	/**
	 * Takes effect only on the next bindViews, because bindViews and the subclass getLayoutId read
	 * this flag when the layout is inflated.
	 */
	@Override
	public void setMode(boolean editMode) {
		this.editMode = editMode;
	}
	
	@Override
	public Drawable getDragShadow() {
		return null;
	}
	
	@Override
	public void setFieldData(FieldDataBase fd) {
		mTitle.setText(fd.title);
	}
	
	/**
	 * Writes the title and getValueString back into the record, so subclasses override
	 * getValueString rather than this method.
	 */
	@Override
	public void bindData(FieldDataBase fd){
		fd.title = mTitle.getText().toString();
		fd.value = getValueString();
	}	
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Restores only this view's own state. Fields of one type inflate layouts with the same child
	 * ids, so restoring the children could mix values between fields.
	 */
	@Override
    public void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }
	
	@Override
    public void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchFreezeSelfOnly(container);
    }

	public void copyValue() {		
		Clipboard.copyText(getContext(), getValueString());
		Toast.makeText(getContext(), 
				getContext().getString(R.string.value_has_been_copied),
				Toast.LENGTH_SHORT).show();		
	}
	
	/**
	 * The coordinates must be in the drag button's parent space, because getHitRect reports its
	 * rectangle there.
	 */
	@Override
	public boolean containsPoint(int x, int y) {
		Rect r = new Rect();
		dragButton.getHitRect(r);		
		return r.contains(x, y);
	}	

	/**
	 * Scans the parent for this view and returns its position, for example 2 for the third child,
	 * or -1 if it is absent. The parent must be a ViewGroup.
	 */
	public int getFieldIdx() {
		ViewGroup v = (ViewGroup) getParent();
		for(int i = 0;i<v.getChildCount();i++) {
			if(v.getChildAt(i).equals(this))
				return i;
		}
		return -1;
	}	
	
	public int getLayoutId() {
		return 0;
	}
	
	public String getValueString() {
		return "";
	}
	
	@Override
	public void bindViews() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayoutId(), this);
		// Edit layouts provide an editable title under title_edit, and view layouts provide a
		// plain title.
		mTitle = (TextView)findViewById(editMode ? R.id.title_edit: android.support.v4.R.id.title);
		dragButton = findViewById(R.id.drag);
		if(!editMode && dragButton!=null)
			dragButton.setVisibility(View.GONE);
		
		// The copy button is optional. It is hidden while editing, and in view mode it copies the
		// value.
		ImageButton copyButton = (ImageButton)findViewById(android.R.id.copy);
		if(copyButton!=null) {
			if(editMode)
				copyButton.setVisibility(View.GONE);
			else
				copyButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						copyValue();
					}
				});
		}
		
	}
	
	public TextView mTitle;
	public ImageButton dragButton;
	public FieldType mController;
	public boolean editMode;
	/**
	 * Supplies the activity that subclasses use for fragments and locations. It can be null.
	 */
	public DataRecord mFieldsHost;
}
