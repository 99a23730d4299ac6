/*
 * Exercises the container settings screen against one TrueCrypt container, c.tc, which is written
 * with password "old" before each test and added to the service's location manager. launch opens
 * the screen for that container's URI, optionally as a recreation from a saved Bundle, and find
 * picks a property item by its class. The tests change mount options, the password and indexing,
 * then check the stored settings, the file on disk or a toast. The controller is kept in a field
 * so that a test can recreate the same activity.
 */
package com.brinetro.eds.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.brinetro.eds.ContainerTypes;
import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.WrongPasswordException;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.android.settings.PropertyItem;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.std.StdRandomAccessIO;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.ContainerSettings;
import com.brinetro.eds.locations.LocationPath;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContainerSettingsActivityTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception
	{
		_service = TestUtil.startService(true);
		_file = new java.io.File(tmp.getRoot(), "c.tc");
		// ReadWriteTruncate starts the file empty; 1048576 bytes is 1 MiB.
		EdsContainer.create(new StdRandomAccessIO(_file, File.AccessMode.ReadWriteTruncate), ContainerTypes.TRUECRYPT, null, null, 1048576L, new SecureBuffer("old"), null, false).close();
		// The container URI combines the file's location URI with the path "/" inside it, and the
		// location manager resolves it back to a ContainerLocation.
		_container = (ContainerLocation) _service.locationManager.getLocation(ContainerLocation.makeUri(LocationPath.toUri(_file.getPath()).toString(), "/"));
		_container.getContainerSettings().encryptionScheme = "truecrypt";
		_service.locationManager.addLocation(_container, true);
	}

	@Test
	public void openingOptionsOfAClosedContainerPersist() throws Exception
	{
		// as recreated before its location was open: the location comes from the intent
		ContainerSettingsActivity a = launch(new Bundle());
		HiddenOptionsProperty options = find(a, HiddenOptionsProperty.class);
		assertNotNull(a.getPropertiesManager().findVisibleItem(options.getId()));
		// Items that need an open container are not shown
		assertNull(a.getPropertiesManager().findVisibleItem(find(a, ChangePasswordProperty.class).getId()));
		// Sets the mount point "/mnt/c"; the two true flags come back below as openReadOnly and
		// autoMount both set.
		options.setOptions("/mnt/c", true, true);
		a.onBackPressed();
		idle();
		assertTrue(a.isFinishing());

		Application app = RuntimeEnvironment.getApplication();
		// The settings are read fresh from AppSettings by the container's id, so the check rests
		// on what Back stored and not on the location object in memory.
		ContainerSettings stored = new ContainerSettings(new AppSettings(app).getExternalSettings(_container.getId()));
		assertEquals("/mnt/c", stored.getMountPoint());
		assertTrue(stored.openReadOnly);
		assertTrue(stored.autoMount);
	}

	@Test
	public void changedPasswordOpensAndTheOldOneNoLonger() throws Exception
	{
		_container.open(new SecureBuffer("old"));
		ContainerSettingsActivity a = launch();
		find(a, PasswordProperty.class).setNewPassword("new", "new");
		// the typed password is kept when the screen is recreated
		a = _controller.recreate().get();
		idle();
		find(a, ChangePasswordProperty.class).onClick();
		String done = a.getString(R.string.password_changed);
		// The change runs off the main thread, so up to 300 polls of 20 ms, about 6 seconds, wait
		// for the password_changed toast.
		for(int i = 0; i < 300 && !done.equals(ShadowToast.getTextOfLatestToast()); i++)
		{
			idle();
			Thread.sleep(20);
		}
		assertEquals(done, ShadowToast.getTextOfLatestToast());
		// The location is closed before the file is opened directly and read-only with each
		// password.
		_container.closeFileSystem(true);

		EdsContainer.open(new StdRandomAccessIO(_file, File.AccessMode.Read), ContainerTypes.TRUECRYPT, new SecureBuffer("new"), null, 0).close();
		try
		{
			EdsContainer.open(new StdRandomAccessIO(_file, File.AccessMode.Read), ContainerTypes.TRUECRYPT, new SecureBuffer("old"), null, 0);
			fail();
		}
		catch(WrongPasswordException expected)
		{
		}
	}

	@Test
	public void mismatchedNewPasswordIsRefused() throws Exception
	{
		_container.open(new SecureBuffer("old"));
		ContainerSettingsActivity a = launch();
		PasswordProperty password = find(a, PasswordProperty.class);
		password.setNewPassword("new", "neW");
		// Mismatched entries leave newPassword null and show the mismatch toast. With no new
		// password, getPasswordData then throws with err_enter_new_password.
		assertNull(password.newPassword);
		assertEquals(a.getString(R.string.err_passwords_do_not_match), ShadowToast.getTextOfLatestToast());
		try
		{
			find(a, ChangePasswordProperty.class).getPasswordData();
			fail();
		}
		catch(Exception expected)
		{
			assertEquals(a.getString(R.string.err_enter_new_password), expected.getMessage());
		}
	}

	@Test
	public void indexingTurnsSearchOnAndWritesTheIndex() throws Exception
	{
		_container.open(new SecureBuffer("old"));
		// The file is created so that the index written later has a name to contain.
		_container.getFS().getRootPath().getDirectory().createFile("a.txt");
		ContainerSettingsActivity a = launch();
		find(a, FileSystemProperty.class).onClick();
		// The task fragment gives the index file's location, and the loop waits up to about 6
		// seconds for that file to appear.
		java.io.File index = IndexLocationTaskFragment.getIndexFile(a, _container);
		for(int i = 0; i < 300 && !index.exists(); i++)
		{
			idle();
			Thread.sleep(20);
		}
		assertTrue(index.exists());
		assertTrue(new String(java.nio.file.Files.readAllBytes(index.toPath()), "UTF-8").contains("a.txt"));
		Application app = RuntimeEnvironment.getApplication();
		// Indexing also sets searchEnabled in the stored settings.
		assertTrue(new ContainerSettings(new AppSettings(app).getExternalSettings(_container.getId())).searchEnabled);
	}

	private ContainerSettingsActivity launch()
	{
		return launch(null);
	}

	private ContainerSettingsActivity launch(Bundle saved)
	{
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ContainerSettingsActivity.class);
		i.setDataAndType(_container.getUri(), "resource/folder");
		_controller = Robolectric.buildActivity(ContainerSettingsActivity.class, i);
		// setup() builds a fresh activity, while setup(saved) passes the Bundle as its saved
		// state; either way the screen must still be running after the looper idles.
		ContainerSettingsActivity a = (saved == null ? _controller.setup() : _controller.setup(saved)).get();
		idle();
		assertFalse(a.isFinishing());
		return a;
	}

	/**
	 * Returns the first property item of the given class in the manager's iteration order, or null
	 * if there is none. Callers use the result without a null check.
	 */
	private static <T extends PropertyItem> T find(ContainerSettingsActivity a, Class<T> cls)
	{
		for(PropertyItem item: a.getPropertiesManager())
			if(cls.isInstance(item))
				return cls.cast(item);
		return null;
	}

	private static void idle()
	{
		// Runs the main looper's queued tasks. The polling loops call this between sleeps so that
		// work posted from background threads reaches the UI.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityController<ContainerSettingsActivity> _controller;
	private OperationsService _service;
	private java.io.File _file;
	private ContainerLocation _container;
}
