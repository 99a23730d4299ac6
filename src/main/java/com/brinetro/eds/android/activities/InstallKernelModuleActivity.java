/*
 * Lets the user get the encryption kernel module in one of two ways: download a zip built for this
 * device from the configured server, or install a file they pick. The user can also remove the
 * module. The button handlers add headless TaskFragments by tag, and each fragment's doWork does
 * the job. Completion is handled by a listener that is an inner class bound to this activity:
 * ModuleStatusTask for the download and ModuleInstallTask for the install. A ready module finishes
 * the activity with result 2, a removal finishes it with 3, and the other outcomes switch between
 * the three layouts.
 */
package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brinetro.eds.android.helpers.ActivityHelper;
import com.brinetro.eds.android.helpers.CancellationToken;
import com.brinetro.eds.android.fragments.TaskListener;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.errors.UserException;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.KernelModuleLoadFailedException;
import com.brinetro.eds.exceptions.OperationCancelledException;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.Settings;
import com.brinetro.eds.ExternalProgramFailedException;

import system.KernelModuleManager;

import com.brinetro.eds.locations.ContainerLocation;

import rootshell.RootShellCommand;
import rootshell.SetupManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.brinetro.eds.android.helpers.ErrorHandler;

import com.brinetro.eds.android.settings.AppSettings;

import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;
import mount.PathLocation;

