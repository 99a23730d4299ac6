package com.brinetro.eds.android.activities;

import com.brinetro.eds.android.helpers.lifecycle.ActivityHost;
import com.brinetro.eds.android.helpers.lifecycle.LifecycleHelper;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.Location;

/**
 * When the container was opened elsewhere while the settings screen was in the background, the
 * items that need an open container are shown and loaded on resume.
 */
class ContainerSettingsLifecycleHelper extends LifecycleHelper
{
	ContainerSettingsLifecycleHelper(ActivityHost host, ContainerSettingsActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void onResume()
	{
		Location loc = _activity.getLocation();
		boolean open = loc instanceof ContainerLocation && ((ContainerLocation) loc).isOpen();
		if(open && !_wasOpen)
		{
			ContainerSettingsActivity.setOpenedState(_activity);
			_activity.restoreSettingsState();
		}
		_wasOpen = open;
	}

	private final ContainerSettingsActivity _activity;
	private boolean _wasOpen;
}
