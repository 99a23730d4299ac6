package com.brinetro.eds.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageButton;

import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.ContainerTypes;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.crypto.engines.Aes;
import com.brinetro.eds.crypto.hash.RIPEMD160;
import com.brinetro.eds.fs.std.StdRandomAccessIO;
import com.brinetro.eds.locations.ContainerLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/**
 * The jobs started by the system: boot, the inactivity alarm, and the home-screen widgets.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	private ContainerLocation addContainer(OperationsService os, String name) throws Exception
	{
		File f = tmp.newFile(name);
		EdsContainer.create(new StdRandomAccessIO(f, com.brinetro.eds.fs.File.AccessMode.ReadWrite), ContainerTypes.TRUECRYPT, new Aes(), new RIPEMD160(), 1 << 20, new SecureBuffer("pw"), null, false).close();
		ContainerLocation cl = new ContainerLocation(os.locationManager.getLocation(Uri.fromFile(f)), os);
		os.locationManager.addLocation(cl, true);
		return cl;
	}

	/** Hands the intent the app sent to the service, as the system does. */
	private void deliverStartedService(OperationsService os)
	{
		Intent i = shadowOf(app).getNextStartedService();
		os.onStartCommand(i, 0, 1);
	}

	@Test
	public void afterBootAnAutoMountContainerAsksForItsPassword() throws Exception
	{
		OperationsService os = TestUtil.startService(true);
		ContainerLocation cl = addContainer(os, "a.tc");
		cl.getContainerSettings().autoMount = true;
		cl.saveSettings();
		addContainer(os, "b.tc");

		new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		deliverStartedService(os);
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals("com.brinetro.eds.android.action.MOUNT_LOCATION", prompt.getAction());
		assertEquals(cl.getUri(), prompt.getData());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theAlarmClosesOnlyTheContainerIdlePastTheTimeout() throws Exception
	{
		OperationsService os = TestUtil.startService(true);
		new AppSettings(app).preferences.edit().putInt("max_inactivity_time", 60000).commit();
		ContainerLocation idle = addContainer(os, "idle.tc");
		ContainerLocation busy = addContainer(os, "busy.tc");
		idle.open(new SecureBuffer("pw"));
		busy.open(new SecureBuffer("pw"));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(50));
		busy.updateLastActivityTime();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(20));

		new InactiveContainersCheckAlarmReceiver().onReceive(app, new Intent());
		deliverStartedService(os);
		assertFalse(idle.isOpen());
		assertTrue(busy.isOpen());
		// the next check is armed for the one still open
		assertEquals(SystemClock.elapsedRealtime() + 60000, shadowOf(os.alarmManager).getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void widgetsShowTheStateAndTheirTapsOpenOrCloseAll() throws Exception
	{
		OperationsService os = TestUtil.startService(true);
		ContainerLocation cl = addContainer(os, "w.tc");
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		int closeAll = shadowOf(awm).createWidget(CloseAllContainersWidget.class, R.layout.close_all_containers_widget);
		int shortcut = shadowOf(awm).createWidget(LocationShortcutWidget.class, R.layout.widget);
		com.brinetro.eds.LocationShortcut sc = new com.brinetro.eds.LocationShortcut();
		sc.title = "Work";
		sc.location = cl.getUri().toString();
		new AppSettings(app).setLocationShortcut(shortcut, sc);

		cl.open(new SecureBuffer("pw"));
		shadowOf(Looper.getMainLooper()).idle();
		ImageButton b = (ImageButton) shadowOf(awm).getViewFor(closeAll).findViewById(R.id.containersClosedImageButton);
		assertEquals(R.drawable.containers_open, shadowOf(b.getDrawable()).getCreatedFromResId());
		ImageButton lock = (ImageButton) shadowOf(awm).getViewFor(shortcut).findViewById(R.id.widgetLockImageButton);
		assertEquals(R.drawable.widget_unlocked, shadowOf(lock.getDrawable()).getCreatedFromResId());

		lock.performClick();
		Intent browse = shadowOf(app).getNextStartedActivity();
		assertEquals("com.brinetro.eds.android.action.OPEN_AND_BROWSE_LOCATION", browse.getAction());
		assertEquals(cl.getUri(), browse.getData());

		b.performClick();
		Intent closeIntent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.brinetro.eds.android.action.CLOSE_ALL_CONTAINERS", closeIntent.getAction());
		LocationsListActivity a = org.robolectric.Robolectric.buildActivity(LocationsListActivity.class, closeIntent).setup().get();
		for(int i = 0; i < 100 && cl.isOpen(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(cl.isOpen());
		assertTrue(a.isFinishing());
		b = (ImageButton) shadowOf(awm).getViewFor(closeAll).findViewById(R.id.containersClosedImageButton);
		assertEquals(R.drawable.containers_closed, shadowOf(b.getDrawable()).getCreatedFromResId());
	}
}
