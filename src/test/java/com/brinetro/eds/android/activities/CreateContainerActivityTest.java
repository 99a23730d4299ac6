/*
 * Tests CreateContainerActivity under Robolectric with an OperationsService started first. Each
 * test sets the form fields directly and checks how the screen reacts: a toast, a confirmation
 * dialog, or finishing with RESULT_OK. It then checks the written file by reopening it with
 * EdsContainer.open as a TrueCrypt container. The usual order is fillForm, which selects the
 * format before setting the path, size and password, then createAndWait. createAndWait clicks
 * Create and polls the main looper until the activity finishes. The hidden-container tests first
 * make, register and open an outer container through the service's location manager, then pick it
 * in the activity.
 */
package com.brinetro.eds.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.brinetro.eds.ContainerTypes;
import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.WrongPasswordException;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivityTest;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.crypto.engines.Serpent;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdRandomAccessIO;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationPath;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fs.Directory;

@RunWith(RobolectricTestRunner.class)
public class CreateContainerActivityTest
{
	/**
	 * Each test's containers and key files go into a fresh folder that JUnit deletes after the
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception
	{
		// The service is kept in _service so tests can read its locationManager after a create, or
		// register an outer container before picking it.
		_service = TestUtil.startService(true);
		// setup() runs the activity through create, start and resume; idle then runs whatever
		// those callbacks posted to the main looper.
		_controller = Robolectric.buildActivity(CreateContainerActivity.class).setup();
		_activity = _controller.get();
		idle();
	}

	@Test
	public void createsAListedTrueCryptContainerThatOpensOnlyWithItsPassword() throws Exception
	{
		java.io.File f = new java.io.File(tmp.getRoot(), "new.tc");
		// The size field is in megabytes, as the overwrite test's check of 2 * 1048576 bytes for
		// "2" shows.
		fillForm(f.getPath(), "2", "secret");
		// Spinner position 1 is the algorithm that the check below expects to be Serpent.
		_activity.encryptionSpinner.setSelection(1);
		createAndWait();
		assertTrue(_activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(_activity).getResultCode());

		// Reopening the raw file with the library, outside the app, proves the header was written
		// with this password and algorithm.
		EdsContainer c = EdsContainer.open(new StdRandomAccessIO(f, File.AccessMode.Read), ContainerTypes.TRUECRYPT, new SecureBuffer("secret"), null, 0);
		assertTrue(c.getEncryptionAlgorithm() instanceof Serpent);
		Path root = c.getFileSystem(true).getRootPath();
		// A freshly formatted file system must have an empty root; try-with-resources closes the
		// iterator.
		try(Directory.DirectoryIterator it = root.getDirectory().listPaths())
		{
			assertFalse(it.iterator().hasNext());
		}
		c.close();
		try
		{
			// Any other password must throw WrongPasswordException; reaching fail() means the
			// password was not checked.
			EdsContainer.open(new StdRandomAccessIO(f, File.AccessMode.Read), ContainerTypes.TRUECRYPT, new SecureBuffer("other"), null, 0);
			fail();
		}
		catch(WrongPasswordException expected)
		{
		}

		// The new container must also be registered with the service: some ContainerLocation in
		// the list must have the file's URI as its id.
		String id = LocationPath.toUri(f.getPath()).toString();
		boolean listed = false;
		for(Location loc: (List<Location>) _service.locationManager.getContainerLocations())
			listed |= loc instanceof ContainerLocation && loc.getId().equals(id);
		assertTrue(listed);
	}

	@Test
	public void tooSmallSizeIsRefused() throws Exception
	{
		java.io.File f = new java.io.File(tmp.getRoot(), "c.tc");
		// A size of 0 MB is refused with the size toast, and no file may be left behind.
		fillForm(f.getPath(), "0", "secret");
		_activity.onCreateContainerClick(null);
		idle();
		assertEquals(_activity.getString(R.string.err_container_size_is_too_small), ShadowToast.getTextOfLatestToast());
		assertFalse(f.exists());
	}

	@Test
	public void missingPathIsRefused() throws Exception
	{
		// An empty path is refused with its own toast before anything is written.
		fillForm("", "2", "secret");
		_activity.onCreateContainerClick(null);
		idle();
		assertEquals(_activity.getString(R.string.err_enter_path_to_container), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingPasswordIsRefused() throws Exception
	{
		java.io.File f = new java.io.File(tmp.getRoot(), "c.tc");
		fillForm(f.getPath(), "2", "");
		_activity.onCreateContainerClick(null);
		String expected = _activity.getString(R.string.err_enter_password);
		// The password toast can appear only after later looper turns, so the loop idles and
		// sleeps for up to 200 rounds of 20 ms, about 4 s.
		for(int i = 0; i < 200 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++)
		{
			idle();
			Thread.sleep(20);
		}
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
		assertFalse(f.exists());
		assertFalse(_activity.isFinishing());
	}

	@Test
	public void anExistingFileIsOverwrittenOnlyAfterConfirmation() throws Exception
	{
		java.io.File f = new java.io.File(tmp.getRoot(), "exists.tc");
		// Three bytes that are already there let the length tell whether the file was replaced.
		try(FileOutputStream out = new FileOutputStream(f))
		{
			out.write(new byte[] { 1, 2, 3 });
		}
		fillForm(f.getPath(), "2", "secret");
		_activity.onCreateContainerClick(null);
		AlertDialog dialog = null;
		// Polls for up to 200 rounds of 20 ms until the overwrite confirmation dialog shows up.
		for(int i = 0; i < 200 && dialog == null; i++)
		{
			idle();
			Thread.sleep(20);
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertNotNull(dialog);
		// Until the user confirms, the file keeps its original 3 bytes and the screen stays open.
		assertEquals(3, f.length());
		assertFalse(_activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForFinish();
		assertTrue(_activity.isFinishing());
		// After the positive button, the file is a 2 MB container: 2 × 1048576 = 2097152 bytes.
		assertEquals(2 * 1048576L, f.length());
	}

	@Test
	public void hiddenContainerGoesIntoTheOpenOuterOne() throws Exception
	{
		java.io.File f = new java.io.File(tmp.getRoot(), "outer.tc");
		ContainerLocation outer = pickOpenOuterContainer(f);
		// Picking the outer container stores its URI in the activity and fills the path field with
		// the outer file.
		assertEquals(outer.getUri(), _activity.outerContainerUri);
		// the pick by the file's URI leaves the open outer container at its root
		assertEquals("/", outer.getCurrentPath().getPathString());
		assertEquals(f.getPath(), _activity.pathEdit.getText().toString());
		// The size field is prefilled with the outer container's free space in MB; the 4 MB outer
		// container leaves at least 3, so a 2 MB hidden volume fits.
		assertEquals(String.valueOf(_activity.outerFreeSpaceMb), _activity.sizeEdit.getText().toString());
		assertTrue(_activity.outerFreeSpaceMb >= 3);
		_activity.sizeEdit.setText("2");
		_activity.passwordEdit.setText("hidden");
		createAndWait();
		assertTrue(_activity.isFinishing());
		// The outer file system is closed so the raw file can be reopened below.
		outer.closeFileSystem(true);

		// Both passwords must open the same file, so writing the hidden volume left the outer
		// volume's header usable.
		EdsContainer.open(new StdRandomAccessIO(f, File.AccessMode.Read), ContainerTypes.TRUECRYPT, new SecureBuffer("hidden"), null, 0).close();
		EdsContainer.open(new StdRandomAccessIO(f, File.AccessMode.Read), ContainerTypes.TRUECRYPT, new SecureBuffer("outer"), null, 0).close();
	}

	@Test
	public void anOuterContainerPickedBeforeUntickingHiddenIsNotUsed() throws Exception
	{
		pickOpenOuterContainer(new java.io.File(tmp.getRoot(), "outer.tc"));
		// Unticking Hidden after an outer container was picked must make the activity ignore that
		// pick and write a plain container at the new path.
		_activity.hiddenCheckBox.setChecked(false);
		java.io.File f = new java.io.File(tmp.getRoot(), "plain.tc");
		fillForm(f.getPath(), "2", "secret");
		createAndWait();
		assertTrue(_activity.isFinishing());
		EdsContainer.open(new StdRandomAccessIO(f, File.AccessMode.Read), ContainerTypes.TRUECRYPT, new SecureBuffer("secret"), null, 0).close();
	}

	@Test
	public void hiddenContainerNeedsAnOpenOuterOne() throws Exception
	{
		// 4096 zero bytes, which is a plain file and not a container.
		java.io.File f = new java.io.File(tmp.getRoot(), "plain.bin");
		try(FileOutputStream out = new FileOutputStream(f))
		{
			out.write(new byte[4096]);
		}
		_activity.hiddenCheckBox.setChecked(true);
		_activity.onSelectContainerFormatClick(null);
		// Request code 1 returns the outer-container pick; because this file is not open in the
		// app, the activity asks for the outer container to be opened first.
		_activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(LocationPath.toUri(f.getPath())));
		idle();
		assertEquals(_activity.getString(R.string.err_open_outer_container_first), ShadowToast.getTextOfLatestToast());
		_activity.passwordEdit.setText("hidden");
		// Creating without a usable outer container is refused, and the file keeps its 4096 bytes.
		_activity.onCreateContainerClick(null);
		idle();
		assertEquals(_activity.getString(R.string.err_select_outer_container), ShadowToast.getTextOfLatestToast());
		assertEquals(4096, f.length());
	}

	@Test
	public void keyfilesFromThePickerAreNeededToOpen() throws Exception
	{
		// Two key files with different contents, so the test can tell whether both were applied.
		java.io.File kf1 = new java.io.File(tmp.getRoot(), "key1.bin"), kf2 = new java.io.File(tmp.getRoot(), "key2.bin");
		java.nio.file.Files.write(kf1.toPath(), "some keyfile content".getBytes("UTF-8"));
		java.nio.file.Files.write(kf2.toPath(), "other keyfile content".getBytes("UTF-8"));
		java.io.File f = new java.io.File(tmp.getRoot(), "k.tc");
		fillForm(f.getPath(), "2", "secret");
		// the keyfiles button starts the picker; both key files are marked and picked there
		_activity.findViewById(R.id.keyfilesButton).performClick();
		idle();
		// The picker intent started by the keyfiles button is reused to build the
		// FileManagerActivity, with its data pointed at the temporary folder so both key files are
		// listed.
		Intent pick = shadowOf(_activity).getNextStartedActivity();
		pick.setData(android.net.Uri.fromFile(tmp.getRoot()));
		FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class, pick).setup().get();
		idle();
		FileManagerActivityTest.menuAction(fm, R.id.fbToggleMultiSelectMenuItem);
		FileManagerActivityTest.clickRow(fm, "key1.bin");
		FileManagerActivityTest.clickRow(fm, "key2.bin");
		FileManagerActivityTest.menuAction(fm, R.id.fbSelectPathMenuItem);
		// The picker's result code and intent are handed back under request code 2.
		_activity.onActivityResult(2, shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
		// the picked keyfiles are kept when the screen is recreated
		_activity = _controller.recreate().get();
		idle();
		createAndWait();
		assertTrue(_activity.isFinishing());
		// With only the first key file, the password alone is not enough, so the open must fail.
		try
		{
			EdsContainer.open(new StdRandomAccessIO(f, File.AccessMode.Read), ContainerTypes.TRUECRYPT, new SecureBuffer("secret"), Collections.<InputStream>singletonList(new FileInputStream(kf1)), 0);
			fail();
		}
		catch(WrongPasswordException expected)
		{
		}
		// Both key files, in the order picked, together with the password open the container.
		EdsContainer.open(new StdRandomAccessIO(f, File.AccessMode.Read), ContainerTypes.TRUECRYPT, new SecureBuffer("secret"), java.util.Arrays.<InputStream>asList(new FileInputStream(kf1), new FileInputStream(kf2)), 0).close();
	}

	/**
	 * Makes the container f (password "outer"), opens it in the app, ticks Hidden and picks f as
	 * the outer container.
	 */
	private ContainerLocation pickOpenOuterContainer(java.io.File f) throws Exception
	{
		// Makes a 4 MB outer container with password "outer", passing null for the algorithm and
		// hash; ReadWriteTruncate replaces any existing file.
		EdsContainer.create(new StdRandomAccessIO(f, File.AccessMode.ReadWriteTruncate), ContainerTypes.TRUECRYPT, null, null, 4 * 1048576L, new SecureBuffer("outer"), null, false).close();
		// Gets the location of the root "/" inside f, registers it with the service and opens it,
		// so the activity finds an open outer container when f is picked.
		ContainerLocation outer = (ContainerLocation) _service.locationManager.getLocation(ContainerLocation.makeUri(LocationPath.toUri(f.getPath()).toString(), "/"));
		_service.locationManager.addLocation(outer, true);
		outer.open(new SecureBuffer("outer"));
		_activity.hiddenCheckBox.setChecked(true);
		_activity.onSelectContainerFormatClick(null);
		_activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(LocationPath.toUri(f.getPath())));
		idle();
		return outer;
	}

	private void fillForm(String path, String size, String password)
	{
		// The checked format (TrueCrypt, the first one, at the start) goes on to the form
		_activity.onSelectContainerFormatClick(null);
		_activity.pathEdit.setText(path);
		_activity.sizeEdit.setText(size);
		_activity.passwordEdit.setText(password);
	}

	private void createAndWait() throws Exception
	{
		_activity.onCreateContainerClick(null);
		waitForFinish();
	}

	private void waitForFinish() throws Exception
	{
		// Waits up to 600 rounds of 20 ms, about 12 s, and returns quietly on timeout, leaving the
		// caller's isFinishing assertion to fail.
		for(int i = 0; i < 600 && !_activity.isFinishing(); i++)
		{
			idle();
			Thread.sleep(20);
		}
	}

	private static void idle()
	{
		// Runs the tasks queued on the main looper so that posted UI work takes effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityController<CreateContainerActivity> _controller;
	private OperationsService _service;
	private CreateContainerActivity _activity;
}
