/*
 * Launches the main screen as a user would, with the action and URI taken from the start.action
 * and start.uri system properties, and prints what the screen shows. The output covers the title,
 * the tabs, the rows of the visible location list, showing alert dialogs, visible menu items, the
 * service's licence state and whether the screen finished. Nothing is asserted; the printed lines
 * are the result.
 */
package com.brinetro.eds.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.test.util.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): runs the app as a user starts it under Robolectric and prints what the
 * main screen shows. Asserts nothing; the normal test run leaves it out.
 *   mvn -q test -Dtest=Start [-Dstart.action=ACTION] [-Dstart.uri=URI]
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		OperationsService os = TestUtil.startService(false);
		// ACTION_MAIN is used when start.action is not set.
		Intent intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
		String uri = System.getProperty("start.uri");
		// An empty start.uri puts no data on the intent.
		if(uri != null && uri.length() > 0)
			intent.setData(Uri.parse(uri));
		LocationsListActivity a = Robolectric.buildActivity(LocationsListActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The header prints the URI whenever start.uri is set, including an empty value that was
		// not put on the intent.
		System.out.println("== " + intent.getAction() + (uri == null ? "" : " " + uri));
		System.out.println("title: " + a.getTitle());
		ActionBar ab = a.getSupportActionBar();
		for(int i = 0; i < ab.getTabCount(); i++)
			System.out.println("tab: " + ab.getTabAt(i).getText() + (i == ab.getSelectedNavigationIndex() ? " (selected)" : ""));
		// Rows are printed only when a tab is selected, and only for those of the three tagged
		// location fragments that exist and are visible.
		if(ab.getSelectedTab() != null)
			for(Fragment f : new Fragment[] {
					a.getSupportFragmentManager().findFragmentByTag("containers_fragment"),
					a.getSupportFragmentManager().findFragmentByTag("device_locations_fragment"),
					a.getSupportFragmentManager().findFragmentByTag("smb_shares_fragment") })
				if(f != null && f.isVisible())
					printRows(f.getView());
		for(Dialog d : ShadowDialog.getShownDialogs())
			if(d.isShowing() && d instanceof AlertDialog)
				System.out.println("dialog: " + shadowOf((AlertDialog) d).getTitle() + " | " + shadowOf((AlertDialog) d).getMessage());
		// A PopupMenu supplies an empty Menu. The activity's own options callbacks fill and
		// prepare it unless the activity is finishing, so a finished screen prints no menu items.
		Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		if(!a.isFinishing())
		{
			a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
			a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		}
		for(int i = 0; i < menu.size(); i++)
		{
			MenuItem mi = menu.getItem(i);
			if(mi.isVisible())
				System.out.println("menu: " + mi.getTitle());
		}
		// The service keeps its licence state in a private int field that is read here by
		// reflection; the value 2 prints as refused and any other value prints as its number.
		java.lang.reflect.Field state = OperationsService.class.getDeclaredField("state");
		state.setAccessible(true);
		System.out.println("licence check: " + (state.getInt(os) == 2 ? "refused" : "state " + state.getInt(os)));
		System.out.println("finished: " + a.isFinishing());
	}

	/**
	 * Walks the view tree depth-first and prints each ListView it reaches: the adapter's row
	 * count, or 0 with no adapter, then each row's text from a new view the adapter builds.
	 */
	private static void printRows(View v)
	{
		if(v instanceof ListView)
		{
			ListView lv = (ListView) v;
			ListAdapter ad = lv.getAdapter();
			System.out.println("list rows: " + (ad == null ? 0 : ad.getCount()));
			for(int i = 0; ad != null && i < ad.getCount(); i++)
				System.out.println("  row: " + texts(ad.getView(i, null, lv)));
		}
		else if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printRows(((ViewGroup) v).getChildAt(i));
	}

	/**
	 * Joins the texts of all TextViews under v in tree order, separated by spaces. For a row with
	 * two TextViews holding "a.tc" and "closed" the result is "a.tc closed"; a view with no
	 * TextView gives an empty string.
	 */
	private static String texts(View v)
	{
		if(v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i))).append(' ');
		return sb.toString().trim();
	}
}
