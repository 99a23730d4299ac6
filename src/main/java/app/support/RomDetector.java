package app.support;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks the type of the installed rom
 *
 */
public final class RomDetector {
    /**
     * Checks whether the test utilities are present.
     *
     * @return true if the TestUtil class is present
     */
    public static synchronized boolean hasTestUtils() {
        if (_hasTestUtils < 0)
            try {
                Class.forName("com.brinetro.eds.android.test.util.TestUtil");
                _hasTestUtils = 1;
            } catch (ClassNotFoundException ignored) {
                _hasTestUtils = 0;
            }
        return _hasTestUtils != 0;
    }

    /**
     * Checks if the phone runs on a custom rom.
     *
     * @param context
     *            the context
     * @return true, if the phone has cyanogen module
     */
    public static synchronized boolean isCustomRom(final Context context) {
        if (_hasCyanogenModules < 0) {
            boolean res = false;
            String roVer = System.getProperty("os.version");
            if (roVer.contains("cyanogenmod") || roVer.contains("CM") || roVer.contains("lineageos"))
                res = true;
            else {
                final PackageManager pm = context.getPackageManager();
                try {
                    if (pm.hasSystemFeature("com.cyanogenmod.android")) {
                        res = true;
                    } else
                        Class.forName("cyanogenmod.os.Build");
                    res = true;
                } catch (Exception ignored) {
                }
            }
            _hasCyanogenModules = res ? 1 : 0;
        }
        return _hasCyanogenModules != 0;
    }

    public static int _hasTestUtils = -1;
    public static int _hasCyanogenModules = -1;
}
