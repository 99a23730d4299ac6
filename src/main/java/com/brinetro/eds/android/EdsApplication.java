/*
 * Sets up the application and shuts it down. When settings ask for root, initApplication opens the
 * root shell and the setup manager. stopProgram undoes this: it runs the base stop routine, then
 * closes the root shell, and it ends the process only on request and only when the test utility
 * class is missing. initApplication must run before getAppContext returns anything but null.
 */
package com.brinetro.eds.android;

import android.content.Context;
import android.os.Build;

import app.support.RomDetector;

import com.brinetro.eds.util.root.RootShell;

import rootshell.SetupManager;

import java.util.Objects;

import m1.BaseApplication;
import com.brinetro.eds.android.helpers.ErrorHandler;

import com.brinetro.eds.android.settings.AppSettings;

import u3.AppState;

public class EdsApplication extends BaseApplication {

    @Override
    public void initApplication(final AppSettings settings) {
        super.initApplication(settings);
        // Stores the application context in the static field so code without a Context can reach
        // it through getAppContext.
        appContext = this.getApplicationContext();
        if (settings.shouldUseRoot()) {
            // The root shell gets true only when the configured mode equals 4, and false for any
            // other mode.
            RootShell.init(settings.getRootShellMode() == 4);
            try {
                // Setup failures are shown to the user rather than thrown, so application start-up
                // still finishes and the SDK version is still logged.
                SetupManager.getInstance();
            } catch (final Exception e) {
                ErrorHandler.showError(this.getApplicationContext(), e);
            }
        }
        ErrorHandler.log("Android sdk version is " + Build.VERSION.SDK_INT);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void stopProgram(final Context context, final boolean exit) {
        BaseApplication.stopProgramBase(context, exit);
        // Each shutdown step has its own catch, so a failure in one step is logged and the later
        // steps still run.
        try {
            Objects.requireNonNull(AppState.getInstance());
        } catch (final Throwable t) {
            ErrorHandler.logException(t);
        }
        try {
            RootShell.close();
        } catch (final Throwable t) {
            ErrorHandler.logException(t);
        }
        // Test runs keep the process alive even when exit is true, because hasTestUtils is true
        // whenever the test class can be loaded.
        if (!RomDetector.hasTestUtils() && exit) {
            BaseApplication.exitProcess();
        }
    }

    public static Context appContext;
}
