/*
 * Tests how LocationsManager stores, restores and resolves locations. makeContainer creates a 1 MB
 * password-protected container file and returns its file URI; ContainerLocationTest uses it too. A
 * restart is imitated by a new manager over a new AppSettings followed by loadStoredLocations, so
 * only what addLocation stored survives. Other cases check that device paths, container URIs and
 * SMB URIs resolve back to the same location, and that share settings are kept under the share's
 * id.
 */
package com.brinetro.eds.locations;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.brinetro.eds.ContainerTypes;
import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.std.StdRandomAccessIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2 (the list of containers kept across restarts), with the URI forms of each type of location.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * @return the URI of a new TrueCrypt container file
	 */
	static String makeContainer(TemporaryFolder tmp, String name, String password) throws IOException
	{
		java.io.File f = new java.io.File(tmp.getRoot(), name);
		// 1 << 20 is 1048576 bytes; the container is closed straight away, leaving only the file.
		EdsContainer.create(new StdRandomAccessIO(f, File.AccessMode.ReadWrite), ContainerTypes.TRUECRYPT, null, null, 1 << 20, new SecureBuffer(password), null, false).close();
		return Uri.fromFile(f).toString();
	}

	@Test
	public void addedContainerIsListedAfterRestartUntilRemoved() throws Exception
	{
		String file = makeContainer(tmp, "c.tc", "secret");
		LocationsManager lm = new LocationsManager(app);
		ContainerLocation cl = (ContainerLocation)lm.getLocation(ContainerLocation.makeUri(file, "/"));
		// autoMount is set before adding, so the stored copy must carry it.
		cl.getContainerSettings().autoMount = true;
		lm.addLocation(cl, true);
		// The first broadcast after adding announces the new location and carries its URI.
		Intent added = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(LocationsManager.BROADCAST_LOCATION_CREATED, added.getAction());
		assertEquals(cl.getUri(), added.getParcelableExtra("location_uri"));

		LocationsManager restarted = new LocationsManager(new AppSettings(app));
		restarted.loadStoredLocations();
		List containers = restarted.getContainerLocations();
		assertEquals(1, containers.size());
		ContainerLocation again = (ContainerLocation)containers.get(0);
		// The container's id is its file URI, while its location URI also names the path inside
		// it.
		assertEquals(file, again.getId());
		assertEquals(cl.getUri(), again.getUri());
		assertTrue(again.getContainerSettings().autoMount);

		// Removing the location must also drop it from storage, so a third manager finds nothing.
		restarted.removeLocation(again);
		LocationsManager third = new LocationsManager(new AppSettings(app));
		third.loadStoredLocations();
		assertTrue(third.getLocations().isEmpty());
	}

	@Test
	public void locationNotStoredIsKnownOnlyToItsManager() throws Exception
	{
		String file = makeContainer(tmp, "d.tc", "x");
		LocationsManager lm = new LocationsManager(app);
		Location cl = lm.getLocation(ContainerLocation.makeUri(file, "/"));
		// With false, the location is added to this manager only and is not stored.
		lm.addLocation(cl, false);
		// Looking up the container file's own URI finds the same object.
		assertSame(cl, lm.findExistingLocation(new LocationPath(file).getUri()));
		LocationsManager other = new LocationsManager(new AppSettings(app));
		other.loadStoredLocations();
		assertTrue(other.getLocations().isEmpty());
	}

	@Test
	public void uriFormsGiveTheSameLocationBack() throws Exception
	{
		LocationsManager lm = new LocationsManager(app);
		String dir = tmp.newFolder("docs").getPath();

		Location device = lm.getLocation(dir);
		assertTrue(device instanceof DeviceLocation);
		// A plain directory path becomes a file URI, and toString gives the path back.
		assertEquals("file://" + dir, device.getUri().toString());
		assertEquals(dir, device.toString());
		assertEquals(device.getUri(), lm.getLocation(device.getUri()).getUri());

		String file = makeContainer(tmp, "e.tc", "x");
		Uri contUri = ContainerLocation.makeUri(file, "/");
		Location cont = lm.getLocation(contUri);
		assertEquals("eds-container", cont.getUri().getScheme());
		assertEquals(contUri, cont.getUri());
		// Reparsing the URI or using the location's string returns the same instance, not a new
		// one.
		assertSame(cont, lm.getLocation(Uri.parse(cont.getUri().toString())));
		assertSame(cont, lm.getLocation(cont.toString()));

		NetworkLocation share = (NetworkLocation)lm.getLocation(Uri.parse("smb://127.0.0.1/pub/a/b/"));
		// The share's id keeps only the server and share name, while its URI keeps the path a/b/
		// inside the share.
		assertEquals("smb://127.0.0.1/pub/", share.getId());
		assertEquals("smb://127.0.0.1/pub/a/b/", share.getUri().toString());
		assertEquals("127.0.0.1", share.getNetworkSettings().server);
		assertEquals("pub", share.getNetworkSettings().share);
		// The id form of the URI resolves to the same share object.
		assertSame(share, lm.getLocation(Uri.parse("smb://127.0.0.1/pub/")));

		// Bare paths become file URIs, and smb paths pass through unchanged.
		assertEquals("file:///sdcard/c.tc", new LocationPath("/sdcard/c.tc").getUri().toString());
		assertEquals("smb://h/s/c.tc", new LocationPath("smb://h/s/c.tc").getUri().toString());
	}

	@Test
	public void shareSettingsPersistUnderItsId()
	{
		AppSettings settings = new AppSettings(app);
		NetworkLocation share = new NetworkLocation(settings);
		NetworkLocation.NetworkSettings ns = share.getNetworkSettings();
		ns.server = "127.0.0.1";
		ns.share = "pub";
		ns.user = "u";
		ns.password = "p";
		ns.bssid = "00:11:22:33:44:55";
		// Saved settings are found again by a share built from a URI with the same server and
		// share; another share name gets no BSSID.
		share.saveSettings();

		NetworkLocation again = new NetworkLocation(Uri.parse("smb://127.0.0.1/pub/"), settings);
		assertEquals("u", again.getNetworkSettings().user);
		assertEquals("p", again.getNetworkSettings().password);
		assertEquals("00:11:22:33:44:55", again.getNetworkSettings().bssid);
		assertNull(new NetworkLocation(Uri.parse("smb://127.0.0.1/other/"), settings).getNetworkSettings().bssid);
	}

}
