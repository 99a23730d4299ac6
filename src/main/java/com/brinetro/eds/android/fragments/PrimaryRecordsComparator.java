/*
 * Compares record titles ignoring case, and descending order negates the result: "a" against "B"
 * gives a negative value ascending and a positive value descending.
 */
package com.brinetro.eds.android.fragments;

import com.brinetro.eds.android.helpers.records.Record;

import java.util.Comparator;

/**
 * By title, case ignored.
 */
class PrimaryRecordsComparator implements Comparator<Record>
{
	PrimaryRecordsComparator(boolean ascending)
	{
		_ascending = ascending;
	}

	@Override
	public int compare(Record a, Record b)
	{
		int res = a.getTitle().compareToIgnoreCase(b.getTitle());
		return _ascending ? res : -res;
	}

	private final boolean _ascending;
}
