package com.brinetro.eds.android.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.brinetro.eds.ContainerTypes;
import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.CancelTaskActivity;
import com.brinetro.eds.android.activities.SyncConflictActivity;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.android.service.LocationsService;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.crypto.engines.Aes;
import com.brinetro.eds.crypto.hash.RIPEMD160;
import com.brinetro.eds.fs.std.StdRandomAccessIO;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.fs.util.localcache.LocalCacheManager;
import com.brinetro.eds.locations.ContainerLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import dropboxstub.DropboxApiStandIn;
import helpers.NotificationChannels;

/**
 * J16: a container imported from Dropbox is synced with its copy there: a local change is
 * uploaded and a remote one downloaded (a connectivity change starts the sync); a change on both
 * sides shows the conflict notification, whose three choices do what they say. J19: the sync's
 * task notification opens CancelTaskActivity, whose Yes cancels the transfer; the container then
 * opens with the blocks it lacks read from Dropbox.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void forgetChannels()
	{
		// Made once per process, so made again for each test's notification service.
		NotificationChannels.syncOperationsChannelId = null;
	}

	@After
	public void stopStandIn()
	{
		if(api != null)
			api.stop();
	}

	@Test
	public void changesGoBothWaysAndConflictChoicesApply() throws Exception
	{
		OperationsService service = importContainer();

		change(local, 300000);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitSync(service);
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(remote.toPath()));

		change(remote, 400000);
		service.syncManager.checkSync();
		awaitSync(service);
		assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));

		conflict(service, 0); // discard local changes
		byte[] data = Files.readAllBytes(local.toPath());
		assertArrayEquals(Files.readAllBytes(remote.toPath()), data);
		assertEquals((byte) 600000, data[600000]);
		conflict(service, 1); // discard remote changes
		data = Files.readAllBytes(remote.toPath());
		assertArrayEquals(Files.readAllBytes(local.toPath()), data);
		assertEquals((byte) 500001, data[500001]);
		conflict(service, 2); // disable synchronization
		assertFalse(cl.getContainerSettings().syncInfo.enabled);
		assertFalse(java.util.Arrays.equals(Files.readAllBytes(local.toPath()), Files.readAllBytes(remote.toPath())));
	}

	@Test
	public void locationsServiceSyncsIdleContainersWhenConnectivityIsLost() throws Exception
	{
		OperationsService service = importContainer();
		change(local, 300000);
		LocationsService ls = Robolectric.buildService(LocationsService.class).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		ls.connectivityReceiver.onReceive(ls, new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		awaitSync(service);
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(remote.toPath()));
	}

	@Test
	public void cancelFromTaskNotificationStopsTransfer() throws Exception
	{
		OperationsService service = importContainer();
		addFile(remote, "r", 1);
		addFile(remote, "s", 100000);
		LocalCacheManager cm = cl.getContainerSettings().cacheManager;
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(service).clearStartedServices();
		synchronized(cm.blocks)
		{
			// The download starts and waits for the blocks; its monitor task shows the notification.
			service.dropboxManager.syncLocation(cl);
			assertTrue(cm.isDownloading());
			runFileOpsService(service);
			Notification n;
			while((n = shadowOf(nm).getNotification(OperationsService.NOTIFICATION_ID)) == null)
				Thread.sleep(10);
			CancelTaskActivity act = Robolectric.buildActivity(CancelTaskActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
			act.findViewById(R.id.yesButton).performClick();
			assertTrue(act.isFinishing());
			runFileOpsService(act);
			waitForTasks(service);
		}
		cm.waitForTransfer();
		assertFalse(cm.isBusy());
		assertFalse(cm.isLocalCopyComplete());
		assertNull(shadowOf(nm).getNotification(OperationsService.NOTIFICATION_ID));

		// J16: the incomplete copy opens and reads its missing blocks; a write in it is uploaded
		cl.open(new SecureBuffer("pw"));
		try(InputStream in = cl.getFS().getRootPath().combine("r").getFile().getInputStream())
		{
			assertEquals("r", Util.readToString(in));
		}
		cl.getFS().getRootPath().getDirectory().createFile("l").getOutputStream().close();
		cl.closeFileSystem(false);
		// the first sync completes the local copy, the next one uploads it whole
		service.syncManager.checkSync();
		awaitSync(service);
		service.syncManager.checkSync();
		awaitSync(service);
		EdsContainer c = EdsContainer.open(new StdRandomAccessIO(remote, com.brinetro.eds.fs.File.AccessMode.Read), ContainerTypes.TRUECRYPT, new SecureBuffer("pw"), null, 0);
		assertTrue(c.getFileSystem(true).getRootPath().combine("l").exists());
		// a remote file never read here keeps its content
		try(InputStream in = c.getFileSystem(true).getRootPath().combine("s").getFile().getInputStream())
		{
			assertEquals(new String(new char[100000]).replace('\0', 's'), Util.readToString(in));
		}
		c.close();
	}

	DropboxApiStandIn api;
	File remote, local;
	ContainerLocation cl;

	/**
	 * Starts the Dropbox stand-in with the container c.tc (password "pw") and points the app at it.
	 */
	public static DropboxApiStandIn startDropbox(File folder) throws Exception
	{
		File f = new File(folder, "c.tc");
		EdsContainer.create(new StdRandomAccessIO(f, com.brinetro.eds.fs.File.AccessMode.ReadWrite), ContainerTypes.TRUECRYPT, new Aes(), new RIPEMD160(), 1 << 20, new SecureBuffer("pw"), null, false).close();
		DropboxApiStandIn api = new DropboxApiStandIn(folder);
		new AppSettings(RuntimeEnvironment.getApplication()).preferences.edit().putString("dropbox_api_host", api.getHost()).commit();
		return api;
	}

	/**
	 * Waits for the service's syncs and the container's transfer to end.
	 */
	public static void awaitSync(OperationsService service, ContainerLocation cl) throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		while(service.syncManager.isSyncRunning())
			Thread.sleep(10);
		cl.getContainerSettings().cacheManager.waitForTransfer();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Imports c.tc as ImportFromDropboxActivity does; its first sync fetches it.
	 */
	private OperationsService importContainer() throws Exception
	{
		File folder = tmp.newFolder("dropbox");
		api = startDropbox(folder);
		new AppSettings(RuntimeEnvironment.getApplication()).preferences.edit().putBoolean("dropbox_enabled", true).commit();
		remote = new File(folder, "c.tc");
		local = new File(tmp.newFolder("local"), "c.tc");
		OperationsService service = TestUtil.startService(true);
		service.dropboxManager.connect(null);
		service.dropboxManager.completeConnection();
		cl = new ContainerLocation(service.locationManager.getLocation(Uri.fromFile(local)), service);
		service.locationManager.addLocation(cl, true);
		cl.getContainerSettings().dropboxSettings.path = "/c.tc";
		cl.getContainerSettings().dropboxSettings.modified = true;
		cl.saveSettings();
		service.dropboxManager.refresh();
		awaitSync(service);
		assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));
		return service;
	}

	private void awaitSync(OperationsService service) throws Exception
	{
		awaitSync(service, cl);
	}

	/**
	 * Changes both copies, lets the sync show the conflict notification, and takes its choice.
	 */
	private void conflict(OperationsService service, int action) throws Exception
	{
		change(local, 500000 + action);
		change(remote, 600000 + action);
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		service.syncManager.checkSync();
		awaitSync(service);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(3, n.actions.length);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).length() > 0);
		SyncConflictActivity act = Robolectric.buildActivity(SyncConflictActivity.class, shadowOf(n.actions[action].actionIntent).getSavedIntent()).create().get();
		assertTrue(act.isFinishing());
		service.onStartCommand(nextStartedService(act, OperationsService.class), 0, 1);
		awaitSync(service);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	/**
	 * Changes bytes of the file, and its time by 10 s (Dropbox times are in seconds).
	 */
	private static void change(File f, int offset) throws Exception
	{
		long time = f.lastModified();
		try(RandomAccessFile raf = new RandomAccessFile(f, "rw"))
		{
			raf.seek(offset);
			raf.write(new byte[]{(byte) offset, 7, 7});
		}
		f.setLastModified(time + 10000);
	}

	/**
	 * Adds a file holding its name the given number of times to the container file, and moves its
	 * time by 10 s.
	 */
	private static void addFile(File f, String name, int copies) throws Exception
	{
		long time = f.lastModified();
		EdsContainer c = EdsContainer.open(new StdRandomAccessIO(f, com.brinetro.eds.fs.File.AccessMode.ReadWrite), ContainerTypes.TRUECRYPT, new SecureBuffer("pw"), null, 0);
		try(OutputStream out = c.getFileSystem(false).getRootPath().getDirectory().createFile(name).getOutputStream())
		{
			for(int i = 0; i < copies; i++)
				out.write(name.getBytes());
		}
		c.close();
		f.setLastModified(time + 10000);
	}

	private static Intent nextStartedService(ContextWrapper context, Class service)
	{
		Intent intent;
		do
			intent = shadowOf(context).getNextStartedService();
		while(!service.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	private static void runFileOpsService(ContextWrapper context)
	{
		Robolectric.buildService(FileOpsService.class, nextStartedService(context, FileOpsService.class)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForTasks(OperationsService service) throws InterruptedException
	{
		synchronized(service.tasks)
		{
			while(!service.tasks.isEmpty())
				service.tasks.wait(100);
		}
	}
}
