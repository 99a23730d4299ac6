/*
 * Checks the licence flow with the service started through TestUtil.startService(false). It covers
 * the main screen refusing to stay open, the activation screen's steps for a typed serial, and the
 * checker's refusal of an empty serial. The activation fragment's flipper is stepped by clicking
 * its buttons and pressing Back, and each check reads which child it shows.
 */
package com.brinetro.eds.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.brinetro.eds.android.activities.ActivationActivity;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.fragments.ActivationFragment;
import com.brinetro.eds.android.test.util.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
	@Test
	public void refusedLicenceFinishesTheMainScreen() throws Exception
	{
		TestUtil.startService(false);
		LocationsListActivity a = Robolectric.buildActivity(LocationsListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The looper is idled so the main screen finishes and is left with no tabs added.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(0, a.getSupportActionBar().getTabCount());
	}

	@Test
	public void activationBySerialShowsTheDeviceInfoAndTheServersRefusal() throws Exception
	{
		TestUtil.startService(false);
		ActivationActivity a = Robolectric.buildActivity(ActivationActivity.class).setup().get();
		ActivationFragment f = (ActivationFragment) a.getSupportFragmentManager().findFragmentById(R.id.activationFragment);
		((EditText) f.flipper.findViewById(R.id.serialEditText)).setText("AB-12");
		f.flipper.findViewById(R.id.activateManuallyButton).performClick();
		// Manual activation moves the flipper to child 1. Activation by email moves it to child 2,
		// whose request text starts with the typed serial and then the device id.
		assertEquals(1, f.flipper.getDisplayedChild());
		f.flipper.findViewById(R.id.activateByEmailButton).performClick();
		assertEquals(2, f.flipper.getDisplayedChild());
		assertTrue(((TextView) f.flipper.findViewById(R.id.activationRequestEditText)).getText().toString().startsWith("Serial: AB-12\nDevice id: "));
		// Each Back goes one step back, from 2 to 1. The second Back is not checked before the
		// automatic button is clicked.
		a.onBackPressed();
		assertEquals(1, f.flipper.getDisplayedChild());
		a.onBackPressed();
		f.flipper.findViewById(R.id.activateAutomaticallyButton).performClick();
		// Automatic activation ends off the main thread, so up to 250 polls of 20 ms, about 5
		// seconds, wait for the result on child 3.
		for(int i = 0; i < 250 && f.flipper.getDisplayedChild() != 3; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, f.flipper.getDisplayedChild());
		assertTrue(((TextView) f.flipper.findViewById(R.id.activationResultTextView)).getText().toString().startsWith("Failed activating the license."));
		// After the refusal, a new checker still finds no valid licence, and Back from the result
		// closes the screen.
		assertFalse(new LicenseChecker(RuntimeEnvironment.getApplication()).verifyLicense());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test(expected = IllegalArgumentException.class)
	public void anEmptySerialIsRefused() throws Exception
	{
		LicenseChecker lc = new LicenseChecker(RuntimeEnvironment.getApplication());
		// An empty stored serial makes buildSerialQuery throw IllegalArgumentException, which the
		// annotation expects.
		lc.store.storeActivation("");
		lc.buildSerialQuery();
	}
}
