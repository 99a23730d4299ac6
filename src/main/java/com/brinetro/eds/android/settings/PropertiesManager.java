/*
 * Keeps every PropertyItem in this list and mirrors the ones currently shown into a
 * PropertyListAdapter bound to a ListView. Items are never removed from the list: hiding an item
 * only takes it out of the adapter, and showing it again re-adds it and re-sorts it with the
 * comparator. Methods that walk the adapter need attachToListView to have run first, because the
 * adapter starts null. pauseAll and saveAllState walk the full list instead.
 */
package com.brinetro.eds.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.brinetro.eds.android.errors.UserException;

import java.util.ArrayList;
import java.util.Comparator;

public class PropertiesManager extends ArrayList<PropertyItem>
{


    public final int addItem(PropertyItem item) {
        // The order is the list size before adding, so the first item gets 0, the second 1, and so
        // on.
        item.setOrder(this.size());
        add(item);
        // Items added before the list is attached reach the adapter later, when attachToListView
        // copies the whole list.
        if( _adapter != null)
            _adapter.add(item);
		return item.getId();
	}

    public final PropertyItem findVisibleItem(int id)
    {
        // Only shown items are searched, so a hidden id gives null.
        for(int i = 0; i<_adapter.getCount(); i++)
        {
            PropertyItem item = _adapter.getItem(i);
            if(item.getId() == id)
                return item;
        }
        return null;
    }

	public final PropertyItem findItem(int id)
	{
		for(PropertyItem i:this)
			if(i.getId() == id)
				return i;
		return null;
	}

	public final void pauseAll()
	{
		for(PropertyItem i:this)
		{
			i.prepare();
			i.pause();
		}
	}

    public final void saveAllState(Bundle outBundle)
    {
        for(PropertyItem i:this)
        {
            i.prepare();
			i.saveState(outBundle);
        }
    }

    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean res = false;
        for(int i = 0; i<_adapter.getCount(); i++)
        {
            PropertyItem item = _adapter.getItem(i);
            // The first item that claims the result stops the loop; false means no shown item
            // claimed it.
            if(item.onActivityResult(requestCode, resultCode, data))
            {
                res = true;
                break;
            }
        }
        return res;
    }

    public final void destroyAll() throws UserException
    {
        for(int i = 0; i<_adapter.getCount(); i++)
        {
            PropertyItem item = _adapter.getItem(i);
            item.destroy();
        }
    }

	public final void setItemEnabled(int id, boolean enabled)
	{
		PropertyItem item = findVisibleItem(id);
		if(enabled)
		{
			if(item == null)
			{
				item = findItem(id);
				_adapter.add(item);
				// The re-added item is appended last, so sorting moves it back to the place the
				// comparator gives it.
				_adapter.sort(_comparator);
			}
		}
		else
		{
			if(item != null)
				_adapter.remove(item);
		}

	}

    public final void saveState(Bundle outBundle)
    {
        for(int i = 0; i<_adapter.getCount(); i++)
        {
            PropertyItem item = _adapter.getItem(i);
			item.saveState(outBundle);
        }
    }

    public final void attachToListView(ListView listView)
    {
		if(_adapter== null)
            _adapter = new PropertyListAdapter(listView.getContext());
		listView.setDividerHeight(4);
        listView.setOnItemClickListener(new PropertyItemClickListener(this));
        listView.setAdapter(_adapter);
        // The adapter is reused across attaches, so clearing it first keeps a second attach from
        // duplicating every item.
        _adapter.clear();
        for(PropertyItem i:this)
           _adapter.add(i);

        listView.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
    }

	PropertyListAdapter _adapter;
	private final Comparator _comparator = new PropertyComparator(this);
	private static final long serialVersionUID = 1L;
}
