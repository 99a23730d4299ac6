/*
 * Points the app's settings at the su and eds-setup scripts in stubs/bin and at a ModuleServer
 * serving the temporary folder. It then re-initialises the application with those settings and
 * starts the service. download opens InstallKernelModuleActivity, starts the download and polls
 * until it either finishes or shows the build-request layout. One test puts a zip for this device
 * on the server and expects eds.ko to be extracted and loaded. The other provides none and expects
 * the request layout.
 */
package com.brinetro.eds.android.activities;

import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.util.root.RootShell;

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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kmodstub.ModuleServer;
import rootshell.SetupManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21: the install screen downloads the module for this device from the download stand-in and
 * loads it through the su and eds-setup stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallKernelModuleActivityTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Taken from the basedir system property, or else from the current directory, so the scripts
	 * are found wherever the build runs.
	 */
	private final File stubs = new File(System.getProperty("basedir", "."), "stubs/bin").getAbsoluteFile();
	private EdsApplication app;
	private ModuleServer server;

	@Before
	public void startWithRoot() throws Exception
	{
		// The server's URL from getUrl goes into the settings as the module server address.
		server = new ModuleServer(tmp.getRoot(), 0);
		app = (EdsApplication) RuntimeEnvironment.getApplication();
		AppSettings.getSettings(app).preferences.edit()
				.putBoolean("use_root", true)
				.putString("su_path", new File(stubs, "su").getPath())
				.putString("setup_tool_path", new File(stubs, "eds-setup").getPath())
				.putString("kernel_module_server_url", server.getUrl())
				.commit();
		// SetupManager.instance is cleared before initApplication reads the settings committed
		// above.
		SetupManager.instance = null;
		app.initApplication(new AppSettings(app));
		TestUtil.startService(true);
	}

	@After
	public void stop()
	{
		// Closing the root shell and stopping the server keeps the next test from inheriting them.
		RootShell.close();
		server.stop();
	}

	@Test
	public void downloadsInstallsAndLoadsTheModule() throws Exception
	{
		// The zip path is built from manufacturer/model/kernel version, lower-cased, with each run
		// of characters other than a-z, 0-9, space, -, +, _, . and / turned into one dash; for
		// example "Foo#Bar" becomes "foo-bar".
		File zip = new File(tmp.getRoot(), "eds/files/kernel-module/" + (Build.MANUFACTURER + "/" + Build.MODEL + "/" + System.getProperty("os.version")).toLowerCase(Locale.getDefault()).replaceAll("[^a-z0-9 \\-+_./]+", "-") + "/eds-kernel-module-v1.0.zip");
		zip.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("eds.ko"));
		out.write(new byte[]{1, 2, 3});
		out.close();

		InstallKernelModuleActivity a = download();
		assertTrue(a.isFinishing());
		// Result code 2 is what a successful install is expected to return.
		assertEquals(2, shadowOf(a).getResultCode());
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(app.getFilesDir(), "eds.ko").toPath()));
		// The eds-setup log in filesDir must hold exactly this line, showing that the module was
		// loaded through the setup tool.
		assertEquals("-f load_module();\n", new String(Files.readAllBytes(new File(app.getFilesDir(), "eds-setup.log").toPath()), "UTF-8"));
	}

	@Test
	public void noModuleForTheDeviceShowsTheBuildRequest() throws Exception
	{
		InstallKernelModuleActivity a = download();
		assertFalse(a.isFinishing());
		// With no zip on the server, the activity stays open and shows the layout for requesting a
		// module build.
		assertEquals(View.VISIBLE, a.requestLayout.getVisibility());
		assertTrue(a.statusView.getText().toString().startsWith(a.getString(R.string.request_kernel_module_build)));
		assertFalse(new File(app.getFilesDir(), "eds.ko").exists());
	}

	private InstallKernelModuleActivity download() throws Exception
	{
		InstallKernelModuleActivity a = Robolectric.buildActivity(InstallKernelModuleActivity.class).setup().get();
		assertEquals(a.getString(R.string.kernel_module_required), a.statusView.getText().toString());
		a.downloadModule(null);
		// Stops on whichever end state comes first, after at most 200 rounds of 50 ms, about 10 s;
		// the callers' assertions show which state was reached.
		for(int i = 0; i < 200 && !a.isFinishing() && a.requestLayout.getVisibility() != View.VISIBLE; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return a;
	}
}
