/*
 * Drives a grid from the fieldTypes array of a RecordEditorView, which is read again on every
 * call, so the cell count follows that array. Each cell is a TextView showing its entry's titleId.
 */
package com.brinetro.eds.android.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The field types of the editor's grid, one cell each: cell i is fieldTypes[i].
 */
public class FieldDescriptorsAdapter extends BaseAdapter
{
	public FieldDescriptorsAdapter(RecordEditorView view)
	{
		_view = view;
	}

	@Override
	public int getCount()
	{
		return _view.fieldTypes.length;
	}

	@Override
	public Object getItem(int position)
	{
		return _view.fieldTypes[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled convertView is cast back to TextView. That holds as long as every cell view
		// comes from this method.
		TextView tv = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
		tv.setText(_view.fieldTypes[position].titleId);
		tv.setPadding(8, 16, 8, 16);
		return tv;
	}

	private final RecordEditorView _view;
}
