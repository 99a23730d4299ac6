package com.brinetro.eds.android.settings;

import android.view.View;
import android.widget.AdapterView;

import com.brinetro.eds.android.helpers.ErrorHandler;

/**
 * Hands a click on a list row to the property item shown in it.
 */
public class PropertyItemClickListener implements AdapterView.OnItemClickListener
{
	public PropertyItemClickListener(PropertiesManager manager)
	{
		_manager = manager;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{
			_manager._adapter.getItem(position).onClick();
		}
		catch(Exception e)
		{
			ErrorHandler.showError(e);
		}
	}

	private final PropertiesManager _manager;
}
