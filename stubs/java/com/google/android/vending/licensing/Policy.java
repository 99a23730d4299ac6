/*
 * Stand-in for Google Play licensing (LVL), which is not served: only the members the app calls.
 */
package com.google.android.vending.licensing;

public interface Policy
{
	/**
	 * The reason given when the licensing service can't be reached.
	 */
	int RETRY = 0x0123;
}
