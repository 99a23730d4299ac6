/*
 * Drives the network-shares tab at index 2. The add item starts SmbShareSettingsActivity with no
 * data; the test builds that screen from the captured intent, fills it in and saves. The row title
 * joins server and share with a slash, and it survives a new service start and launch. Properties
 * then starts the same settings activity with the share's smb URI, and the rebuilt screen must
 * show the stored BSSID.
 */
package com.brinetro.eds.android.fragments.locations;

import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.contextAction;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.launch;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.menuAction;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.tab;
import static com.brinetro.eds.android.fragments.locations.TabsTestUtil.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.activities.SmbShareSettingsActivity;
import com.brinetro.eds.android.test.util.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * J9: a share added on the share settings screen from the shares tab is listed, stays listed
 * after a restart, and its properties open the settings screen filled with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbSharesFragmentTest
{
	@Test
	public void addListAndEditShare() throws Exception
	{
		TestUtil.startService(true);
		LocationsListActivity act = launch();
		LocationCategoryFragmentBase f = tab(act, 2, "smb_shares_fragment");
		assertEquals(Collections.emptyList(), titles(f));
		// With no shares, the list's empty view shows this message.
		assertEquals("No network shares registered", ((TextView) f.getView().findViewById(android.R.id.empty)).getText().toString());

		menuAction(act, R.id.addLocationMenuItem);
		Intent add = shadowOf(act).getNextStartedActivity();
		assertEquals(SmbShareSettingsActivity.class.getName(), add.getComponent().getClassName());
		// The add intent carries no data, while the edit intent below carries the share's URI.
		assertNull(add.getData());
		// Robolectric does not run started activities itself, so the settings screen is built from
		// the captured intent.
		SmbShareSettingsActivity settings = Robolectric.buildActivity(SmbShareSettingsActivity.class, add).setup().get();
		TabsTestUtil.idle();
		setText(settings, R.id.serverEditText, "127.0.0.1");
		setText(settings, R.id.shareEditText, "pub");
		setText(settings, R.id.bssidEditText, "02:00:00:00:00:01");
		settings.findViewById(R.id.saveShareButton).performClick();
		TabsTestUtil.idle();
		assertTrue(settings.isFinishing());
		assertEquals(Arrays.asList("127.0.0.1/pub"), titles(f));

		TestUtil.startService(true);
		act = launch();
		f = tab(act, 2, "smb_shares_fragment");
		assertEquals(Arrays.asList("127.0.0.1/pub"), titles(f));
		contextAction(f, "127.0.0.1/pub", R.id.propertiesMenuItem);
		Intent edit = shadowOf(act).getNextStartedActivity();
		assertEquals("smb://127.0.0.1/pub/", edit.getData().toString());
		settings = Robolectric.buildActivity(SmbShareSettingsActivity.class, edit).setup().get();
		TabsTestUtil.idle();
		// The BSSID is not part of the title, so finding it here shows the whole share was stored,
		// not only its name.
		assertEquals("02:00:00:00:00:01", ((EditText) settings.findViewById(R.id.bssidEditText)).getText().toString());
	}

	private static void setText(SmbShareSettingsActivity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}
}
