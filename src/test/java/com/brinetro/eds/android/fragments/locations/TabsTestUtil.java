/*
 * Helpers that drive LocationsListActivity and its location fragments without real input, all on
 * Robolectric's main looper. Each action builds the menu the framework would and calls the
 * activity's or fragment's own callbacks. It then idles the looper so posted work is done before
 * the caller asserts. Rows are found by title through the fragment's adapter, and a missing title
 * fails an assertion. Menu items must be visible and enabled before they are selected, which lets
 * tests check what the menus offer.
 */
package com.brinetro.eds.android.fragments.locations;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.actionbarsherlock.app.ActionBar;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.locations.Location;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the location tabs of the main screen as a user does: menus, context menus, list taps.
 */
public class TabsTestUtil
{
	/**
	 * Builds and sets up the main screen with a MAIN intent, then idles so the work it posted
	 * while starting is done.
	 */
	public static LocationsListActivity launch()
	{
		LocationsListActivity a = Robolectric.buildActivity(LocationsListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		idle();
		return a;
	}

	/**
	 * Selects the tab and gives its fragment.
	 */
	public static LocationCategoryFragmentBase tab(LocationsListActivity a, int index, String tag)
	{
		// Selecting a tab only queues a fragment transaction. executePendingTransactions runs it
		// now so findFragmentByTag finds the fragment; the tag doubles as the failure message.
		ActionBar ab = a.getSupportActionBar();
		ab.selectTab(ab.getTabAt(index));
		a.getSupportFragmentManager().executePendingTransactions();
		idle();
		LocationCategoryFragmentBase f = (LocationCategoryFragmentBase) a.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return f;
	}

	public static void idle()
	{
		// Runs every task now due on the main looper; tasks posted with a delay need idleFor
		// instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitForTasks(OperationsService service) throws InterruptedException
	{
		// Waits under the lock on service.tasks, re-checking at least every 100 ms even without a
		// notify, until the collection is empty. It then idles so results posted to the main
		// thread run.
		synchronized(service.tasks)
		{
			while(!service.tasks.isEmpty())
				service.tasks.wait(100);
		}
		idle();
	}

	public static List<String> titles(LocationCategoryFragmentBase f)
	{
		List<String> res = new ArrayList<String>();
		// Collects each adapter item's getTitle in adapter order; an empty adapter gives an empty
		// list.
		for(int i = 0; i < f.adapter.getCount(); i++)
			res.add(((Location) f.adapter.getItem(i)).getTitle());
		return res;
	}

	static int position(LocationCategoryFragmentBase f, String title)
	{
		// indexOf returns the first match, so with duplicate titles the first row is used; -1
		// fails the assertion.
		int i = titles(f).indexOf(title);
		assertTrue("no row " + title, i >= 0);
		return i;
	}

	public static void click(LocationCategoryFragmentBase f, String title)
	{
		int i = position(f, title);
		ListView lv = (ListView) f.getView().findViewById(R.id.locationsListView);
		// Passes a null view and the row position as both position and id, which is what the
		// list's click listener receives.
		lv.performItemClick(null, i, i);
		idle();
	}

	/**
	 * Builds the row's context menu as the list view does.
	 */
	static Menu contextMenu(LocationCategoryFragmentBase f, String title)
	{
		int i = position(f, title);
		ListView lv = (ListView) f.getView().findViewById(R.id.locationsListView);
		// The menu info holds the row position with no view and is set on the menu, so the
		// fragment's handler can read which row was pressed.
		ContextMenuBuilder menu = new ContextMenuBuilder(f.getActivity());
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, i, i);
		menu.setCurrentMenuInfo(info);
		f.onCreateContextMenu(menu, lv, info);
		return menu;
	}

	static boolean isShown(MenuItem item)
	{
		// A null item counts as not shown, so an id missing from the menu fails the caller's
		// check.
		return item != null && item.isVisible() && item.isEnabled();
	}

	static void contextAction(LocationCategoryFragmentBase f, String title, int id)
	{
		MenuItem item = contextMenu(f, title).findItem(id);
		assertTrue(isShown(item));
		// The selection goes through the activity's onMenuItemSelected with FEATURE_CONTEXT_MENU
		// rather than straight to the fragment.
		f.getActivity().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
		idle();
	}

	/**
	 * Builds the options menu as the system does and selects the item.
	 */
	static void menuAction(LocationsListActivity act, int id)
	{
		// A PopupMenu supplies an empty Menu. Both create and prepare are called, so items hidden
		// or disabled during prepare show as such.
		Menu menu = new PopupMenu(act, act.getWindow().getDecorView()).getMenu();
		act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		act.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(isShown(menu.findItem(id)));
		act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}
}
