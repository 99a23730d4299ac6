/*
 * Keeps the setup tool at getSetupFile. ensureUpToDate asks the installed tool for its version;
 * when that version is too old or unknown, install copies the bundled tool there and marks it
 * executable. getInstance creates one shared instance and runs this check without root on first
 * use.
 */
package rootshell;

import app.support.AppFolders;

import executil.ProcessUtil;

import com.brinetro.eds.android.helpers.ErrorHandler;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.util.root.RootShell;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs the setup tool in the app's folders and keeps it up to date.
 */
public class SetupManager
{
	public SetupManager(AppFolders folders)
    {
		this.folders = folders;
    }

	/**
	 * Copying is skipped when source and destination are the same file, but the executable bit is
	 * still set.
	 */
	public void install(boolean asRoot) throws ApplicationException, IOException {
		File sourceFile = getSetupSourceFile(),
				destFile = getSetupFile();
		if (!destFile.equals(sourceFile))
			Util.copyFile(sourceFile, destFile);
		ProcessUtil.makeExecutable(destFile.getPath());
	}

	/**
	 * The setup tool that comes with the app: the file the settings name, by default eds-setup in
	 * the data folder.
	 */
	public File getSetupSourceFile() {
		String path = AppSettings.getSettings(EdsApplication.getAppContext()).getSetupToolPath();
		return path.isEmpty() ? new File(folders.getDataDir(), "eds-setup") : new File(path);
	}

	public File getSystemSetupFile() {
		File dir = new File("/system/xbin");
		return new File(dir, "eds-setup");
	}

	public File getSetupFile() {
		return new File(folders.getExternalDir(), "eds-setup");
	}

	public void ensureUpToDate(boolean asRoot) throws ApplicationException, IOException {
		int version = 0;
		try {
			int foundVersion = 0;
			// Without root and with no tool file, the version stays 0, which forces an install.
			if (asRoot || getSetupFile().exists()) {
				foundVersion = 100;
				Pattern pVersion = Pattern.compile("^Version: ([0-9]+)\\.([0-9]+)$", Pattern.MULTILINE);
				String versionOutput = asRoot ?
						RootShell.execute(getSystemSetupFile().getPath(), "--version") :
						ProcessUtil.execute(getSetupFile().getPath(), "--version");
				Matcher mVersion = pVersion.matcher(versionOutput);
				if (mVersion.find()) {
					// The version is major*100+minor: the output line "Version: 1.34" gives 134,
					// which passes the check, while 1.33 gives 133 and triggers an install.
					foundVersion = Integer.valueOf(mVersion.group(1))*100;
					foundVersion += Integer.valueOf(mVersion.group(2));
				}
			}
			version = foundVersion;
		} catch (Exception e) {}
		// A tool that ran but printed no version line counts as 100, and any exception leaves the
		// version at 0, so both cases reinstall.
		if(version < 134) {
			install(asRoot);
		}
	}
	
	public static SetupManager instance;
	
	public static synchronized SetupManager getInstance() {
		if(instance == null) {
			instance = new SetupManager(
				AppFolders.instance);
			try {
				instance.ensureUpToDate(false);
			}
			catch (IOException | ApplicationException e) {
				ErrorHandler.logException(e);
			}

		}
		return instance;
	}

    public AppFolders folders;
}

