/*
 * Once the service is bound, it loads the editor fragment's record with the saved state and then
 * invalidates the options menu.
 */
package com.brinetro.eds.android.fragments;

import android.os.Bundle;

import com.brinetro.eds.android.helpers.ActivityHelper;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.ServiceListener;
import com.brinetro.eds.android.service.OperationsService;

/**
 * Loads the editor fragment's record once the service is bound, then lets the menu show the
 * record's items.
 */
class RecordOpenCallback implements ServiceListener
{
	RecordOpenCallback(RecordEditorFragment fragment, Bundle savedInstanceState)
	{
		_fragment = fragment;
		_savedInstanceState = savedInstanceState;
	}

	@Override
	public void onServiceConnected(OperationsService service)
	{
		try
		{
			// A failure here is shown but does not stop the menu update below.
			RecordEditorFragment.loadRecord(_fragment, service, _savedInstanceState);
		}
		catch(Exception e)
		{
			ErrorHandler.showError(e);
		}
		// The fragment may be detached when the service connects; then there is no activity whose
		// menu could be updated.
		if(_fragment.getActivity() != null)
			ActivityHelper.invalidateOptionsMenu(_fragment.getActivity());
	}

	private final RecordEditorFragment _fragment;
	private final Bundle _savedInstanceState;
}
