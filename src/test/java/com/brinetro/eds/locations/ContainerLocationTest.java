package com.brinetro.eds.locations;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.brinetro.eds.WrongPasswordException;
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
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rootshell.SetupManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4 (open with the password, read-only, mount through the root stand-ins), J6 (close) and J12
 * (the last activity time) on a real container file.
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

	private List<String> intentActions()
	{
		List<String> res = new ArrayList<>();
		for(Intent i: shadowOf(app).getBroadcastIntents())
			res.add(i.getAction());
		return res;
	}

	@Test
	public void rightPasswordOpensAndBrowsesThenCloseClosesAll() throws Exception
	{
		cl.open(new SecureBuffer("secret"));
		assertTrue(cl.isOpen());
		assertTrue(lm.hasOpenContainers());
		try(OutputStream out = cl.getCurrentPath().getDirectory().createFile("a.txt").getOutputStream())
		{
			out.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		try(InputStream in = cl.getFS().getPath("/a.txt").getFile().getInputStream())
		{
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertTrue(intentActions().contains(LocationsManager.BROADCAST_LOCATION_OPEN));

		cl.getMountInfo().mounter.unmount(cl, false);
		assertFalse(cl.isOpen());
		assertFalse(lm.hasOpenLocations());
		assertTrue(intentActions().contains(LocationsManager.BROADCAST_LOCATION_CLOSE));
		assertTrue(intentActions().contains(LocationsManager.BROADCAST_ALL_CONTAINERS_CLOSED));

		cl.open(new SecureBuffer("secret"));
		assertTrue(cl.getFS().getPath("/a.txt").exists());
	}

	@Test
	public void wrongPasswordLeavesItClosed() throws Exception
	{
		try
		{
			cl.open(new SecureBuffer("wrong"));
			fail("opened with a wrong password");
		}
		catch(WrongPasswordException expected)
		{
		}
		assertFalse(cl.isOpen());
		assertFalse(lm.hasOpenLocations());
	}

	@Test
	public void readOnlyOpenRefusesWrites() throws Exception
	{
		cl.getContainerSettings().openReadOnly = true;
		cl.open(new SecureBuffer("secret"));
		assertTrue(cl.isReadOnly());
		try
		{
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
		java.io.File stubs = new java.io.File(System.getProperty("basedir", "."), "stubs/bin").getAbsoluteFile();
		java.io.File mountPoint = tmp.newFolder("mnt");
		AppSettings.getSettings(app).preferences.edit()
				.putBoolean("use_root", true)
				.putInt("mount_mode", 1)
				.putString("su_path", new java.io.File(stubs, "su").getPath())
				.putString("setup_tool_path", new java.io.File(stubs, "eds-setup").getPath())
				.commit();
		SetupManager.instance = null;
		RootShell.init(false);
		cl.getContainerSettings().setMountPoint(mountPoint.getPath());
		cl.prepareMount();
		cl.mount(new SecureBuffer("secret"));
		assertTrue(cl.isMounted());

		cl.closeFileSystem(false);
		cl.getMountInfo().mounter.unmount(cl, false);
		String log = new String(Files.readAllBytes(new java.io.File(app.getFilesDir(), "eds-setup.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("mount_device(\"" + cl.getRootPath().getPathString() + "\",\"" + mountPoint.getPath() + "\",\"0\");"));
		assertTrue(log, log.contains("unmount_path(\"" + mountPoint.getPath() + "\",\"0\",\"0\");"));
		assertFalse(cl.isMounted());
	}

	@Test
	public void lastActivityTimeFollowsUse() throws Exception
	{
		cl.open(new SecureBuffer("secret"));
		long opened = cl.getLastActivityTime();
		assertEquals(SystemClock.elapsedRealtime(), opened);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
		assertEquals(opened, cl.getLastActivityTime());
		cl.getCurrentPath();
		assertEquals(opened + 600000, cl.getLastActivityTime());
	}
}
