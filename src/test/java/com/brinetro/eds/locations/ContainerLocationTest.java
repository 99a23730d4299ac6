/*
 * Tests a container location on a real 1 MB container file made by
 * LocationsManagerTest.makeContainer: opening it read-only, and mounting it through the su and
 * setup tool executables under stubs/bin. Each test gets a fresh manager and location from the
 * @Before method. The root shell is closed after each test, so the next one starts it anew.
 */
package com.brinetro.eds.locations;

import android.app.Application;

import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.util.root.RootShell;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import rootshell.SetupManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J4 (read-only open, mount through the root stand-ins) on a real container file.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerLocationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private LocationsManager lm;
	private ContainerLocation cl;

	@Before
	public void addContainer() throws Exception
	{
		lm = new LocationsManager(app);
		// makeUri with "/" points the location at the root of the container's file system.
		cl = (ContainerLocation)lm.getLocation(ContainerLocation.makeUri(LocationsManagerTest.makeContainer(tmp, "c.tc", "secret"), "/"));
		// Only TrueCrypt headers are tried, which keeps a wrong password quick
		cl.getContainerSettings().encryptionScheme = "truecrypt";
		lm.addLocation(cl, true);
	}

	@After
	public void closeRootShell()
	{
		RootShell.close();
	}

	@Test
	public void readOnlyOpenRefusesWrites() throws Exception
	{
		// The read-only setting is set before open, which reads it.
		cl.getContainerSettings().openReadOnly = true;
		cl.open(new SecureBuffer("secret"));
		assertTrue(cl.isReadOnly());
		try
		{
			// Creating a file on the read-only file system must throw IOException.
			cl.getCurrentPath().getDirectory().createFile("b.txt");
			fail("wrote to a read-only container");
		}
		catch(IOException expected)
		{
		}
	}

	@Test
	public void mountRunsTheSetupToolThroughSu() throws Exception
	{
		// The basedir property, or the working directory when it is not set, locates stubs/bin.
		java.io.File stubs = new java.io.File(System.getProperty("basedir", "."), "stubs/bin").getAbsoluteFile();
		java.io.File mountPoint = tmp.newFolder("mnt");
		// Root use is turned on with mount mode 1, and both executable paths point into stubs/bin;
		// commit writes the settings at once, before the root shell starts.
		AppSettings.getSettings(app).preferences.edit()
				.putBoolean("use_root", true)
				.putInt("mount_mode", 1)
				.putString("su_path", new java.io.File(stubs, "su").getPath())
				.putString("setup_tool_path", new java.io.File(stubs, "eds-setup").getPath())
				.commit();
		// Clearing the shared SetupManager keeps an instance built earlier, with other settings,
		// from being reused.
		SetupManager.instance = null;
		RootShell.init(false);
		cl.getContainerSettings().setMountPoint(mountPoint.getPath());
		cl.prepareMount();
		cl.mount(new SecureBuffer("secret"));
		assertTrue(cl.isMounted());

		cl.closeFileSystem(false);
		cl.getMountInfo().mounter.unmount(cl, false);
		// The setup tool logs its calls in the app's files directory; the checks look for the
		// container file mounted on the mount point and that point unmounted.
		String log = new String(Files.readAllBytes(new java.io.File(app.getFilesDir(), "eds-setup.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("mount_device(\"" + cl.getRootPath().getPathString() + "\",\"" + mountPoint.getPath() + "\",\"0\");"));
		assertTrue(log, log.contains("unmount_path(\"" + mountPoint.getPath() + "\",\"0\",\"0\");"));
		assertFalse(cl.isMounted());
	}

}
