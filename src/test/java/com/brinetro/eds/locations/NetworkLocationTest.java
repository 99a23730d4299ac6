/*
 * Tests SMB share locations against a real smbd that the class starts once for all tests and stops
 * afterwards. startSamba fills a config template with a free port and temporary state and share
 * folders, sets the user's password, starts the server in its own session, and waits until the
 * port accepts connections. Every share from newShare points at that server. The tests open a
 * share from the main screen's list, refuse a wrong password, and mount only the share whose
 * stored Wi-Fi BSSID matches the connected network.
 */
package com.brinetro.eds.locations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brinetro.eds.WrongPasswordException;
import com.brinetro.eds.android.NetworkStateChangedReceiver;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.fragments.locations.LocationCategoryFragmentBase;
import com.brinetro.eds.android.fragments.locations.TabsTestUtil;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.fs.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import fs.Directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J9: a share of a real Samba server on loopback, which the test starts (smbd from Debian's samba
 * package, SMB1 allowed for jcifs, a free port of 127.0.0.1, user root with password "pw"). The
 * test fails where smbd is not installed.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkLocationTest
{
	/**
	 * The server process, kept so stopSamba can end it; it stays null if startup failed before
	 * launch.
	 */
	private static Process _smbd;
	/**
	 * host:port of the running server, used as the server of every share.
	 */
	private static String _server;

	@BeforeClass
	public static void startSamba() throws Exception
	{
		File smbd = new File("/usr/sbin/smbd");
		assertTrue("smbd is not installed", smbd.canExecute());
		File dir = Files.createTempDirectory("samba").toFile();
		File share = new File(dir, "share"), state = new File(dir, "state");
		assertTrue(share.mkdir() && state.mkdir());
		Files.write(new File(share, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		int port;
		// Binding to port 0 yields a free port, and the socket is closed before smbd binds that
		// port.
		try(ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		File conf = new File(dir, "smb.conf");
		try(InputStream in = NetworkLocationTest.class.getResourceAsStream("/samba/smb.conf"))
		{
			// The template's %PORT%, %STATE% and %SHARE% markers are replaced with the port and
			// the two folders.
			Files.write(conf.toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("%PORT%", String.valueOf(port)).replace("%STATE%", state.getPath()).replace("%SHARE%", share.getPath()).getBytes(StandardCharsets.UTF_8));
		}
		// With -a -s, smbpasswd adds the user and reads the new password twice from standard
		// input, hence the two lines.
		Process p = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-a", "-s", "root").redirectErrorStream(true).start();
		try(OutputStream in = p.getOutputStream())
		{
			in.write("pw\npw\n".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(0, p.waitFor());
		// smbd gets a session of its own (setsid): at its end it signals its whole group
		_smbd = new ProcessBuilder("setsid", smbd.getPath(), "--foreground", "--no-process-group", "--configfile=" + conf.getPath()).redirectErrorStream(true).redirectOutput(new File(state, "out")).start();
		// Tries up to 101 times, 100 ms apart, so about 10 seconds, and rethrows the last
		// connection error if the port never opens.
		for(int i = 0; ; i++)
			try(Socket c = new Socket("127.0.0.1", port))
			{
				break;
			}
			catch(Exception e)
			{
				if(i == 100)
					throw e;
				Thread.sleep(100);
			}
		_server = "127.0.0.1:" + port;
	}

	@AfterClass
	public static void stopSamba() throws Exception
	{
		if(_smbd != null)
		{
			// waitFor holds the test run until the server has actually exited.
			_smbd.destroy();
			_smbd.waitFor();
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds an unsaved share on the test server with user root and the given password; callers
	 * change the share name or add a BSSID as they need.
	 */
	private NetworkLocation newShare(String password)
	{
		NetworkLocation share = new NetworkLocation(new AppSettings(app));
		NetworkLocation.NetworkSettings ns = share.getNetworkSettings();
		ns.server = _server;
		ns.share = "pub";
		ns.user = "root";
		ns.password = password;
		return share;
	}

	@Test
	public void addedShareOpensListsReadsWritesAndCloses() throws Exception
	{
		// One service instance stores the share, and the second startService imitates the restart
		// that loads it from storage.
		TestUtil.startService(true).locationManager.addLocation(newShare("pw"), true);
		// after a restart, a tap on the listed share (mount mode 0) opens it and browses it
		OperationsService os = TestUtil.startService(true);
		LocationsListActivity act = TabsTestUtil.launch();
		// Tab 2 lists the SMB shares; clicking the first title opens that share as a service task,
		// which is waited for before the checks.
		LocationCategoryFragmentBase f = TabsTestUtil.tab(act, 2, "smb_shares_fragment");
		TabsTestUtil.click(f, TabsTestUtil.titles(f).get(0));
		TabsTestUtil.waitForTasks(os);
		// Opening ends with an activity started on the share's URI.
		assertEquals("smb://" + _server + "/pub/", shadowOf(act).getNextStartedActivity().getData().toString());
		NetworkLocation share = (NetworkLocation)os.locationManager.getNetworkLocations().get(0);
		assertTrue(share.isMounted());
		assertTrue(os.locationManager.hasOpenLocations());
		List<String> names = new ArrayList<>();
		try(Directory.DirectoryIterator it = share.getCurrentPath().getDirectory().listPaths())
		{
			for(Path p: it)
				names.add(p.getName());
		}
		assertTrue(names.toString(), names.contains("a.txt"));
		try(InputStream in = share.getFS().getPath("/a.txt").getFile().getInputStream())
		{
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		Path dir = share.getCurrentPath().getDirectory().createDirectory("d").getPath();
		try(OutputStream out = dir.getDirectory().createFile("b.txt").getOutputStream())
		{
			out.write("written".getBytes(StandardCharsets.UTF_8));
		}
		share.setCurrentPath(dir);
		// Setting the current path to d adds it to the URI with a trailing slash.
		assertEquals("smb://" + _server + "/pub/d/", share.getUri().toString());
		// 7 is the byte length of "written".
		assertEquals(7, share.getCurrentPath().combine("b.txt").getFile().getSize());

		// The file system is closed before unmounting, and afterwards the manager must report no
		// open locations.
		share.closeFileSystem(false);
		share.getMountInfo().mounter.unmount(share, false);
		assertFalse(share.isMounted());
		assertFalse(os.locationManager.hasOpenLocations());
	}

	@Test
	public void wrongPasswordGivesItsError() throws Exception
	{
		NetworkLocation share = newShare("bad");
		try
		{
			// mount is called directly, without a service, and the server's refusal must surface
			// as WrongPasswordException.
			share.mount();
			fail("mounted with a wrong password");
		}
		catch(WrongPasswordException expected)
		{
		}
		assertFalse(share.isMounted());
	}

	@Test
	public void onAKnownWifiOnlyItsShareIsMounted() throws Exception
	{
		OperationsService os = TestUtil.startService(true);
		NetworkLocation home = newShare("pw");
		home.getNetworkSettings().bssid = "02:00:00:00:00:01";
		os.locationManager.addLocation(home, true);
		NetworkLocation away = newShare("pw");
		// The second share differs from the first only in share name and BSSID.
		away.getNetworkSettings().share = "away";
		away.getNetworkSettings().bssid = "02:00:00:00:00:02";
		os.locationManager.addLocation(away, true);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		shadowOf(wi).setBSSID("02:00:00:00:00:01");
		// The Wi-Fi manager reports a connection to the first share's BSSID.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wi);

		Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifi.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		wifi.putExtra(WifiManager.EXTRA_BSSID, "02:00:00:00:00:01");
		// The receiver is called directly with a connected Wi-Fi state change, and the service
		// start it requests is handed to onStartCommand by hand because Robolectric only records
		// started services.
		new NetworkStateChangedReceiver().onReceive(app, wifi);
		os.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// Waits on the task list's monitor, rechecking at least every 100 ms, until no task is
		// left.
		synchronized(os.tasks)
		{
			while(!os.tasks.isEmpty())
				os.tasks.wait(100);
		}
		assertTrue(home.isMounted());
		assertFalse(away.isMounted());
		home.closeFileSystem(true);
	}
}
