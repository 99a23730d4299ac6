package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.helpers.ActivityHelper;
import com.brinetro.eds.android.locations.SyncableContainerBasedLocation;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.locations.ContainerLocation;

/**
 * Opened from a sync conflict notification (data: the synced location's URI). Sends the choice,
 * the notification action's CONFLICT_TYPE or one picked here, to OperationsService, which cancels
 * the notification, applies the choice to the container and syncs it: 2 discards the remote
 * changes, 3 the local ones, 4 turns synchronization off.
 */
public class SyncConflictActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ActivityHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		int type = getIntent().getIntExtra("com.brinetro.eds.android.CONFLICT_TYPE", 0);
		if(type != 0)
		{
			resolve(type);
			return;
		}
		CharSequence[] items = {getString(R.string.discard_local_changes), getString(R.string.discard_remote_changes), getString(R.string.disable_container_synchronization)};
		new AlertDialog.Builder(this).setTitle(R.string.sync_conflict).setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				resolve(new int[]{3, 2, 4}[which]);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		}).show();
	}

	private void resolve(int type)
	{
		Uri containerUri = Uri.parse(getIntent().getData().getQueryParameter("base_uri"));
		Intent i = new Intent(this, OperationsService.class);
		i.putExtra("sync_check", true);
		i.putExtra("sync_conflict", type);
		i.putExtra("location_uri", containerUri);
		// The id the notification was shown with (the synced location's id is "sync-" and the
		// container's id).
		String id = "sync-" + containerUri.getQueryParameter(ContainerLocation.URI_PARAM_LOCATION);
		i.putExtra("notification_id", SyncableContainerBasedLocation.NOTIFICATION_ID_BASE + id.hashCode() % 1000);
		startService(i);
		finish();
	}
}
