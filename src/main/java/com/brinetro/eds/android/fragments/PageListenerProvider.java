/*
 * Supplies the FragmentCallbacks used as a page listener.
 */
package com.brinetro.eds.android.fragments;

public interface PageListenerProvider
{
	FragmentCallbacks getPageListener();
}
