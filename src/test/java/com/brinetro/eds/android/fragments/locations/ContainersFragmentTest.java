/*
 * Exercises the containers tab from start to finish: a TrueCrypt-type container is written into a
 * temporary folder, the tab is driven through the TabsTestUtil menu and context-menu helpers, and
 * the row titles are checked after each step. The pick in the file manager is simulated by handing
 * the activity a result intent that carries the file's URI. Each restart is a fresh startService
 * call followed by a fresh launch. The fragment is then looked up again from the new activity.
 * OpenContainerTest reuses makeContainer.
 */
package com.brinetro.eds.android.fragments.locations;

import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.contextAction;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.launch;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.menuAction;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.tab;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brinetro.eds.ContainerTypes;
import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.ContainerSettingsActivity;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.crypto.engines.Aes;
import com.brinetro.eds.crypto.hash.RIPEMD160;
import com.brinetro.eds.fs.std.StdRandomAccessIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * J2: the containers tab lists the containers the app knows; a container file picked in the file
 * manager is added and stays listed after a restart; properties opens its settings screen; remove
 * takes it off the list for good.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainersFragmentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates a TrueCrypt-type container in file, protected by password, and closes it straight
	 * away so nothing holds it open. Returns the same file so it can wrap tmp.newFile directly.
	 */
	static File makeContainer(File file, String password) throws Exception
	{
		EdsContainer.create(new StdRandomAccessIO(file, com.brinetro.eds.fs.File.AccessMode.ReadWrite), ContainerTypes.TRUECRYPT, new Aes(), new RIPEMD160(), 1 << 20, new SecureBuffer(password), null, false).close();
		return file;
	}

	@Test
	public void addListPropertiesAndRemove() throws Exception
	{
		// The file already exists on disk, yet the tab must start empty: a container is listed
		// only once it is added.
		File file = makeContainer(tmp.newFile("c.tc"), "pw");
		TestUtil.startService(true);
		LocationsListActivity act = launch();
		LocationCategoryFragmentBase f = tab(act, 0, "containers_fragment");
		assertEquals(Collections.emptyList(), titles(f));

		menuAction(act, R.id.addLocationMenuItem);
		// The add item must start the file manager. getNextStartedActivity takes that intent off
		// Robolectric's queue, so later calls see only newer starts.
		Intent pick = shadowOf(act).getNextStartedActivity();
		assertEquals(FileManagerActivity.class.getName(), pick.getComponent().getClassName());
		// receiveResult delivers RESULT_OK with the picked file's URI as if the file manager had
		// returned. The idle then runs the work that adds and lists the file.
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent(null, Uri.fromFile(file)));
		TabsTestUtil.idle();
		assertEquals(Arrays.asList("c.tc"), titles(f));

		// a restart of the app lists it again
		TestUtil.startService(true);
		// The old activity and fragment belong to the screen before the restart, so both are
		// fetched anew.
		act = launch();
		f = tab(act, 0, "containers_fragment");
		assertEquals(Arrays.asList("c.tc"), titles(f));

		// Properties must open ContainerSettingsActivity with the row's location URI as its data;
		// c.tc is the only row, so it is adapter item 0.
		contextAction(f, "c.tc", R.id.propertiesMenuItem);
		Intent props = shadowOf(act).getNextStartedActivity();
		assertEquals(ContainerSettingsActivity.class.getName(), props.getComponent().getClassName());
		assertEquals(((com.brinetro.eds.locations.Location) f.adapter.getItem(0)).getUri(), props.getData());

		// Remove must clear the row at once. A later service start and launch still shows an empty
		// list, so the removal is stored and not only shown.
		contextAction(f, "c.tc", R.id.removeLinkToLocationMenuItem);
		assertEquals(Collections.emptyList(), titles(f));
		TestUtil.startService(true);
		assertEquals(Collections.emptyList(), titles(tab(launch(), 0, "containers_fragment")));
	}
}
