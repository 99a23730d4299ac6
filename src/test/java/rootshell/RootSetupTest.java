/*
 * Starts the application with root use switched on, with su and the setup tool pointed at files
 * under stubs/bin. The tests then check that the start copied the tool into the files folder as an
 * executable. They also check how RootShellCommand calls reach the tool, as recorded in
 * eds-setup.log in that folder. The root shell opened during a test is closed after it.
 */
package rootshell;

import com.brinetro.eds.ExternalProgramFailedException;
import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.util.root.RootShell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J22: the start with root enabled, the settings naming the su and eds-setup stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RootSetupTest
{
	/**
	 * The basedir property is used when set, else the current directory; making it absolute keeps
	 * the stored paths valid whatever the working directory.
	 */
	private final File stubs = new File(System.getProperty("basedir", "."), "stubs/bin").getAbsoluteFile();
	private EdsApplication app;

	@Before
	public void startWithRoot()
	{
		app = (EdsApplication) RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the settings are in place before initApplication below
		// reads them.
		AppSettings.getSettings(app).preferences.edit()
				.putBoolean("use_root", true)
				.putString("su_path", new File(stubs, "su").getPath())
				.putString("setup_tool_path", new File(stubs, "eds-setup").getPath())
				.commit();
		// The static instance is cleared before each start, so no test begins with one left by
		// another.
		SetupManager.instance = null;
		app.initApplication(new AppSettings(app));
	}

	@After
	public void closeRootShell()
	{
		RootShell.close();
	}

	@Test
	public void startInstallsSetupToolAndCallsReachItThroughSu() throws Exception
	{
		File tool = new File(app.getFilesDir(), "eds-setup");
		// The installed tool must be byte-for-byte the stub tool and executable.
		assertArrayEquals(Files.readAllBytes(new File(stubs, "eds-setup").toPath()), Files.readAllBytes(tool.toPath()));
		assertTrue(tool.canExecute());

		// The path holds a space, a single quote and a double quote. The log shows it wrapped in
		// double quotes, with only the double quote escaped. The booleans true and false arrive as
		// "1" and "0", after a "-f" flag.
		assertEquals("", RootShellCommand.runRoot("unmount_path", "/mnt/a b'\"c", true, false));
		String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "eds-setup.log").toPath()), "UTF-8");
		assertEquals("-f unmount_path(\"/mnt/a b'\\\"c\",\"1\",\"0\");\n", log);
	}

	@Test
	public void badCallFailsAndTheShellStaysUsable() throws Exception
	{
		try
		{
			RootShellCommand.execute("no_such_command", "x");
			fail();
		}
		catch (ExternalProgramFailedException e)
		{
			// The failure surfaces as ExternalProgramFailedException carrying the command name and
			// error -22.
			assertTrue(e.getMessage(), e.getMessage().contains("no_such_command: error -22"));
		}
		// A plain call right after the failure still returns "", so the failed call left the shell
		// usable.
		assertEquals("", RootShellCommand.execute("load_module"));
	}
}
