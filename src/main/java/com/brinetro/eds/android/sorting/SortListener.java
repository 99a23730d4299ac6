package com.brinetro.eds.android.sorting;

/**
 * An activity that SortDialog tells the chosen sort order.
 */
public interface SortListener
{
	void onSortOrderChanged(int sortOrder);
}
