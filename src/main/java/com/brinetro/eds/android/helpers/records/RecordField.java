package com.brinetro.eds.android.helpers.records;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.android.R;
import com.brinetro.eds.fs.Path;

import org.json.JSONException;

/**
 * A field type of the records editor: text, date or time.
 */
public class RecordField
{
	/**
	 * The field types offered in a records folder: the built-in ones.
	 */
	public static RecordField[] load(Path recordsPath)
	{
		return TYPES.clone();
	}

	static RecordField get(String type) throws JSONException
	{
		for(RecordField f: TYPES)
			if(f.type.equals(type))
				return f;
		throw new JSONException("Unknown field type " + type);
	}

	public final String type;
	public final int titleId;

	public RecordFieldView createView(Context context, FragmentManager fm)
	{
		return new RecordEntryView(context, fm, this);
	}

	public RecordEntry createEntry()
	{
		RecordEntry e = new RecordEntry();
		e.fieldType = this;
		return e;
	}

	/**
	 * The data of these types is kept in the record file alone, so nothing else is freed.
	 */
	public void disposeEntry(RecordEntry entry)
	{
	}

	private RecordField(String type, int titleId)
	{
		this.type = type;
		this.titleId = titleId;
	}

	private static final RecordField[] TYPES = {
			new RecordField("text", R.string.rec_field_text),
			new RecordField("date", R.string.rec_field_date),
			new RecordField("time", R.string.rec_field_time)
	};
}
