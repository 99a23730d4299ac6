/*
 * Drives FileManagerActivity through its options and context menus the way a user would.
 * menuAction builds and prepares the options menu, asserts that the item is visible and enabled,
 * and selects it. clickRow finds a row by name in fileListAdapter and clicks it in the list view.
 * rows returns the adapter's names for comparison with names(...). Copy, paste, delete and view
 * run as service tasks, so waitForTasks blocks until service.tasks is empty before files on disk
 * are checked. clickRow and menuAction are public because CreateContainerActivityTest uses them to
 * pick key files.
 */
package com.brinetro.eds.android.activities.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.brinetro.eds.ContainerTypes;
import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.dialogs.DeleteConfirmationDialog;
import com.brinetro.eds.android.dialogs.NewFolderDialog;
import com.brinetro.eds.android.helpers.locations.SearchLocation;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.crypto.engines.Aes;
import com.brinetro.eds.crypto.hash.RIPEMD160;
import com.brinetro.eds.fs.std.StdRandomAccessIO;
import com.brinetro.eds.locations.ContainerLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * J5 on a device folder and an open container (J24: a container file served to a viewer, and
 * sent as a copy): FileManagerActivity with its ContainerBrowserFragment lists a folder,
 * makes a folder, copies a file to another folder through the clipboard (FilesOperation) and
 * deletes it (DeleteFilesOperation), all through the menus.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listMakeFolderCopyAndDelete() throws Exception
	{
		File a = tmp.newFolder("a"), b = tmp.newFolder("b");
		byte[] data = "some file data".getBytes("UTF-8");
		Files.write(new File(a, "x.txt").toPath(), data);
		OperationsService service = TestUtil.startService(true);
		// An intent with no action and the folder's URI as data opens the browser at that folder.
		FileManagerActivity act = Robolectric.buildActivity(FileManagerActivity.class, new Intent(null, Uri.fromFile(a))).setup().get();
		idle();
		assertEquals(names("x.txt"), rows(act));

		// new folder
		menuAction(act, R.id.fbNewFolderMenuItem);
		// The new-folder dialog is found by its fragment tag; its view is the EditText that holds
		// the name.
		AlertDialog d = dialog(act, NewFolderDialog.TAG);
		((EditText) shadowOf(d).getView()).setText("n");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(new File(a, "n").isDirectory());
		assertEquals(names("n", "x.txt"), rows(act));

		// copy x.txt to b
		menuAction(act, R.id.fbToggleMultiSelectMenuItem);
		clickRow(act, "x.txt");
		menuAction(act, R.id.fbCopyMenuItem);
		// Moving to b shows an empty list; the copied selection stays on the clipboard for the
		// paste.
		act.openFolder(com.brinetro.eds.fs.std.StdFs.makePath(b.getPath()));
		idle();
		assertEquals(names(), rows(act));
		menuAction(act, R.id.fbPasteMenuItem);
		waitForTasks(service);
		assertArrayEquals(data, Files.readAllBytes(new File(b, "x.txt").toPath()));
		// A copy leaves the source in place.
		assertTrue(new File(a, "x.txt").exists());
		assertEquals(names("x.txt"), rows(act));

		// delete it in b
		menuAction(act, R.id.fbToggleMultiSelectMenuItem);
		clickRow(act, "x.txt");
		menuAction(act, R.id.fbDeleteMenuItem);
		// Delete runs only after the confirmation dialog's positive button.
		dialog(act, DeleteConfirmationDialog.TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitForTasks(service);
		assertFalse(new File(b, "x.txt").exists());
		assertEquals(names(), rows(act));

		// search results have no folder for a new name, so Rename is not offered there
		Files.write(new File(a, "n/y.txt").toPath(), data);
		// The search over folder a finds n/y.txt through its subfolder.
		act.openLocation(new SearchLocation(service.locationManager.getLocation(Uri.fromFile(a)), "y.txt"));
		idle();
		assertEquals(names("y.txt"), rows(act));
		ContextMenuBuilder menu = new ContextMenuBuilder(act);
		// Context menu info for row 0; the row's view is not needed.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		act.getBrowserFragment().onCreateContextMenu(menu, act.findViewById(R.id.fsbListView), info);
		assertFalse(menu.findItem(R.id.fbRenameMenuItem).isVisible());
	}

	@Test
	public void pickModeReturnsTheClickedFile() throws Exception
	{
		File a = tmp.newFolder("a");
		Files.write(new File(a, "c.eds").toPath(), new byte[10]);
		TestUtil.startService(true);
		// The boolean flags are passed as they are; in this pick mode the test needs only the
		// clicked file to come back.
		Intent i = FileManagerActivity.getSelectPathIntent(org.robolectric.RuntimeEnvironment.getApplication(), false, true, false, false, true, true, true);
		i.setData(Uri.fromFile(a));
		FileManagerActivity act = Robolectric.buildActivity(FileManagerActivity.class, i).setup().get();
		idle();
		clickRow(act, "c.eds");
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(new File(a, "c.eds").getPath(), shadowOf(act).getResultIntent().getData().getPath());
	}

	@Test
	public void sentFilesArePastedIntoTheFolder() throws Exception
	{
		File b = tmp.newFolder("b"), x = tmp.newFile("sent.txt"), y = tmp.newFile("sent2.txt");
		Files.write(x.toPath(), "one".getBytes("UTF-8"));
		OperationsService service = TestUtil.startService(true);
		// The destination folder is the intent's data and the two files to paste are in
		// EXTRA_STREAM; sent2.txt is empty, so only its existence is checked.
		Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE, Uri.fromFile(b));
		i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(java.util.Arrays.asList(Uri.fromFile(x), Uri.fromFile(y))));
		FileManagerActivity act = Robolectric.buildActivity(FileManagerActivity.class, i).setup().get();
		idle();
		android.view.View paste = act.findViewById(R.id.fsbPasteButton);
		assertEquals(android.view.View.VISIBLE, paste.getVisibility());
		paste.performClick();
		waitForTasks(service);
		assertTrue(act.isFinishing());
		assertArrayEquals("one".getBytes("UTF-8"), Files.readAllBytes(new File(b, "sent.txt").toPath()));
		assertTrue(new File(b, "sent2.txt").exists());
	}

	@Test
	public void aDeviceFileCopiedIntoAnOpenContainerIsServedToAViewer() throws Exception
	{
		File a = tmp.newFolder("a"), c = tmp.newFile("c.tc");
		byte[] data = "secret notes".getBytes("UTF-8");
		Files.write(new File(a, "x.jpg").toPath(), data);
		EdsContainer.create(new StdRandomAccessIO(c, com.brinetro.eds.fs.File.AccessMode.ReadWrite), ContainerTypes.TRUECRYPT, new Aes(), new RIPEMD160(), 1 << 20, new SecureBuffer("pw"), null, false).close();
		// Registers the jpg extension so the file's MIME type can be found from its name.
		shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		OperationsService service = TestUtil.startService(true);
		ContainerLocation cl = new ContainerLocation(service.locationManager.getLocation(Uri.fromFile(c)), service);
		service.locationManager.addLocation(cl, true);
		cl.open(new SecureBuffer("pw"));
		FileManagerActivity act = Robolectric.buildActivity(FileManagerActivity.class, new Intent(null, Uri.fromFile(a))).setup().get();
		idle();
		menuAction(act, R.id.fbToggleMultiSelectMenuItem);
		clickRow(act, "x.jpg");
		menuAction(act, R.id.fbCopyMenuItem);
		act.openLocation(cl);
		idle();
		menuAction(act, R.id.fbPasteMenuItem);
		waitForTasks(service);
		// The file pasted into the container appears in the container's listing.
		assertEquals(names("x.jpg"), rows(act));

		clickRow(act, "x.jpg");
		waitForTasks(service);
		Intent view = shadowOf(act.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("127.0.0.1", view.getData().getHost());
		try(java.io.InputStream in = new java.net.URL(view.getData().toString()).openStream())
		{
			assertArrayEquals(data, in.readAllBytes());
		}

		// sent from the container open in the app: the other app gets a readable copy
		ContextMenuBuilder menu = new ContextMenuBuilder(act);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		menu.setCurrentMenuInfo(info);
		act.getBrowserFragment().onCreateContextMenu(menu, act.findViewById(R.id.fsbListView), info);
		act.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(R.id.fbSendToMenuItem));
		waitForTasks(service);
		// The started intent carries the send intent in EXTRA_INTENT; its EXTRA_STREAM names a
		// plain file on disk that must hold the same bytes.
		Intent send = shadowOf(act.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(data, Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));

		// the container closed meanwhile (e.g. for inactivity): Back leaves the screen
		cl.closeFileSystem(true);
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForTasks(OperationsService service) throws InterruptedException
	{
		// wait needs the monitor of service.tasks; the loop wakes every 100 ms or on notify and
		// checks again, with no overall timeout.
		synchronized(service.tasks)
		{
			while(!service.tasks.isEmpty())
				service.tasks.wait(100);
		}
		// Runs the looper afterwards so list refreshes posted by finished tasks are shown.
		idle();
	}

	private static List<String> names(String... names)
	{
		List<String> res = new ArrayList<String>();
		for(String n: names)
			res.add(n);
		return res;
	}

	private static List<String> rows(FileManagerActivity act)
	{
		List<String> res = new ArrayList<String>();
		for(int i = 0; i < act.fileListAdapter.getCount(); i++)
			res.add(act.fileListAdapter.getItem(i).getName());
		return res;
	}

	public static void clickRow(FileManagerActivity act, String name)
	{
		// Matches on the adapter's names; if no row matches, an AssertionError is thrown instead
		// of a silent no-op.
		for(int i = 0; i < act.fileListAdapter.getCount(); i++)
			if(act.fileListAdapter.getItem(i).getName().equals(name))
			{
				android.widget.ListView lv = (android.widget.ListView) act.findViewById(R.id.fsbListView);
				// Position and id are both the row index.
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Builds the options menu as the system does and selects the item.
	 */
	public static void menuAction(FileManagerActivity act, int id)
	{
		Menu menu = new PopupMenu(act, act.getWindow().getDecorView()).getMenu();
		act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		act.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		// A hidden or disabled item fails here instead of being selected anyway.
		assertTrue(menu.findItem(id).isVisible() && menu.findItem(id).isEnabled());
		act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	private static AlertDialog dialog(FileManagerActivity act, String tag)
	{
		DialogFragment f = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
		// The tag is used as the failure message, so a missing dialog names itself.
		assertNotNull(tag, f);
		return (AlertDialog) f.getDialog();
	}
}
