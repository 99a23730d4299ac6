/*
 * Configures the location shortcut home screen widget. onCreate starts the locations list in its
 * select-location action, and onActivityResult turns the picked URI into a LocationShortcut,
 * stores it in AppSettings under the widget id, draws the widget and returns that id to the host.
 */
package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.brinetro.eds.LocationShortcut;
import com.brinetro.eds.android.LocationShortcutWidget;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;

/**
 * The shortcut widget's configure step: the location is picked with the app's picker and stored
 * as the widget's shortcut. A cancelled pick leaves the widget unplaced.
 */
public class LocationShortcutWidgetConfigActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Setting the result to cancelled first means that leaving any other way, such as with
		// back, tells the widget host not to place the widget.
		setResult(RESULT_CANCELED);
		// The picker is started only on the first creation, so a recreated screen does not open a
		// second picker.
		if(savedInstanceState == null)
			startActivityForResult(new Intent(this, LocationsListActivity.class).setAction("com.brinetro.eds.android.action.SELECT_LOCATION"), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == RESULT_OK)
		{
			// Without the extra, the id falls back to INVALID_APPWIDGET_ID.
			int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			Location loc = LocationsManager.getInstance(this).getLocation(data.getData());
			LocationShortcut shortcut = new LocationShortcut();
			shortcut.title = loc.getTitle();
			shortcut.location = data.getData().toString();
			new AppSettings(this).setLocationShortcut(widgetId, shortcut);
			LocationShortcutWidget.updateWidget(this, AppWidgetManager.getInstance(this), widgetId, shortcut, loc.isOpen());
			setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		}
		finish();
	}
}
