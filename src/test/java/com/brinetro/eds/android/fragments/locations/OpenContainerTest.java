/*
 * Covers four ways a listed container is opened: the context menu, a tap, viewing the file, and
 * the mount-location action; the first test also closes it. Each test registers or adds the
 * container and drives the screen until PasswordDialog appears. enterPassword then types into the
 * dialog, and waitForTasks waits for the service's task list to empty before isOpen is checked. In
 * the first three tests a successful open starts the file manager on the container's URI, which is
 * read from the started-activity queue. enterPassword is shared and requires the dialog to be
 * showing already.
 */
package com.brinetro.eds.android.fragments.locations;

import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.contextAction;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.contextMenu;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.isShown;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.launch;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.tab;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.waitForTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.widget.EditText;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.dialogs.PasswordDialog;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.locations.ContainerLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J4: a container of the list is opened through its context menu with the password prompt: a
 * wrong password gives its error and leaves it closed; the right one opens it, shows the service's
 * notification and browses it in the file manager; then it offers close, and close closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenContainerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wrongPasswordFailsRightPasswordOpensAndBrowses() throws Exception
	{
		java.io.File file = ContainersFragmentTest.makeContainer(tmp.newFile("c.tc"), "pw");
		OperationsService service = TestUtil.startService(true);
		// The container is built around the file's plain location and registered directly,
		// skipping the add flow that ContainersFragmentTest covers.
		ContainerLocation cl = new ContainerLocation(service.locationManager.getLocation(Uri.fromFile(file)), service);
		// The scheme is set to truecrypt to match makeContainer's type; the tap test below adds
		// its container without setting it.
		cl.getContainerSettings().encryptionScheme = "truecrypt";
		service.locationManager.addLocation(cl, true);
		LocationsListActivity act = launch();
		LocationCategoryFragmentBase f = tab(act, 0, "containers_fragment");

		Menu menu = contextMenu(f, "c.tc");
		// Before opening, close must not be offered, meaning it is hidden or disabled, since
		// isShown needs both visible and enabled.
		assertFalse(isShown(menu.findItem(R.id.locationCloseMenuItem)));
		contextAction(f, "c.tc", R.id.locationMountMenuItem);
		// A wrong password must leave the container closed, show the Wrong password toast and
		// start no activity.
		enterPassword(act, "wrong");
		waitForTasks(service);
		assertFalse(cl.isOpen());
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(act).getNextStartedActivity());

		contextAction(f, "c.tc", R.id.locationMountMenuItem);
		enterPassword(act, "pw");
		waitForTasks(service);
		assertTrue(cl.isOpen());
		// Once a container is open, the service has posted a foreground notification.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		Intent browse = shadowOf(act).getNextStartedActivity();
		assertEquals(FileManagerActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals(cl.getUri(), browse.getData());

		// open in the app (mount mode 0) but not mounted into the device's file system
		menu = contextMenu(f, "c.tc");
		assertTrue(isShown(menu.findItem(R.id.locationCloseMenuItem)));
		// While the container is open, remove is still in the menu but disabled.
		assertFalse(menu.findItem(R.id.removeLinkToLocationMenuItem).isEnabled());

		contextAction(f, "c.tc", R.id.locationCloseMenuItem);
		// Close finishes off the main thread, so isOpen is polled every 50 ms for at most 100
		// tries, about 5 s. The idle then runs what the close posted.
		for(int i = 0; i < 100 && cl.isOpen(); i++)
			Thread.sleep(50);
		TabsTestUtil.idle();
		assertFalse(cl.isOpen());
		// After closing, the mount item is offered again.
		assertTrue(isShown(contextMenu(f, "c.tc").findItem(R.id.locationMountMenuItem)));
	}

	@Test
	public void aTapOpensAClosedContainerInTheAppWithItsPassword() throws Exception
	{
		java.io.File file = ContainersFragmentTest.makeContainer(tmp.newFile("t.tc"), "pw");
		OperationsService service = TestUtil.startService(true);
		ContainerLocation cl = new ContainerLocation(service.locationManager.getLocation(Uri.fromFile(file)), service);
		service.locationManager.addLocation(cl, true);
		LocationsListActivity act = launch();
		LocationCategoryFragmentBase f = tab(act, 0, "containers_fragment");
		// A plain tap on a closed container leads straight to the password prompt.
		TabsTestUtil.click(f, "t.tc");
		enterPassword(act, "pw");
		waitForTasks(service);
		assertTrue(cl.isOpen());
		assertEquals(cl.getUri(), shadowOf(act).getNextStartedActivity().getData());
	}

	@Test
	public void aViewedContainerFileIsAddedAndOpenedWithItsPassword() throws Exception
	{
		java.io.File file = tmp.newFile("v.hc");
		// This container is VeraCrypt-type with the .hc name, and it is never added by hand; the
		// ACTION_VIEW intent below carries its URI.
		com.brinetro.eds.EdsContainer.create(new com.brinetro.eds.fs.std.StdRandomAccessIO(file, com.brinetro.eds.fs.File.AccessMode.ReadWrite), com.brinetro.eds.ContainerTypes.VERACRYPT, null, null, 1 << 20, new com.brinetro.eds.crypto.SecureBuffer("pw"), null, false).close();
		OperationsService service = TestUtil.startService(true);
		LocationsListActivity act = org.robolectric.Robolectric.buildActivity(LocationsListActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
		TabsTestUtil.idle();
		// Started with a view intent, the main screen shows exactly one tab.
		assertEquals(1, act.getSupportActionBar().getTabCount());
		ContainerLocation cl = (ContainerLocation) service.locationManager.getContainerLocations().get(0);
		// Viewing the file added it as a container location whose options hold the veracrypt
		// scheme.
		assertEquals("veracrypt", cl.getOptions().encryptionScheme);
		enterPassword(act, "pw");
		waitForTasks(service);
		assertTrue(cl.isOpen());
		assertEquals(cl.getUri(), shadowOf(act).getNextStartedActivity().getData());
	}

	@Test
	public void theMountLocationActionAsksForThePasswordOfItsContainer() throws Exception
	{
		java.io.File file = ContainersFragmentTest.makeContainer(tmp.newFile("m.tc"), "pw");
		OperationsService service = TestUtil.startService(true);
		ContainerLocation cl = new ContainerLocation(service.locationManager.getLocation(Uri.fromFile(file)), service);
		service.locationManager.addLocation(cl, true);
		// The MOUNT_LOCATION action, with the container URI as data, brings up that container's
		// password prompt without any tap.
		LocationsListActivity act = org.robolectric.Robolectric.buildActivity(LocationsListActivity.class, new Intent("com.brinetro.eds.android.action.MOUNT_LOCATION", cl.getUri())).setup().get();
		TabsTestUtil.idle();
		enterPassword(act, "pw");
		waitForTasks(service);
		assertTrue(cl.isOpen());
	}

	/**
	 * Finds PasswordDialog by its tag and fails if it is not shown. It fills the password field,
	 * presses the positive button, and idles so the click's posted work runs. Callers still need
	 * waitForTasks for the open itself.
	 */
	public static void enterPassword(LocationsListActivity act, String password)
	{
		DialogFragment d = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(PasswordDialog.TAG);
		assertNotNull(d);
		AlertDialog ad = (AlertDialog) d.getDialog();
		((EditText) ad.findViewById(R.id.passwordEditText)).setText(password);
		ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TabsTestUtil.idle();
	}
}
