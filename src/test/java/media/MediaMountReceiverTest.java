package media;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.locations.LocationsManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J25: storage mounted and removed make the location list refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaMountReceiverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mountedAndRemovedStorageAreAnnounced() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		File card = tmp.newFolder("card");
		TestUtil.startService(true);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
		shadowOf(Looper.getMainLooper()).idle();
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(LocationsManager.BROADCAST_LOCATION_CREATED, sent.get(1).getAction());
		assertEquals(LocationsManager.BROADCAST_LOCATION_REMOVED, sent.get(3).getAction());
		assertEquals(Uri.fromFile(card), sent.get(3).getParcelableExtra("location_uri"));
	}
}
