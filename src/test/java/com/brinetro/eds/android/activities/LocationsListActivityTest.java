/*
 * Launches LocationsListActivity with different intents and checks its tabs and fragments, the
 * one-time notice, the options menu, the result of picking a location, and the closing of open
 * containers. launch builds the activity and runs the main looper. openContainer makes a 1 MB
 * TrueCrypt file, then registers and opens it through the service's location manager.
 * waitForFinish polls while stopping and closing work runs.
 */
package com.brinetro.eds.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.actionbarsherlock.app.ActionBar;
import com.brinetro.eds.ContainerTypes;
import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.dialogs.NoticeDialog;
import com.brinetro.eds.android.fragments.locations.ContainersFragment;
import com.brinetro.eds.android.fragments.locations.DeviceLocationsFragment;
import com.brinetro.eds.android.fragments.locations.SmbSharesFragment;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.crypto.engines.Aes;
import com.brinetro.eds.crypto.hash.RIPEMD160;
import com.brinetro.eds.fs.std.StdRandomAccessIO;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.Location;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocationsListActivityTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static LocationsListActivity launch(Intent intent)
	{
		// Runs the main looper once after setup so that posted fragment and dialog work is done
		// before the test looks at it.
		LocationsListActivity a = Robolectric.buildActivity(LocationsListActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void mainScreenShowsThreeTabsAndTheNoticeOnce() throws Exception
	{
		TestUtil.startService(true);
		LocationsListActivity a = launch(new Intent(Intent.ACTION_MAIN));
		assertFalse(a.isFinishing());
		ActionBar ab = a.getSupportActionBar();
		assertEquals(3, ab.getTabCount());
		assertEquals("Containers", ab.getTabAt(0).getText());
		assertEquals("Device", ab.getTabAt(1).getText());
		assertEquals("Network shares", ab.getTabAt(2).getText());
		FragmentManager fm = a.getSupportFragmentManager();
		assertTrue(fm.findFragmentByTag("containers_fragment") instanceof ContainersFragment);
		// Selecting the other two tabs and running pending transactions makes their fragments
		// findable by tag.
		ab.selectTab(ab.getTabAt(1));
		ab.selectTab(ab.getTabAt(2));
		fm.executePendingTransactions();
		assertTrue(fm.findFragmentByTag("device_locations_fragment") instanceof DeviceLocationsFragment);
		assertTrue(fm.findFragmentByTag("smb_shares_fragment") instanceof SmbSharesFragment);

		DialogFragment notice = (DialogFragment) fm.findFragmentByTag(NoticeDialog.TAG);
		assertNotNull(notice);
		((AlertDialog) notice.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(launch(new Intent(Intent.ACTION_MAIN)).getSupportFragmentManager().findFragmentByTag(NoticeDialog.TAG));
	}

	@Test
	public void selectLocationShowsTheAllowedTabsAndReturnsThePickedUri() throws Exception
	{
		TestUtil.startService(true);
		Intent i = new Intent("com.brinetro.eds.android.action.SELECT_LOCATION");
		// With SMB shares and containers both disallowed, only the Device tab is left.
		i.putExtra("allow_smb", false);
		i.putExtra("allow_containers", false);
		LocationsListActivity a = launch(i);
		assertEquals(1, a.getSupportActionBar().getTabCount());
		assertEquals("Device", a.getSupportActionBar().getTabAt(0).getText());
		// The options menu is built and prepared by hand on a PopupMenu's menu; in select mode the
		// settings and stop-service items are hidden.
		Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertFalse(menu.findItem(R.id.settingsMenuItem).isVisible());
		assertFalse(menu.findItem(R.id.stopServiceMenuItem).isVisible());

		Fragment f = a.getSupportFragmentManager().findFragmentByTag("device_locations_fragment");
		ListView lv = (ListView) f.getView().findViewById(R.id.locationsListView);
		// Clicking row 0 finishes the activity with RESULT_OK and that row's location URI as the
		// result data.
		lv.performItemClick(null, 0, 0);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(((Location) lv.getAdapter().getItem(0)).getUri(), shadowOf(a).getResultIntent().getData());
	}

	private ContainerLocation openContainer(OperationsService os, String name) throws Exception
	{
		File f = tmp.newFile(name);
		// 1 << 20 is 1048576 bytes, the container size, with AES and RIPEMD-160.
		EdsContainer.create(new StdRandomAccessIO(f, com.brinetro.eds.fs.File.AccessMode.ReadWrite), ContainerTypes.TRUECRYPT, new Aes(), new RIPEMD160(), 1 << 20, new SecureBuffer("pw"), null, false).close();
		// The device location of the file is wrapped in a ContainerLocation, registered, and
		// opened with the same password.
		ContainerLocation cl = new ContainerLocation(os.locationManager.getLocation(Uri.fromFile(f)), os);
		os.locationManager.addLocation(cl, true);
		cl.open(new SecureBuffer("pw"));
		return cl;
	}

	private static void waitForFinish(LocationsListActivity a) throws InterruptedException
	{
		// Waits at most 500 rounds of 20 ms, about 10 s; each round sleeps before running the
		// looper so work on other threads can post back.
		for(int i = 0; i < 500 && !a.isFinishing(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void stopServiceClosesTheOpenContainerAndStopsTheProgram() throws Exception
	{
		OperationsService os = TestUtil.startService(true);
		ContainerLocation cl = openContainer(os, "s.tc");
		// Putting the service in the foreground lets the test check that Stop service takes it out
		// again.
		os.startForeground(OperationsService.NOTIFICATION_ID, os.getForegroundNotification());
		LocationsListActivity a = launch(new Intent(Intent.ACTION_MAIN));
		Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.stopServiceMenuItem));
		waitForFinish(a);
		assertFalse(cl.isOpen());
		assertTrue(shadowOf(os).isForegroundStopped());
		// The service must also have been stopped through the application context.
		assertEquals(OperationsService.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void theCloseAllBroadcastClosesEveryContainer() throws Exception
	{
		OperationsService os = TestUtil.startService(true);
		ContainerLocation one = openContainer(os, "1.tc"), two = openContainer(os, "2.tc");
		LocationsListActivity a = launch(new Intent(Intent.ACTION_MAIN));
		// The CLOSE_ALL broadcast must close both open containers and finish the screen.
		a.sendBroadcast(new Intent("com.brinetro.eds.CLOSE_ALL"));
		waitForFinish(a);
		assertFalse(one.isOpen());
		assertFalse(two.isOpen());
		assertTrue(a.isFinishing());
	}
}
