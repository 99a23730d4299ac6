package services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.CancelTaskActivity;
import com.brinetro.eds.android.service.OperationTask;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.service.ServiceOperation;
import com.brinetro.eds.fs.util.localcache.LocalCacheManager;
import com.brinetro.eds.locations.ContainerLocation;

/**
 * Shows the task notification while a synced container's transfer runs; the notification opens
 * CancelTaskActivity, and cancelling the task cancels the transfer. The parameters are the start
 * intent: its data is the synced location's URI, and the extra MONITOR_UPLOAD_PROGRESS tells an
 * upload from a download.
 */
public class SyncMonitorTask extends ServiceOperation
{
	@Override
	public void run(OperationsService service, Object params, OperationTask task) throws Exception
	{
		Intent intent = (Intent) params;
		ContainerLocation loc = (ContainerLocation) service.locationManager.getLocation(Uri.parse(intent.getData().getQueryParameter("base_uri")));
		LocalCacheManager cm = loc.getContainerSettings().cacheManager;
		if(cm == null)
			return;
		boolean upload = intent.getBooleanExtra("com.brinetro.eds.android.MONITOR_UPLOAD_PROGRESS", false);
		Notification n = OperationsService.createNotification(service, service.getString(upload ? R.string.uploading_container : R.string.downloading_container, loc.getTitle()));
		n.contentIntent = PendingIntent.getActivity(service, 0, new Intent(service, CancelTaskActivity.class), PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(OperationsService.NOTIFICATION_ID, n);
		try
		{
			while(cm.isBusy())
				Thread.sleep(200);
		}
		finally
		{
			if(task.isCancelled())
				cm.cancelTransfer();
			nm.cancel(OperationsService.NOTIFICATION_ID);
		}
	}
}
