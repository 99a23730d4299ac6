/*
 * Hands each record of a finished load to RecordEditorActivity.onRecordLoaded in list order. Any
 * throwable raised while reading the result or handing a record over is shown to the user, and the
 * records after it are not passed on.
 */
package com.brinetro.eds.android.activities.recordseditor;

import android.os.Bundle;

import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.fragments.TaskListener;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.records.Record;

import java.util.List;

/**
 * Gives each record the load task read to the activity.
 */
class LoadRecordsTaskListener extends TaskListener
{
	LoadRecordsTaskListener(RecordEditorActivity activity)
	{
		super(activity, 0);
		_activity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCompleted(Bundle args, TaskFragment.Result result)
	{
		try
		{
			// The unchecked cast matches what LoadRecordsTaskFragment stores in its Result: a List
			// of Record.
			for(Record rec: (List<Record>) result.getResult())
				_activity.onRecordLoaded(rec);
		}
		catch(Throwable e)
		{
			ErrorHandler.showError(_activity, e);
		}
	}

	private final RecordEditorActivity _activity;
}
