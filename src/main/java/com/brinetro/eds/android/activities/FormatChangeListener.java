package com.brinetro.eds.android.activities;

import android.widget.RadioGroup;

/**
 * A new format choice resets the hidden-container option to what the format offers.
 */
class FormatChangeListener implements RadioGroup.OnCheckedChangeListener
{
	FormatChangeListener(CreateContainerActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		if(checkedId >= 0)
			CreateContainerActivity.updateHiddenContainerOption(_activity);
	}

	private final CreateContainerActivity _activity;
}