public class InstallKernelModuleActivity extends Activity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        ActivityHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.install_kernel_module);
        absentLayout = (ViewGroup)findViewById(R.id.absentModuleLayout);
        installedLayout = (ViewGroup)findViewById(R.id.installedModuleLayout);
        requestLayout = (ViewGroup)findViewById(R.id.requestModuleLayout);
        statusView = (TextView)findViewById(R.id.statusTextView);
        pathEditText = (EditText)findViewById(R.id.pathToFileEditText);
        settings = AppSettings.getSettings(this);
        moduleManager = new KernelModuleManager(getApplicationContext(), settings);
        try {
            // A module that is loaded but not installed counts as present, which is why the remove
            // button below checks installation on its own.
            if (!KernelModuleManager.isModuleLoaded() && !KernelModuleManager.isModuleInstalled()) {
                // Exactly one of the three layouts is visible at a time, and showInstallStatus
                // later switches to the request layout.
                statusView.setText(R.string.kernel_module_required);
                absentLayout.setVisibility(View.VISIBLE);
                installedLayout.setVisibility(View.GONE);
                requestLayout.setVisibility(View.GONE);
            }
            else {
                statusView.setText(R.string.kernel_module_installed);
                absentLayout.setVisibility(View.GONE);
                installedLayout.setVisibility(View.VISIBLE);
                requestLayout.setVisibility(View.GONE);
                findViewById(R.id.removeModuleButton)
                        .setVisibility(KernelModuleManager.isModuleInstalled() ? View.VISIBLE : View.GONE);
            }
        }
        catch (final Exception e) {
            ErrorHandler.showError(this, e);
        }
    }

    @Override
    public synchronized void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 1 matches the code passed to FileManagerActivity.selectFile in selectPath,
        // so only the file picker's result fills the path field.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            final String path = data.getDataString();
            if (path != null)
                pathEditText.setText(path);
        }
    }

    public void downloadModule(final View v) {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The fragment is added by tag with no container, so it has no UI, and
        // getTaskEventListener ties its completion to ModuleStatusTask.
        ft.add(new DownloadKernelModuleTask(), "DownloadKernelModuleTask").commit();
    }

    public void selectPath(final View v) {
        try {
            FileManagerActivity.selectFile(this, 1, false, true, false, false);
        } catch (final Exception e) {
            ErrorHandler.showError(this, e);
        }
    }

    public void installModule(final View v) {
        try {
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The typed text is resolved to a Location, and only its URI is passed in the fragment
            // arguments; MountToolsInstallTask.doWork resolves it again from the same key.
            final Location location = LocationsManager
                    .getInstance(this)
                    .getLocation(pathEditText.getText().toString());
            final Bundle args = new Bundle();
            args.putParcelable("com.brinetro.eds.android.LOCATION_URI", location.getUri());
            final Fragment task = new MountToolsInstallTask();
            task.setArguments(args);
            ft.add(task, "InstallMountToolsTask").commit();

        } catch (final Exception e) {
            ErrorHandler.showError(this, e);
        }
    }

    public class ModuleStatusTask extends TaskListener {
        public ModuleStatusTask() {
            super(InstallKernelModuleActivity.this,R.string.copying_files);
        }

        @Override
        public void onCompleted(Bundle bundle, TaskFragment.Result taskResult) {
            try {
                // The status comes from DownloadKernelModuleTask.doWork: 0 means the module was
                // downloaded, 1 means the server answered 404, and 2 means the download was
                // cancelled.
                final int status = (Integer)taskResult.getResult();
                if (status == 0) {
                    InstallKernelModuleActivity.this.setResult(2);
                    InstallKernelModuleActivity.this.finish();
                }
                else {
                        // A partly written module file is deleted on every status other than 0, so
                        // a later check does not count it as installed.
                        final Path file = KernelModuleManager.getModulePath();
                        if (file.exists())
                            file.getFile().delete();

                        // Status 1 shows the text asking for a module build, because none exists
                        // for this device. Status 2 (cancelled) shows the download error text.
                        if (status == 1)
                            showInstallStatus(false);
                        else
                            showInstallStatus(true);

                }
            }
            catch (final Throwable e) {
                ErrorHandler.showError(context, e);
            }
        }
    }

    public class ModuleInstallTask extends TaskListener {
        public ModuleInstallTask() {
            super(InstallKernelModuleActivity.this,R.string.copying_files);
        }

        @Override
        public void onCompleted(Bundle bundle, TaskFragment.Result taskResult) {
            try {
                // The value is ignored; a throw from getResult lands in the catch below, which
                // shows the error and deletes any copied module file.
                taskResult.getResult();
                InstallKernelModuleActivity.this.setResult(2);
                InstallKernelModuleActivity.this.finish();
            }
            catch (final Throwable e) {
                ErrorHandler.showError(context, e);
                // Cleanup has its own try, so a failed delete is reported separately and does not
                // hide the first error.
                try {
                    final Path file = KernelModuleManager.getModulePath();
                    if (file.exists())
                        file.getFile().delete();
                }
                catch (final Exception deleteError) {
                    ErrorHandler.showError(context, deleteError);
                }
            }
        }
    }

    public KernelModuleManager moduleManager;
    public Settings settings;
    public ViewGroup absentLayout;
    public ViewGroup requestLayout;
    public ViewGroup installedLayout;
    public EditText pathEditText;
    public TextView statusView;

    /**
     * Installs a module file the user picked: it checks the file exists, runs the root setup
     * install, copies the file into the module directory as eds.ko, and loads it.
     */
    public static class MountToolsInstallTask extends TaskFragment {


        @Override
        public TaskFragment.EventListener getTaskEventListener(Activity activity) {
            final InstallKernelModuleActivity iActivity = (InstallKernelModuleActivity)activity;
            return iActivity.new ModuleInstallTask();
        }

        @Override
        public void initTask(Activity activity) {
            appContext = activity.getApplicationContext();
            // The manager is built from the application context, not the activity, so the task
            // does not keep the activity itself.
            kernelModule = new KernelModuleManager(appContext, AppSettings.getSettings(appContext));
        }

        @Override
        public void doWork(final TaskFragment.TaskState state) throws UserException, ApplicationException, IOException {

            final Location location = LocationsManager.getInstance(appContext)
                    .getLocation((Uri) getArguments().getParcelable("com.brinetro.eds.android.LOCATION_URI"));

            // A path that does not exist or is a directory ends the task with a file-not-found
            // user error before anything is installed or copied.
            if (!location.getCurrentPath().isFile())
                throw new UserException(appContext, R.string.file_not_found);
            SetupManager.getInstance().install(false);

            // The copy is always named eds.ko, the same name extractModule looks for in downloaded
            // archives.
            Util.copyFile(
                    location.getCurrentPath().getFile(),
                    KernelModuleManager.getModuleDir(),
                    "eds.ko");
            kernelModule.loadModule();
        }

        public Context appContext;
        public KernelModuleManager kernelModule;

        public static final int defaultFlag = 0;

    }



    /**
     * Downloads the module for this device, and turns 404 and cancellation into result codes 1 and
     * 2 so ModuleStatusTask can tell "no build for this device" apart from real failures.
     */
    public static class DownloadKernelModuleTask extends TaskFragment {
        @Override
        public EventListener getTaskEventListener(final Activity a) {
            final InstallKernelModuleActivity act = (InstallKernelModuleActivity)a;
            return act.new ModuleStatusTask();
        }

        @Override
        public void initTask(final Activity activity) {
            appContext = activity.getApplicationContext();
        }

        @Override
        public void doWork(final TaskState state) throws HttpResponseException, KernelModuleLoadFailedException, IOException,
        URISyntaxException {
            try {
                downloadModule(appContext, AppSettings.getSettings(appContext), new ProgressReporter(state));
                ((TaskRunner.State)state).result = 0;
            }
            catch (final HttpResponseException e) {
                // Only 404 becomes a status; any other HTTP code is rethrown and so reaches the
                // listener as an error.
                if (e.getCode() == HttpURLConnection.HTTP_NOT_FOUND)
                    ((TaskRunner.State)state).result = 1;
                else
                    throw e;
            }
            catch (final OperationCancelledException ignored) {
                ((TaskRunner.State)state).result = 2;
            }
        }

        public Context appContext;

        public static void downloadModule(
                final Context context,
                final Settings settings,
                final CancellationToken cancellationToken)
                throws HttpResponseException, KernelModuleLoadFailedException, OperationCancelledException, IOException,
                URISyntaxException {
            LocationsManager.getInstance(context);
            final Locale locale = context.getResources().getConfiguration().locale;
            // Each part is lower-cased, and every run of characters outside letters, digits,
            // space, "-", "+", "_" and "." becomes one "-". For example, a version "4.14.190(abc)"
            // becomes "4.14.190-abc-", and a model "ACME/One" becomes "acme-one".
            final String devicePath = String.format(
                    "%s/%s/%s",
                    Build.MANUFACTURER.toLowerCase(locale)
                            .replaceAll("[^a-z0-9 \\-+_.]+","-"),
                    Build.MODEL.toLowerCase(locale)
                            .replaceAll("[^a-z0-9 \\-+_.]+","-"),
                    System
                            .getProperty("os.version")
                            .toLowerCase(locale)
                            .replaceAll("[^a-z0-9 \\-+_.]+","-")
            );
            final String path = String.format(
                    "/eds/files/kernel-module/%s/eds-kernel-module-v1.0.zip", devicePath);
            final URI server = new URI(AppSettings.getSettings(context).getKernelModuleServerUrl());
            // Only the scheme and authority of the configured server URL are kept, and the
            // server's own path is replaced. This five-argument URI constructor also
            // percent-encodes illegal characters, such as spaces in the device path.
            final URI uri = new URI(server.getScheme(), server.getAuthority(), path, null, null);

            // The zip goes to a temp file in the app's temp folder, and the finally block below
            // deletes it on success, failure or cancellation.
            final File tempFile = File.createTempFile("eds", null, app.support.AppFolders.instance.getTempDir());
            try {
                final HttpURLConnection connection = (HttpURLConnection)uri.toURL().openConnection();
                try {
                    final int responseCode = connection.getResponseCode();
                    // Any response other than 200 throws HttpResponseException carrying the code,
                    // so doWork can map a 404 to status 1.
                    if (responseCode == HttpURLConnection.HTTP_OK)
                        downloadToFile(connection, tempFile, cancellationToken);
                    else
                        throw new HttpResponseException(responseCode);
                }
                finally {
                    // The connection is closed even when downloadToFile throws, including on
                    // cancellation.
                    connection.disconnect();
                }

                extractModule(tempFile, KernelModuleManager.getModulePath(), cancellationToken);

                // The module is loaded through the root shell only if it is not already loaded. A
                // failing shell command is rethrown as KernelModuleLoadFailedException.
                if (!KernelModuleManager.isModuleLoaded()) {
                    try {
                        RootShellCommand.execute("load_module");
                    }
                    catch (final ExternalProgramFailedException x) {
                        throw new KernelModuleLoadFailedException(x);
                    }
                }
            }
            finally {
                tempFile.delete();
            }
        }

        /**
         * Streams the entry named eds.ko (case-insensitive) from the archive into targetFile and
         * skips every other entry. If no entry matches, nothing is written and no error is raised.
         */
        public static void extractModule(final File archive, final Path targetFile,
                                          final CancellationToken cancellationToken)
                throws OperationCancelledException, IOException {
            OutputStream out = null;
            final ZipInputStream zipInputStream =
                    new ZipInputStream(new FileInputStream(archive));
            try {
                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    if ("eds.ko".equalsIgnoreCase(zipEntry.getName())) {
                        out = targetFile.getFile().getOutputStream();
                        final byte[] buf = new byte[1024];
                        int len;
                        while ((len = zipInputStream.read(buf)) != -1) {
                            // Cancellation is checked before each 1024-byte chunk is written, so a
                            // cancel stops the copy within one buffer.
                            if (cancellationToken != null && cancellationToken.isCancelled())
                                throw new OperationCancelledException();
                            out.write(buf, 0, len);
                        }
                    }
                }
            }
            finally {
                if (out != null)
                    out.close();
                zipInputStream.close();
            }
        }

        /**
         * Copies the HTTP response body into targetFile in 4096-byte chunks, checking for
         * cancellation before each write and reporting progress as a percentage when the length is
         * known.
         */
        public static void downloadToFile(
                final HttpURLConnection connection,
                final File targetFile,
                final CancellationToken cancellationToken) throws OperationCancelledException, IOException {
            OutputStream out = null;
            InputStream in = null;
            // getContentLength is -1 when the server sends no length, and then no progress is
            // reported.
            final int contentLength = connection.getContentLength();
            try {
                in = new BufferedInputStream(connection.getInputStream());
                out = new FileOutputStream(targetFile);
                final byte[] buf = new byte[4096];
                long currentLength = 0L;
                int len;
                while ((len = in.read(buf)) != -1) {
                    if (cancellationToken != null && cancellationToken.isCancelled())
                        throw new OperationCancelledException();
                    currentLength += len;
                    if (cancellationToken != null && contentLength > 0)
                        cancellationToken.updateProgress((int)(currentLength * 100L / contentLength));
                    out.write(buf, 0, len);
                }
            }
            finally {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            }
        }

        /**
         * Carries the HTTP status code of a failed download, so callers can branch on it through
         * getCode.
         */
        public static class HttpResponseException extends Exception {
            private static final long serialVersionUID = 1L;

            public HttpResponseException(final int code) {
                _code = code;
            }
            public int getCode()
            {
                return _code;
            }
            private int _code;
        }
    }


    public void showInstallStatus(final boolean error) {
        // true shows the download error text and false asks the user to request a build, and both
        // append the device description used in sendRequest.
        statusView.setText((error ? getString(R.string.kernel_module_download_error) :
                getString(R.string.request_kernel_module_build)) + "\n" + moduleManager.getDeviceInfo());
        absentLayout.setVisibility(View.GONE);
        installedLayout.setVisibility(View.GONE);
        requestLayout.setVisibility(View.VISIBLE);
    }

    public void sendRequest(final View v) {
        // Builds a share intent whose body is the device description, so the user can ask for a
        // module build through any mail app.
        final Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("plain/text");
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        send.putExtra(Intent.EXTRA_SUBJECT, "Kernel module build request");
        send.putExtra(Intent.EXTRA_TEXT, moduleManager.getDeviceInfo());
        try {
            final Path infoFile = moduleManager.getDeviceInfoFile();
            // The device info file is attached only if it exists. An IOException here is shown to
            // the user, but the chooser still opens without the attachment.
            if (infoFile.isFile())
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(infoFile.getPathString())));
        }
        catch (final IOException e) {
            ErrorHandler.showError(this, e);
        }


        startActivity(Intent.createChooser(send, "Send mail"));
    }

    public void removeModule(final View v) {
        try {
            // Containers are closed before the file is deleted, so mounted volumes are released
            // before the module goes away.
            unloadModules();
            final Path file = KernelModuleManager.getModulePath();
            file.getFile().delete();
            // Result 3 is set and the activity closed only if the file is really gone; otherwise
            // the screen stays open.
            if (!file.exists()) {
                setResult(3);
                finish();
            }
        }
        catch (final Exception e) {
            ErrorHandler.showError(this, e);
        }
    }

    /**
     * Closes every container the module manager reports as mounted, forcing the close when
     * settings say so. It unloads the module only if every close succeeded and the module is
     * installed.
     */
    public final void unloadModules() {
        boolean res = true;
        boolean force = settings.alwaysForceClose();
        for (final KernelModuleManager.MountedContainer mounted :
                (ArrayList<KernelModuleManager.MountedContainer>) moduleManager.getMountedContainers()) {
            try {
                final ContainerLocation location = new ContainerLocation(
                        new PathLocation(moduleManager.fileSystem, mounted.path),
                        null,
                        moduleManager.context,
                        AppSettings.getSettings(moduleManager.context));
                // The existing mount record is attached to the rebuilt location, so closeLocation
                // can unmount the volume that is already mounted.
                location.getState().mount = mounted;
                moduleManager.closeLocation(location, force);
            }
            catch (final Exception e) {
                // One container failing to close is reported and recorded, and the loop goes on
                // with the rest; the module is then kept loaded.
                ErrorHandler.showError(moduleManager.context, e);
                res = false;
            }
        }
        if (res) {
            if (KernelModuleManager.isModuleInstalled()){
                try {
                    RootShellCommand.execute("unload_module");
                } catch (ExternalProgramFailedException ignored) {
                    // unloading the module is best effort
                }
            }

        }
    }
}
