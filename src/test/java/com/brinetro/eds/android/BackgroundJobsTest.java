/*
 * Drives the jobs that the system starts for the app: the boot receiver, the inactivity alarm
 * receiver and two home-screen widgets. Each test starts OperationsService through TestUtil,
 * registers TrueCrypt containers with addContainer and fires the receiver or widget. It then does
 * the system's part itself: deliverStartedService hands the queued intent to the service, and the
 * main looper is idled so that posted work runs. Results are read from the activities the app
 * started, the containers' open state, the alarm manager and the widget views.
 */
package com.brinetro.eds.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.ContainerTypes;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.fragments.locations.OpenContainerTest;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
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

	/**
	 * The Robolectric application records every intent that the code under test starts, and
	 * shadowOf(app) reads them back in order.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private ContainerLocation addContainer(OperationsService os, String name) throws Exception
	{
		File f = tmp.newFile(name);
		// Writes a 1 MiB TrueCrypt container with password "pw" into the temporary folder. The
		// file's location is then wrapped in a ContainerLocation and added to the service's
		// location manager, where the receivers below look for it.
		EdsContainer.create(new StdRandomAccessIO(f, com.brinetro.eds.fs.File.AccessMode.ReadWrite), ContainerTypes.TRUECRYPT, new Aes(), new RIPEMD160(), 1 << 20, new SecureBuffer("pw"), null, false).close();
		ContainerLocation cl = new ContainerLocation(os.locationManager.getLocation(Uri.fromFile(f)), os);
		os.locationManager.addLocation(cl, true);
		return cl;
	}

	/** Hands the intent the app sent to the service, as the system does. */
	private void deliverStartedService(OperationsService os)
	{
		// Robolectric records a started service without running it. The next recorded start intent
		// is taken from the application and passed to the running service with start id 1.
		Intent i = shadowOf(app).getNextStartedService();
		os.onStartCommand(i, 0, 1);
	}

	@Test
	public void afterBootAnAutoMountContainerAsksForItsPassword() throws Exception
	{
		OperationsService os = TestUtil.startService(true);
		ContainerLocation cl = addContainer(os, "a.tc");
		// Only a.tc is marked for auto-mount and saved; b.tc keeps its defaults, so the single
		// prompt asserted below shows that boot chooses containers by that setting.
		cl.getContainerSettings().autoMount = true;
		cl.saveSettings();
		addContainer(os, "b.tc");

		// onReceive is called directly with the boot action, and the service intent it leaves is
		// delivered on the next line.
		new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		deliverStartedService(os);
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals("com.brinetro.eds.android.action.MOUNT_LOCATION", prompt.getAction());
		assertEquals(cl.getUri(), prompt.getData());
		// There is no second prompt, because b.tc was not marked for auto-mount.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theAlarmClosesOnlyTheContainerIdlePastTheTimeout() throws Exception
	{
		OperationsService os = TestUtil.startService(true);
		// The timeout is 60000 ms, that is 60 seconds.
		new AppSettings(app).preferences.edit().putInt("max_inactivity_time", 60000).commit();
		ContainerLocation idle = addContainer(os, "idle.tc");
		ContainerLocation busy = addContainer(os, "busy.tc");
		idle.open(new SecureBuffer("pw"));
		busy.open(new SecureBuffer("pw"));
		// Timeline: both containers open at 0 s, busy.tc records activity at 50 s, and the check
		// runs at 70 s. By then idle.tc has been idle 70 s, past the 60 s limit, while busy.tc has
		// been idle only 20 s.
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

	/** The widget's configure step, answered by the picker with the URI, or cancelled for null. */
	private ShadowActivity configure(String activity, int widgetId, Uri picked) throws Exception
	{
		// Builds the configure intent that carries the widget id and names the activity class
		// given as a string.
		Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, activity).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// setup runs create, start and resume, and during these the activity starts the location
		// picker checked next.
		Activity a = Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), i).setup().get();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals("com.brinetro.eds.android.action.SELECT_LOCATION", pick.getAction());
		// A null URI answers RESULT_CANCELED and any other answers RESULT_OK, with the URI as the
		// result intent's data; either way the activity must finish afterwards.
		shadowOf(a).receiveResult(pick, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent(null, picked));
		assertTrue(a.isFinishing());
		return shadowOf(a);
	}

	@Test
	public void widgetsShowTheStateAndTheirTapsOpenOrCloseAll() throws Exception
	{
		OperationsService os = TestUtil.startService(true);
		ContainerLocation cl = addContainer(os, "w.tc");
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// The shadow AppWidgetManager creates each widget from its provider class and layout and
		// returns the new widget id.
		int closeAll = shadowOf(awm).createWidget(CloseAllContainersWidget.class, R.layout.close_all_containers_widget);
		int shortcut = shadowOf(awm).createWidget(LocationShortcutWidget.class, R.layout.widget);
		// the home screen starts the configure step the widget's info names; a cancelled pick
		// places nothing
		XmlResourceParser info = app.getResources().getXml(R.xml.location_shortcut_widget_info);
		while(info.next() != XmlResourceParser.START_TAG);
		// The loop above stops at the first start tag, and the configure attribute is read from
		// that tag.
		String conf = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
		// The activity that resolves for the configure action within the app's package must be the
		// one the XML names.
		assertEquals(conf, app.getPackageManager().resolveActivity(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName()), 0).activityInfo.name);
		// A cancelled pick returns RESULT_CANCELED and stores no shortcut for the widget id.
		assertEquals(Activity.RESULT_CANCELED, configure(conf, shortcut, null).getResultCode());
		assertNull(new AppSettings(app).getLocationShortcut(shortcut));
		// A real pick returns the widget id in the result intent, as a widget configure activity
		// must for the home screen to place the widget.
		assertEquals(shortcut, configure(conf, shortcut, cl.getUri()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		View w = shadowOf(awm).getViewFor(shortcut);
		// The shortcut widget is titled with the container file's name and shows the locked
		// drawable while the container is closed.
		assertEquals("w.tc", ((TextView) w.findViewById(R.id.widgetTitleTextView)).getText().toString());
		ImageButton lock = (ImageButton) w.findViewById(R.id.widgetLockImageButton);
		assertEquals(R.drawable.widget_locked, shadowOf(lock.getDrawable()).getCreatedFromResId());

		// its tap asks for the password, opens and browses the container, then leaves
		lock.performClick();
		// The tap only recorded an intent. Here that intent launches LocationsListActivity, and
		// the looper is idled so its password prompt appears.
		LocationsListActivity browse = Robolectric.buildActivity(LocationsListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		OpenContainerTest.enterPassword(browse, "pw");
		// The container opens off the main thread, so the test polls up to 500 times at 20 ms,
		// about 10 seconds, idling the looper each time until the activity starts the file
		// manager.
		for(int i = 0; i < 500 && shadowOf(browse).peekNextStartedActivity() == null; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(cl.isOpen());
		assertEquals(FileManagerActivity.class.getName(), shadowOf(browse).getNextStartedActivity().getComponent().getClassName());
		assertTrue(browse.isFinishing());
		// Both widgets are read again after the open: close-all now shows containers_open and the
		// shortcut shows widget_unlocked.
		ImageButton b = (ImageButton) shadowOf(awm).getViewFor(closeAll).findViewById(R.id.containersClosedImageButton);
		assertEquals(R.drawable.containers_open, shadowOf(b.getDrawable()).getCreatedFromResId());
		lock = (ImageButton) shadowOf(awm).getViewFor(shortcut).findViewById(R.id.widgetLockImageButton);
		assertEquals(R.drawable.widget_unlocked, shadowOf(lock.getDrawable()).getCreatedFromResId());

		b.performClick();
		Intent closeIntent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.brinetro.eds.android.action.CLOSE_ALL_CONTAINERS", closeIntent.getAction());
		// The close-all tap recorded a LocationsListActivity intent with the close-all action; it
		// is run here and polled for up to the same 10 seconds until it finishes.
		LocationsListActivity a = Robolectric.buildActivity(LocationsListActivity.class, closeIntent).setup().get();
		for(int i = 0; i < 500 && !a.isFinishing(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(cl.isOpen());
		assertTrue(a.isFinishing());
		b = (ImageButton) shadowOf(awm).getViewFor(closeAll).findViewById(R.id.containersClosedImageButton);
		// The close-all widget is read again after the close and is back to containers_closed.
		assertEquals(R.drawable.containers_closed, shadowOf(b.getDrawable()).getCreatedFromResId());
	}
}
