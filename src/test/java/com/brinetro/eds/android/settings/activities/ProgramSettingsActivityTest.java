/*
 * Robolectric tests for the program settings screen. One test drives the screen from the main
 * screen's Settings menu item through to the running service, one checks that an untouched screen
 * stores nothing, and one checks the backup and notice check boxes. Each screen is started with
 * setup(), which runs it through create, start and resume, and is left with leave(), which presses
 * Back before pausing, stopping and destroying it. The assertions read values back through
 * AppSettings or the service's settings, so they pass only if the screen has stored its values by
 * the time it is left.
 */
package com.brinetro.eds.android.settings.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.android.test.util.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17: the program settings screen, started as the Settings menu item of the main screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramSettingsActivityTest
{
	/**
	 * Starts the screen directly with an explicit intent and no extras, unlike the first test,
	 * which reuses the intent the main screen sent.
	 */
	private ActivityController<ProgramSettingsActivity> open()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramSettingsActivity.class);
		return Robolectric.buildActivity(ProgramSettingsActivity.class, intent).setup();
	}

	private static void leave(ActivityController<ProgramSettingsActivity> c)
	{
		// Back comes first so the screen runs its Back handling before the lifecycle is wound
		// down; the first test checks afterwards that this leaves the screen finishing.
		c.get().onBackPressed();
		c.pause().stop().destroy();
	}

	@Test
	public void changedSettingsAreReadByTheApp() throws Exception
	{
		// the Settings menu item of the main screen
		OperationsService os = TestUtil.startService(true);
		// ACTION_MAIN matches how the launcher starts the main screen.
		LocationsListActivity main = Robolectric.buildActivity(LocationsListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The main looper is idled so work posted during setup runs before the menu item is
		// selected.
		shadowOf(Looper.getMainLooper()).idle();
		// The menu item is wrapped the way the support action bar delivers it, and the handler
		// must report it as consumed.
		assertTrue(main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.settingsMenuItem))));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The main screen must start the settings screen for a result, with request code 1 and an
		// explicit component.
		assertEquals(1, started.requestCode);
		assertEquals(ProgramSettingsActivity.class.getName(), started.intent.getComponent().getClassName());

		// The settings screen is built from the very intent the main screen sent, so any extras it
		// added reach the screen.
		ActivityController<ProgramSettingsActivity> c = Robolectric.buildActivity(ProgramSettingsActivity.class, started.intent).setup();
		Activity a = c.get();
		((EditText) a.findViewById(R.id.inactivityTimeEditText)).setText("5");
		((Spinner) a.findViewById(R.id.mountModeSpinner)).setSelection(2);
		((CheckBox) a.findViewById(R.id.wipeTempFilesCheckBox)).setChecked(true);
		((Spinner) a.findViewById(R.id.syncNetworkTypeSpinner)).setSelection(2);
		leave(c);
		assertTrue(a.isFinishing());
		// The cancelled result is fed back to the main screen as Android would deliver it after
		// the screen finishes, so the main screen's result handling runs before the service is
		// checked.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

		// the running service reads the new values
		assertEquals(5 * 60000, os.settings.getMaxInactivityTime());
		assertEquals(2, os.settings.getMountMode());
		assertTrue(os.settings.isWipeTempFilesEnabled());
		assertEquals(2, os.settings.getSyncNetworkType());

		// the screen shows the stored values when opened again
		c = open();
		// The field shows minutes again, "5", while the service read 5 * 60000 = 300000
		// milliseconds.
		assertEquals("5", ((EditText) c.get().findViewById(R.id.inactivityTimeEditText)).getText().toString());
		assertEquals(2, ((Spinner) c.get().findViewById(R.id.mountModeSpinner)).getSelectedItemPosition());
	}

	@Test
	public void valuesLeftAsTheyWereAreNotStored()
	{
		// the start runs the support check while "mount_mode" is not set
		leave(open());
		// A fresh AppSettings reads what the screen left in the application's preferences.
		AppSettings s = new AppSettings(RuntimeEnvironment.getApplication());
		// contains() rather than getMountMode() tells a stored value apart from a default.
		assertFalse(s.preferences.contains("mount_mode"));
	}

	@Test
	public void turningBackupOffAndNoticeOn()
	{
		AppSettings s = new AppSettings(RuntimeEnvironment.getApplication());
		// A stored last notice version of 135 makes the notice box start unticked; ticking it must
		// leave a stored version below 135.
		s.preferences.edit().putInt("last_notice_version", 135).commit();
		ActivityController<ProgramSettingsActivity> c = open();
		CheckBox backup = (CheckBox) c.get().findViewById(R.id.backupCheckBox);
		CheckBox notice = (CheckBox) c.get().findViewById(R.id.showNoticeCheckBox);
		// With no backup setting stored, the backup box starts ticked.
		assertTrue(backup.isChecked());
		assertFalse(notice.isChecked());
		backup.setChecked(false);
		notice.setChecked(true);
		leave(c);
		// OperationsService makes no backup only when both are off
		assertEquals(0, s.getBackupMode());
		assertTrue(s.isBackupDisabled());
		assertTrue(s.getLastNoticeVersion() < 135);
	}
}
