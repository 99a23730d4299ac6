package com.brinetro.eds.android.fragments;

import com.brinetro.eds.android.helpers.records.Record;

import java.util.Comparator;

/**
 * The order in which the records became known (sortIndex).
 */
class DefaultRecordsComparator implements Comparator<Record>
{
	@Override
	public int compare(Record a, Record b)
	{
		return Integer.compare(a.sortIndex, b.sortIndex);
	}
}
