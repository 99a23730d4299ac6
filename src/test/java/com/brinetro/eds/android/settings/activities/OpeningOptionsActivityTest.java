/*
 * Tests OpeningOptionsActivity, which edits a container's opening options and returns them when
 * Back is pressed. Each test builds the activity from an intent whose data is a container location
 * URI. It changes the read-only box or the mount-point field and presses Back. It then checks both
 * the result extras and what a new LocationsManager over AppSettings reads back. The first test
 * also checks that the container held by the running service's manager sees the change. The second
 * checks that an empty mount point is returned and stored as null.
 */
package com.brinetro.eds.android.settings.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.ContainerSettings;
import com.brinetro.eds.locations.LocationsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17: the opening options of a container, edited for a result and saved with the container.
 */
@RunWith(RobolectricTestRunner.class)
public class OpeningOptionsActivityTest
{
	@Test
	public void backSavesTheOptionsAndReturnsThem() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// the running service's own manager, holding a container of the list
		LocationsManager lm = TestUtil.startService(true).locationManager;
		// c.hc is never created; the URI only names it, with "/" as the path inside the container.
		Uri uri = ContainerLocation.makeUri(Uri.fromFile(new File(app.getFilesDir(), "c.hc")).toString(), "/");
		ContainerLocation container = (ContainerLocation) lm.getLocation(uri);
		assertFalse(container.isReadOnly());

		Intent intent = new Intent(app, OpeningOptionsActivity.class).setData(uri);
		OpeningOptionsActivity a = Robolectric.buildActivity(OpeningOptionsActivity.class, intent).setup().get();
		CheckBox readOnly = (CheckBox) a.findViewById(R.id.openReadOnlyCheckBox);
		assertFalse(readOnly.isChecked());
		readOnly.setChecked(true);
		((EditText) a.findViewById(R.id.mountPointEditText)).setText("/mnt/eds/c");
		// Pressing Back is the only save step here; the checks below rely on it setting the
		// result, storing the options and finishing.
		a.onBackPressed();

		ShadowActivity sa = shadowOf(a);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		// The result travels in the extras open_read_only, mount_point and location_uri.
		assertTrue(sa.getResultIntent().getBooleanExtra("open_read_only", false));
		assertEquals("/mnt/eds/c", sa.getResultIntent().getStringExtra("mount_point"));
		assertEquals(uri, sa.getResultIntent().getParcelableExtra("location_uri"));
		// the container the program holds has the options, and they are stored for the next run
		assertTrue(container.isReadOnly());
		// A fresh LocationsManager over AppSettings shows the options were stored, not only
		// changed on the object in memory.
		ContainerSettings stored = new LocationsManager(new AppSettings(app)).getLocation(uri).getOptions();
		assertTrue(stored.openReadOnly);
		assertEquals("/mnt/eds/c", stored.getMountPoint());
	}

	@Test
	public void emptyMountPointMeansTheDefault()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The mount point is set through a manager built on the app context, yet the screen must
		// show /mnt/old in its field.
		LocationsManager lm = new LocationsManager(app);
		Uri uri = ContainerLocation.makeUri(Uri.fromFile(new File(app.getFilesDir(), "d.hc")).toString(), "/");
		lm.getLocation(uri).getOptions().setMountPoint("/mnt/old");

		OpeningOptionsActivity a = Robolectric.buildActivity(OpeningOptionsActivity.class, new Intent(app, OpeningOptionsActivity.class).setData(uri)).setup().get();
		EditText mountPoint = (EditText) a.findViewById(R.id.mountPointEditText);
		assertEquals("/mnt/old", mountPoint.getText().toString());
		mountPoint.setText("");
		a.onBackPressed();

		// Clearing the field gives no mount_point extra and stores null as the mount point.
		assertNull(shadowOf(a).getResultIntent().getStringExtra("mount_point"));
		assertNull(new LocationsManager(new AppSettings(app)).getLocation(uri).getOptions().getMountPoint());
	}
}
