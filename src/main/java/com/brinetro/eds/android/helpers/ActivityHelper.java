/*
 * Static helpers shared by screens: picking the theme from the settings, refreshing the options
 * menu on either kind of activity, copying plain text to the clipboard, and building notifications
 * on one low-importance channel.
 */
package com.brinetro.eds.android.helpers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.settings.AppSettings;

public class ActivityHelper
{
	/**
	 * The light theme when the settings ask for it, else the dark one.
	 */
	public static void applyTheme(Activity activity)
	{
		activity.setTheme("light".equals(new AppSettings(activity).getTheme()) ? R.style.Theme_Sherlock_Light : R.style.Theme_Sherlock);
	}

	public static void invalidateOptionsMenu(Activity activity)
	{
		// Sherlock activities are refreshed through their support call; any other activity uses
		// the platform call.
		if(activity instanceof SherlockFragmentActivity)
			((SherlockFragmentActivity) activity).supportInvalidateOptionsMenu();
		else
			activity.invalidateOptionsMenu();
	}

	public static void setClipboardText(Context context, String text)
	{
		((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, text));
	}

	public static Notification buildNotification(Context context, String title, RemoteViews content, boolean ongoing)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is registered again before each build. Registering an existing channel id
		// does not create a second channel. Notification.Builder with a channel id needs API 26 or
		// later.
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.eds_message), NotificationManager.IMPORTANCE_LOW));
		return new Notification.Builder(context, CHANNEL_ID).setContentTitle(title).setSmallIcon(R.drawable.icon).setContent(content).setOngoing(ongoing).build();
	}

	/**
	 * Every notification built by buildNotification goes through this channel.
	 */
	public static final String CHANNEL_ID = "eds";
}
