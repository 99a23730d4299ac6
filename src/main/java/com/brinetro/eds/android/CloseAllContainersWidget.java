/*
 * Home-screen widget showing whether any container is open; a tap opens the locations list and,
 * while containers are open, asks it to close them all. Its state comes only from broadcasts. A
 * location-open broadcast for an eds-container URI switches every widget to the open icon, and the
 * all-containers-closed broadcast switches them back.
 */
package com.brinetro.eds.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.brinetro.eds.android.activities.LocationsListActivity;

public class CloseAllContainersWidget extends AppWidgetProvider 
{
	
	private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean anyContainerOpened) 
	{
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.close_all_containers_widget);
        views.setImageViewResource(R.id.containersClosedImageButton,
    		(anyContainerOpened ? R.drawable.containers_open : R.drawable.containers_closed));

        Intent i = new Intent(context, LocationsListActivity.class);
		// Without this action a tap only opens the list, so a widget in the closed state never
		// triggers closing.
		if(anyContainerOpened)
			i.setAction("com.brinetro.eds.android.action.CLOSE_ALL_CONTAINERS");
        // Using the widget id as request code gives each widget its own PendingIntent, rather than
        // one that is shared and overwritten by FLAG_UPDATE_CURRENT.
        PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.containersClosedImageButton, pi);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	private static void updateAllWidgets(
		    Context context, 
		    boolean anyContainerOpened)
    {
	    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);	    
	    int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, CloseAllContainersWidget.class));
	    for(int appWidgetId: ids)
	    	updateWidget(context, appWidgetManager, appWidgetId, anyContainerOpened);
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The superclass still dispatches standard widget broadcasts, such as update requests, to
		// onUpdate.
		super.onReceive(context, intent);
		Uri loc = intent.getParcelableExtra("location_uri");
		if("com.brinetro.eds.android.BROADCAST_LOCATION_OPEN".equals(intent.getAction()) && loc != null && 
		   "eds-container".equals(loc.getScheme()))
		{
			updateAllWidgets(context, true);
		}
		else if("com.brinetro.eds.android.BROADCAST_ALL_CONTAINERS_CLOSED".equals(intent.getAction()))
			updateAllWidgets(context, false);
	}

	/**
	 * System updates always draw the closed state, whatever containers are currently open.
	 */
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
        for (int appWidgetId: appWidgetIds) 
        	updateWidget(context, appWidgetManager, appWidgetId, false);
    }

}
