package com.brinetro.eds.android.helpers.records;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.helpers.ServiceHost;

import org.json.JSONException;

/**
 * The activity that hosts the records list and the record editor.
 */
public interface RecordHost extends ServiceHost
{
	void onRecordLoaded(Record rec);
	void onRecordEdit(String recordName);
	void onRecordsReload();
	void onRecordView(String recordName);
	void onRecordRemoved(String recordName);
	/**
	 * @param recordName null for a new record
	 */
	void openRecord(String recordName);
	void loadRecords();
	void saveRecord(Record rec) throws ApplicationException, JSONException;
}
