/*
 * Runs the Dropbox import flow through Robolectric-built activities, with a remote folder handed
 * to DropboxSyncTest.startDropbox. The lifecycle calls follow a set order. First the settings
 * screen is started from the main screen's menu and the box is ticked. Then the main screen is
 * resumed to begin sign-in, and paused and resumed again so sign-in completes. Next the import
 * screen is built from the intent the menu started and its choice is submitted. The test waits for
 * the sync before comparing file bytes and opening the container; api is stopped in finally so it
 * never outlives the test.
 */
package com.brinetro.eds.android.fragments.locations;

import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.idle;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.menuAction;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.tab;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.ImportFromDropboxActivity;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.dropbox.DropboxSyncTest;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.settings.activities.ProgramSettingsActivity;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.locations.ContainerLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import dropboxstub.DropboxApiStandIn;

/**
 * J15: with Dropbox ticked on the program settings screen, the main screen signs in (the sign-in
 * stand-in), the containers menu opens the import screen, which lists the Dropbox folder; the
 * chosen container is added to the list, fetched into the local folder, and opens with its
 * password.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportFromDropboxTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signInChooseImportAndOpen() throws Exception
	{
		// remote is the folder given to startDropbox; local is the path typed into the import
		// screen, where the fetched copy must appear.
		File remote = tmp.newFolder("dropbox"), local = tmp.newFolder("local");
		DropboxApiStandIn api = DropboxSyncTest.startDropbox(remote);
		try
		{
			OperationsService service = TestUtil.startService(true);
			// The activity is built directly rather than through launch, so the controller c is
			// kept for the pause and resume calls below.
			ActivityController<LocationsListActivity> c = Robolectric.buildActivity(LocationsListActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
			idle();
			LocationsListActivity act = c.get();
			menuAction(act, R.id.settingsMenuItem);
			// The main screen is paused before the settings screen is set up, as when one activity
			// covers another.
			c.pause();
			ActivityController<ProgramSettingsActivity> s = Robolectric.buildActivity(ProgramSettingsActivity.class, shadowOf(act).getNextStartedActivity()).setup();
			((CheckBox) s.get().findViewById(R.id.dropboxEnabledCheckBox)).setChecked(true);
			// After the box is ticked, the only further step is this pause; no other save action
			// is taken.
			s.pause();
			c.resume(); // the sign-in starts, and ends when the main screen is back
			idle();
			// A second pause and resume lets sign-in finish, and isConnected confirms it did.
			c.pause().resume();
			idle();
			assertTrue(service.dropboxManager.isConnected());
			LocationCategoryFragmentBase f = tab(act, 0, "containers_fragment");

			menuAction(act, R.id.getContainerFromDropboxMenuItem);
			ImportFromDropboxActivity imp = Robolectric.buildActivity(ImportFromDropboxActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
			idle();
			Spinner spinner = (Spinner) imp.findViewById(R.id.spinner);
			// The import screen must have c.tc selected on its own; the test never picks a spinner
			// item.
			assertEquals("c.tc", spinner.getSelectedItem());
			((EditText) imp.findViewById(R.id.pathToContainerEditText)).setText(local.getPath());
			// The click handler is called directly with a null view, and the screen must finish
			// once the container is added.
			imp.onCreateContainerClick(null);
			assertTrue(imp.isFinishing());
			idle();
			assertEquals(Arrays.asList("c.tc"), titles(f));

			ContainerLocation cl = (ContainerLocation) service.locationManager.getContainerLocations().get(0);
			// awaitSync waits for the fetch, so the byte comparison sees the whole local file.
			DropboxSyncTest.awaitSync(service, cl);
			assertArrayEquals(Files.readAllBytes(new File(remote, "c.tc").toPath()), Files.readAllBytes(new File(local, "c.tc").toPath()));
			cl.open(new SecureBuffer("pw"));
			assertTrue(cl.isOpen());
		}
		finally
		{
			api.stop();
		}
	}
}
