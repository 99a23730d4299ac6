/*
 * Compares records by modifiedTime, and descending order negates the result: with times 100 and
 * 200 it gives a negative value ascending and a positive value descending.
 */
package com.brinetro.eds.android.fragments;

import com.brinetro.eds.android.helpers.records.Record;

import java.util.Comparator;

/**
 * By the time the record was last saved.
 */
class SecondaryRecordsComparator implements Comparator<Record>
{
	SecondaryRecordsComparator(boolean ascending)
	{
		_ascending = ascending;
	}

	@Override
	public int compare(Record a, Record b)
	{
		int res = Long.compare(a.modifiedTime, b.modifiedTime);
		return _ascending ? res : -res;
	}

	private final boolean _ascending;
}
