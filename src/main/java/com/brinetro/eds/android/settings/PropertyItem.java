package com.brinetro.eds.android.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinetro.eds.android.errors.UserException;

/**
 * One row of a settings list: a title, an optional summary, and what a click does. Items load
 * their values when the host has its data (prepare, loadState), keep edits in their own state
 * (saveState / loadState(Bundle)) and are told when the screen ends (destroy).
 */
public abstract class PropertyItem
{
	protected PropertyItem(SettingsProvider host, int titleId)
	{
		_host = host;
		_titleId = titleId;
		_id = nextId();
	}

	public final int getId()
	{
		return _id;
	}

	public final int getOrder()
	{
		return _order;
	}

	public final void setOrder(int order)
	{
		_order = order;
	}

	public final SettingsProvider getHost()
	{
		return _host;
	}

	public final Context getContext()
	{
		return _host.getContext();
	}

	public String getTitle()
	{
		return getContext().getString(_titleId);
	}

	public String getSummary()
	{
		return null;
	}

	public boolean isCategory()
	{
		return false;
	}

	public View getView(View convertView, ViewGroup parent)
	{
		View v = convertView;
		if(isCategory())
		{
			if(v == null)
				v = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setText(getTitle());
			return v;
		}
		if(v == null)
			v = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		((TextView) v.findViewById(android.R.id.text1)).setText(getTitle());
		String summary = getSummary();
		TextView st = (TextView) v.findViewById(android.R.id.text2);
		st.setText(summary == null ? "" : summary);
		st.setVisibility(summary == null ? View.GONE : View.VISIBLE);
		return v;
	}

	public void onClick() throws Exception
	{
	}

	public void prepare()
	{
	}

	public void pause()
	{
	}

	public void saveState(Bundle outState)
	{
	}

	public void loadState()
	{
	}

	/**
	 * An item that keeps no edits in the bundle loads as loadState() does.
	 */
	public void loadState(Bundle state)
	{
		loadState();
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void destroy() throws UserException
	{
	}

	/**
	 * Redraws the list after the item's title or summary changed.
	 */
	protected final void refresh()
	{
		PropertyListAdapter adapter = _host.getPropertiesManager()._adapter;
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}

	private static synchronized int nextId()
	{
		return ++_lastId;
	}

	private static int _lastId;

	private final SettingsProvider _host;
	private final int _titleId;
	private final int _id;
	private int _order;
}
