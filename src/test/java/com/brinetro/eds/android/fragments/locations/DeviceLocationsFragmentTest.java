/*
 * Checks the device tab, at index 1, against the external-storage state that Robolectric's
 * ShadowEnvironment reports. The first test mounts the card before launch, expects both storage
 * rows, and then taps the external row to check the path in the file manager intent. The second
 * test starts with the card removed. It flips the state, sends the matching media broadcast, and
 * idles the main looper in virtual time so the fragment's receiver runs. The rows must follow each
 * change. A container is opened first, so the test can also check that the refresh neither closes
 * nor replaces it.
 */
package com.brinetro.eds.android.fragments.locations;

import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.click;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.idle;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.launch;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.tab;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.brinetro.eds.ContainerTypes;
import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.std.StdRandomAccessIO;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.LocationPath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.Arrays;

/**
 * J8: the device tab lists the internal storage and, while it is mounted, the external storage
 * (no partitions or block devices by default); a tap browses the storage in the file manager.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLocationsFragmentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsStorageAndBrowsesIt() throws Exception
	{
		TestUtil.startService(true);
		// The state is set before launch because the list is read right after the tab is first
		// shown.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LocationsListActivity act = launch();
		LocationCategoryFragmentBase f = tab(act, 1, "device_locations_fragment");
		assertEquals(Arrays.asList("Internal storage", "External storage"), titles(f));

		click(f, "External storage");
		Intent browse = shadowOf(act).getNextStartedActivity();
		assertEquals(FileManagerActivity.class.getName(), browse.getComponent().getClassName());
		// Only the path part is compared with the folder Environment reports for external storage.
		assertEquals(Uri.fromFile(Environment.getExternalStorageDirectory()).getPath(), browse.getData().getPath());
	}

	/**
	 * J25: storage mounted and removed refresh the shown list.
	 */
	@Test
	public void storageEventsRefreshTheList() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		OperationsService service = TestUtil.startService(true);
		java.io.File file = tmp.newFile("c.tc");
		// Unlike makeContainer, this passes ReadWriteTruncate and null where makeContainer passes
		// an Aes and a RIPEMD160. The container only has to open with pw.
		EdsContainer.create(new StdRandomAccessIO(file, File.AccessMode.ReadWriteTruncate), ContainerTypes.TRUECRYPT, null, null, 1048576L, new SecureBuffer("pw"), null, false).close();
		// The location URI wraps the file's URI with "/" as the path inside the container.
		// getLocation yields the ContainerLocation, which addLocation registers before it is
		// opened.
		ContainerLocation cl = (ContainerLocation) service.locationManager.getLocation(ContainerLocation.makeUri(LocationPath.toUri(file.getPath()).toString(), "/"));
		service.locationManager.addLocation(cl, true);
		cl.open(new SecureBuffer("pw"));
		// The card is removed before launch, so the first list holds only the internal row.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		LocationCategoryFragmentBase f = tab(launch(), 1, "device_locations_fragment");
		assertEquals(Arrays.asList("Internal storage"), titles(f));
		Uri card = Uri.fromFile(Environment.getExternalStorageDirectory());

		// Real time is taken here, while the two idleFor calls below move only Robolectric's
		// clock, 3 s each. A 3 s wait done in real time on this thread would fail the final time
		// check.
		long start = System.currentTimeMillis();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The shadow state is changed before the broadcast so the refresh reads the new state; the
		// intent carries the card's URI as data.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
		// idleFor runs tasks posted with delays up to 3 s, which a plain idle leaves waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Arrays.asList("Internal storage", "External storage"), titles(f));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, card));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Arrays.asList("Internal storage"), titles(f));
		// the receiver's 3 s wait does not hold the main thread
		assertTrue(System.currentTimeMillis() - start < 3000);
		// the open container stays open and listed
		assertSame(cl, service.locationManager.getContainerLocations().get(0));
		assertTrue(cl.isOpen());
	}
}
