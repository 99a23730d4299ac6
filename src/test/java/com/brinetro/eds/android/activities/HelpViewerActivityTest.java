/*
 * Each test makes a host activity call HelpViewerActivity.showHelp, catches the intent it started,
 * and launches the viewer with that intent. It then reads back the URL the viewer's WebView loaded
 * and checks that the named help asset exists and holds the expected text.
 */
package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.brinetro.eds.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J18: a help item opens its chapter from assets/help in the help viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpViewerActivityTest
{
	private static String show(Intent intent)
	{
		HelpViewerActivity a = Robolectric.buildActivity(HelpViewerActivity.class, intent).setup().get();
		// Robolectric's WebView shadow records the last URL given to loadUrl instead of rendering
		// it, so the chapter shown is compared as a string.
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private static String asset(String name) throws Exception
	{
		// Reads the same file from the app's assets to prove the URL points at real content; open
		// throws if the file is missing.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("help/" + name))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void helpItemShowsItsChapter() throws Exception
	{
		// as the network shares tab's Help item does, from its activity
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		HelpViewerActivity.showHelp(host, "details-network-shares.html");
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(HelpViewerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("file:///android_asset/help/details-network-shares.html", show(intent));
		assertTrue(asset("details-network-shares.html").contains("Add network share"));
	}

	@Test
	public void everyChapterTheAppOpensExistsAndTheIndex() throws Exception
	{
		// the chapters of the containers tab, the file manager and the records editor
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		for (String chapter : new String[] { "details-managing-containers.html", "details-file-operations.html", "details-records-editor.html" })
		{
			HelpViewerActivity.showHelp(host, chapter);
			Intent intent = shadowOf(host).getNextStartedActivity();
			assertEquals("file:///android_asset/help/" + chapter, show(intent));
			assertTrue(asset(chapter).contains("<h1>"));
		}
		// without a chapter, the index of the chapters
		assertEquals("file:///android_asset/help/index.html", show(new Intent(host, HelpViewerActivity.class)));
		assertTrue(asset("index.html").contains("details-managing-containers.html"));
	}
}
