package com.brinetro.eds.android.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * The shown (enabled) property items. Each item makes its own row view; category rows are not
 * clickable.
 */
public class PropertyListAdapter extends ArrayAdapter<PropertyItem>
{
	public PropertyListAdapter(Context context)
	{
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getItem(position).getView(convertView, parent);
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return getItem(position).isCategory() ? 1 : 0;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return !getItem(position).isCategory();
	}
}
