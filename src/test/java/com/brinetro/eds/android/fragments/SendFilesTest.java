/*
 * Calls ContainerBrowserFragment.sendFiles from the application context and reads the send intent
 * out of the chooser intent it starts, whose EXTRA_INTENT holds it.
 */
package com.brinetro.eds.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Send: one file goes as ACTION_SEND with its type and one stream, several as
 * ACTION_SEND_MULTIPLE with a list of streams.
 */
@RunWith(RobolectricTestRunner.class)
public class SendFilesTest
{
	@Test
	public void oneFileIsSendSeveralAreSendMultiple()
	{
		Application app = RuntimeEnvironment.getApplication();
		Path a = StdFs.makePath("/sdcard/a.jpg"), b = StdFs.makePath("/sdcard/b.txt");

		ContainerBrowserFragment.sendFiles(app, Collections.singletonList(a));
		// The started activity is a chooser; the send intent itself is its EXTRA_INTENT.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The MIME type follows from the ".jpg" extension.
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.parse("file:///sdcard/a.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));

		ContainerBrowserFragment.sendFiles(app, Arrays.asList(a, b));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		// The chooser is started from the application context, not an activity, and Android needs
		// FLAG_ACTIVITY_NEW_TASK for that.
		assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The stream URIs keep the order of the paths passed in.
		assertEquals(Arrays.asList(Uri.parse("file:///sdcard/a.jpg"), Uri.parse("file:///sdcard/b.txt")), uris);
	}
}
