/*
 * Hands the work to the screen's closeLocationsAsync. The args carry only "fin_activity" and no
 * location list, and that flag is how the screen knows to finish after closing.
 */
package com.brinetro.eds.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * "com.brinetro.eds.CLOSE_ALL": closes every location and finishes the screen.
 */
class CloseAllReceiver extends BroadcastReceiver
{
	CloseAllReceiver(LocationsListActivity activity)
	{
		_activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle args = new Bundle();
		args.putBoolean("fin_activity", true);
		_activity.closeLocationsAsync(args);
	}

	private final LocationsListActivity _activity;
}
