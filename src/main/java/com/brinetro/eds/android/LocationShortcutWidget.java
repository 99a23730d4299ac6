/*
 * Home-screen widgets that each stand for one saved location shortcut, showing its title and a
 * locked or unlocked icon. A tap opens the locations list, asking it to open and browse that
 * location. Shortcuts are looked up per widget id in AppSettings. Location open and close
 * broadcasts that carry a location URI redraw the widgets whose shortcut location resolves, while
 * system updates draw every configured widget locked.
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

import com.brinetro.eds.LocationShortcut;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.locations.LocationsManager;

public class LocationShortcutWidget extends AppWidgetProvider 
{
	
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, LocationShortcut shortcut, boolean locationOpen) 
	{
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.widgetTitleTextView, shortcut.title);
        views.setImageViewResource(R.id.widgetLockImageButton, 
    		(locationOpen ? R.drawable.widget_unlocked : R.drawable.widget_locked));

        Intent i = new Intent(context, LocationsListActivity.class);
        i.setAction("com.brinetro.eds.android.action.OPEN_AND_BROWSE_LOCATION");
        i.setData(Uri.parse(shortcut.location));
        // The widget id as request code keeps a separate PendingIntent, with its own location
        // data, for each widget.
        PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widgetLockImageButton, pi);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	private static void updateWidgetsForLocation(
    		Context context, 
    		Uri location, 
    		boolean locationOpen)
    {
	    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);	    
	    int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, LocationShortcutWidget.class));
	    try
	    {
	    	AppSettings settings = new AppSettings(context);
	    	LocationsManager locMgr  = new LocationsManager(settings);
        	// The broadcast location is added to a fresh manager on which loadStoredLocations is
        	// not called. The loop below then redraws only the widgets whose shortcut location
        	// findExistingLocation returns non-null for.
        	locMgr.addLocation(
    			locMgr.getLocation(location), 
        		false);
        	for(int appWidgetId: ids)
        	{
        		LocationShortcut shortcut = settings.getLocationShortcut(appWidgetId);
        		// Widgets without a saved shortcut are skipped.
        		if(shortcut != null && locMgr.findExistingLocation(Uri.parse(shortcut.location)) != null)
        			updateWidget(context, appWidgetManager, appWidgetId,shortcut, locationOpen);
        	}
        }
        catch (Exception e)
        {
        	// A failure is printed and leaves the remaining widgets unchanged.
        	e.printStackTrace();
		}
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		if("com.brinetro.eds.android.BROADCAST_LOCATION_OPEN".equals(intent.getAction()))
		{
			// Both broadcasts need the location_uri extra; without it nothing is redrawn.
			Uri loc = intent.getParcelableExtra("location_uri");
			if(loc != null)
				updateWidgetsForLocation(context, loc, true);
		}
		else if("com.brinetro.eds.android.BROADCAST_LOCATION_CLOSE".equals(intent.getAction()))
		{
			Uri loc = intent.getParcelableExtra("location_uri");
			if(loc != null)
				updateWidgetsForLocation(context, loc, false);
		}					
	}

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		AppSettings settings = new AppSettings(context);
        for (int appWidgetId: appWidgetIds) 
        {
        	LocationShortcut shortcut = settings.getLocationShortcut(appWidgetId);
        	// Widgets whose shortcut is not saved yet are left as they are; the rest are drawn
        	// locked.
        	if(shortcut != null)
        		updateWidget(context, appWidgetManager, appWidgetId, shortcut, false);
        }
    }
}
