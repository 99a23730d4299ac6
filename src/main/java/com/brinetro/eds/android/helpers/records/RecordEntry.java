package com.brinetro.eds.android.helpers.records;

/**
 * One field of a record: its type, label and value (text; "yyyy-MM-dd" for a date, "HH:mm" for a
 * time).
 */
public class RecordEntry
{
	public RecordField fieldType;
	public String label = "";
	public String value = "";
}
