/*
 * Switches the activation fragment's flipper to its result page and writes either the success text
 * or the failure text followed by the exception's message.
 */
package com.brinetro.eds.android.fragments;

import android.os.Bundle;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.helpers.ErrorHandler;

/**
 * Shows the outcome of the online activation on the result page.
 */
class ActivationTaskListener extends TaskListener
{
	ActivationTaskListener(ActivationFragment fragment)
	{
		super(fragment.getActivity(), R.string.activating_license);
		_fragment = fragment;
	}

	@Override
	public void onCompleted(Bundle args, TaskFragment.Result result)
	{
		// Child 3 is shown for both outcomes.
		_fragment.flipper.setDisplayedChild(3);
		try
		{
			// getResult rethrows the task's error, so a failure lands in the catch below.
			result.getResult();
			_fragment.resultTextView.setText(R.string.license_has_been_activated);
		}
		catch(Throwable e)
		{
			ErrorHandler.logException(e);
			_fragment.resultTextView.setText(_fragment.getString(R.string.failed_activating_license) + "\n" + ErrorHandler.getExceptionMessage(_fragment.getActivity(), e));
		}
	}

	private final ActivationFragment _fragment;
}
