/*
 * Ties the hidden-container hint's visibility to the checkbox. GONE, rather than INVISIBLE, makes
 * the hint give up its layout space while the box is unchecked.
 */
package com.brinetro.eds.android.activities;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Shows the hidden-container hint while the option is checked.
 */
class HiddenCheckBoxListener implements CompoundButton.OnCheckedChangeListener
{
	HiddenCheckBoxListener(CreateContainerActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		_activity.hiddenHintView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	private final CreateContainerActivity _activity;
}
