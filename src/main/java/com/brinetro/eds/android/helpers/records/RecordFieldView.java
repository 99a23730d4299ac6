package com.brinetro.eds.android.helpers.records;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * The view of one record field in RecordEditorView (implemented by Views).
 */
public interface RecordFieldView
{
	RecordField getController();
	void saveFieldData(RecordEntry entry);
	/**
	 * A view that has not been given field data yet counts as modified.
	 */
	boolean isModified();
	void setMode(boolean editMode);
	void setFieldData(RecordEntry entry);
	void release();
	/**
	 * @return null when the field draws no shadow while dragged
	 */
	Drawable getDragShadow();
	/**
	 * @param x, y relative to the view
	 */
	boolean canStartDrag(int x, int y);
	/**
	 * The shown data has been saved: it no longer counts as modified.
	 */
	void refresh();
	boolean handleActivityResult(int code, Intent data);
}
