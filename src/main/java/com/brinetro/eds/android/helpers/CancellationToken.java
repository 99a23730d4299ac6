package com.brinetro.eds.android.helpers;

/**
 * Lets long work see that it was cancelled and report how far it got.
 */
public interface CancellationToken
{
	boolean isCancelled();

	void updateProgress(int percent);
}
