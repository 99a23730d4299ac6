/*
 * Array adapter that holds the file list's BrowserRecord rows and binds each row to a view showing
 * the name, size and date, with a check box. setRecords replaces and sorts all rows in one pass,
 * using the comparator built by getComparator from a sort mode and a folders-first flag. The
 * selected flags are kept on the records themselves, and _multiSelect only controls whether the
 * check boxes show.
 */
package com.brinetro.eds.android.activities.filemanager;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinetro.eds.android.R;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Comparator;

/**
 * The rows of the file list. In multi-select mode each row shows whether it is marked; leaving
 * the mode clears the marks.
 */
public class FileListAdapter extends ArrayAdapter<BrowserRecord>
{
	/**
	 * Sort modes (Settings.getSortMode): by name, by size, by date.
	 */
	public static final int SORT_BY_NAME = 0, SORT_BY_SIZE = 1, SORT_BY_DATE = 2;

	public FileListAdapter(Context context)
	{
		super(context, R.layout.file_list_row);
	}

	public void setMultiSelectMode(boolean multiSelect)
	{
		_multiSelect = multiSelect;
		// Since the marks are stored on the records, leaving the mode has to reset every item so
		// the rows do not come back already checked.
		if(!multiSelect)
			for(int i = 0; i < getCount(); i++)
				getItem(i).setSelected(false);
		notifyDataSetChanged();
	}

	/**
	 * Replaces the rows with the records, sorted.
	 */
	public void setRecords(Collection<BrowserRecord> records, int sortMode, boolean foldersFirst)
	{
		// With auto-notify off, clear, addAll and sort do not each redraw the list; ArrayAdapter's
		// notifyDataSetChanged at the end redraws once and turns auto-notify back on.
		setNotifyOnChange(false);
		clear();
		addAll(records);
		sort(getComparator(sortMode, foldersFirst));
		notifyDataSetChanged();
	}

	public static Comparator<BrowserRecord> getComparator(final int sortMode, final boolean foldersFirst)
	{
		return new Comparator<BrowserRecord>()
		{
			@Override
			public int compare(BrowserRecord a, BrowserRecord b)
			{
				// With foldersFirst, a folder and a file are ordered by kind before any mode
				// applies: folder "z" against file "a" gives -1, so the folder comes first.
				if(foldersFirst && a.isDirectory() != b.isDirectory())
					return a.isDirectory() ? -1 : 1;
				// Equal sizes, equal dates, or a missing date on either side leave res at 0, so
				// the rows fall back to case-insensitive name order, e.g. "a.txt" before "B.txt".
				int res = 0;
				if(sortMode == SORT_BY_SIZE)
					res = Long.compare(a.getSize(), b.getSize());
				else if(sortMode == SORT_BY_DATE && a.getModifiedDate() != null && b.getModifiedDate() != null)
					res = a.getModifiedDate().compareTo(b.getModifiedDate());
				return res != 0 ? res : a.getName().compareToIgnoreCase(b.getName());
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled row views are reused and only inflated when none is given, so every field below
		// must be set on each call.
		View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.file_list_row, parent, false);
		BrowserRecord rec = getItem(position);
		((TextView) v.findViewById(R.id.fsbRowName)).setText(rec.isDirectory() ? rec.getName() + "/" : rec.getName());
		StringBuilder info = new StringBuilder();
		if(rec.isFile())
			info.append(Formatter.formatFileSize(getContext(), rec.getSize()));
		if(rec.getModifiedDate() != null)
		{
			if(info.length() > 0)
				info.append(", ");
			info.append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(rec.getModifiedDate()));
		}
		((TextView) v.findViewById(R.id.fsbRowInfo)).setText(info);
		CheckBox cb = (CheckBox) v.findViewById(R.id.fsbRowCheckBox);
		// GONE rather than INVISIBLE, so the box takes no space outside multi-select mode.
		cb.setVisibility(_multiSelect ? View.VISIBLE : View.GONE);
		cb.setChecked(rec.isSelected());
		return v;
	}

	private boolean _multiSelect;
}
