/*
 * Runs as an Android service that owns the app's long-lived state: settings, the locations
 * manager, the background sync worker, the local file server, the license check and the running
 * file tasks. onCreate loads settings and stored locations and registers the network, shutdown and
 * media receivers; onDestroy undoes all of that. A start through binding or a plain start intent
 * calls initialize and sets mode 1. A start intent carrying an auto-mount, sync or
 * inactivity-check flag sets mode 2, and the service stops itself once no work remains or the last
 * open location is closed. File work runs as OperationTask objects kept in the shared tasks map
 * until they remove themselves by id.
 */
package com.brinetro.eds.android.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.Settings;
import com.brinetro.eds.UnmountFailedException;
import com.brinetro.eds.android.InactiveContainersCheckAlarmReceiver;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.dropbox.DropboxManager;
import com.brinetro.eds.android.errors.LocationUnmountFailedException;
import com.brinetro.eds.android.errors.UserException;
import com.brinetro.eds.android.helpers.ActivityHelper;
import com.brinetro.eds.android.helpers.BackgroundWorker;
import com.brinetro.eds.android.helpers.CacheHelper;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.StringListUtil;
import com.brinetro.eds.android.helpers.backup.BackupHelper;
import com.brinetro.eds.android.helpers.backup.BackupInfo;
import com.brinetro.eds.android.helpers.backup.LocationsBackupHelper;
import com.brinetro.eds.android.locations.LocationSettings;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.android.sync.SyncManager;
import com.brinetro.eds.android.sync.SyncInfo;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.fuse.FuseException;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.fs.util.FilesHelper;
import com.brinetro.eds.fs.util.SingleSourceDest;
import com.brinetro.eds.fs.util.SourceDest;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.ContainerSettings;
import com.brinetro.eds.locations.ExternalLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationPath;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.locations.MountableLocation;
import com.brinetro.eds.locations.NetworkLocation;
import com.brinetro.eds.server.FileServer;
import com.brinetro.simpleserver.AcceptThread;
import com.brinetro.simpleserver.ClientThread;
import com.brinetro.simpleserver.Server;

import media.MediaMountReceiver;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OperationsService extends Service
{
    /**
     * Monitor handed to the sync worker in initialize, so that worker and any other holder of this
     * object lock on the same monitor.
     */
    public final Object lock = new Object();
    /**
     * Running tasks keyed by their Integer id. It is guarded by its own monitor, not by lock, and
     * removeTask notifies waiters on that monitor.
     */
    public final Map tasks = new TreeMap();
    public Settings settings;
    public BackgroundWorker syncWorker;
    public AlarmManager alarmManager;
    public PendingIntent alarmIntent;
    public FileServer fileServer;
    // Salt for the license response obfuscator
    private static final byte SALT[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    public LocationsManager locationManager;
    private BroadcastReceiver wifiReceiver;
    private BroadcastReceiver shutdownReceiver;
    private BroadcastReceiver mediaReceiver;
    private final Timer timer = new Timer();
    public SyncManager syncManager;
    private LicenseCheckerCallback licenseCallback;
    private LicenseChecker licenseChecker;
    /**
     * 0 until initialize or a start intent sets it, 1 after initialize, 2 when the service was
     * started only for a background check and should stop when idle.
     */
    private int mode;
    /**
     * Compared with 2 in finishActivityIfStopping, and with 0 in checkLicense to decide whether to
     * arm the license timeout.
     */
    int state;
    /**
     * Shared counter behind nextId. The first id handed out is 1000.
     */
    static int idCounter = 1000;
    public static final int NOTIFICATION_ID = 1;
    public DropboxManager dropboxManager;
    public LocationSettings locationSettings;

    /**
     * Synchronized on the class, so concurrent callers never get the same value; returns 1000,
     * 1001, and so on.
     */
    public static synchronized int nextId()
    {
        return idCounter++;
    }

    /**
     * Builds a notification from the simple_notification layout showing text. The content intent
     * wraps an empty Intent, so tapping it opens nothing in particular.
     */
    public static Notification createNotification(Context ctx, String text)
    {
        RemoteViews remoteviews = new RemoteViews(ctx.getPackageName(), R.layout.simple_notification);
        remoteviews.setTextViewText(R.id.simpleNotificationTextView, text);
        Notification notification = ActivityHelper.buildNotification(ctx, ctx.getString(R.string.eds_message), remoteviews, true);
        notification.contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        return notification;
    }

    /**
     * Falls back in three steps: the configured mirrorPath if non-empty, then the app's external
     * files dir, then the internal files dir. The result is <storage>/mirror/<name>; null is
     * returned only when every source is unavailable. initialize and onDestroy pass an empty name
     * to get the mirror root itself.
     */
    public static Path getMirrorPath(String mirrorPath, Context ctx, String name)
    {
        File storage;
        if(mirrorPath != null && mirrorPath.length() != 0)
            storage = new File(mirrorPath);
        else
            storage = ctx.getExternalFilesDir(null);
        if(storage == null)
            storage = ctx.getFilesDir();
        if(storage != null)
            return StdFs.makePath(storage.getAbsolutePath(), "mirror", name);
        else
            return null;
    }

    /**
     * A user-defined extension map in settings takes priority over the platform MimeTypeMap, and
     * application/octet-stream is the final fallback, so the result is never null.
     */
    public static String getMimeType(Context ctx, Path path)
    {
        AppSettings appsettings = new AppSettings(ctx);
        // The extension is lower-cased with the device locale before both lookups.
        String extension = path.getPathInfo().getFileExtension().toLowerCase(ctx.getResources().getConfiguration().locale);
        String mimeMap = appsettings.getExtensionsMimeMapString();
        if(mimeMap.length() > 0)
            try
            {
                // Matches a whole line of the map of the form "<ext> <type>", case-insensitively
                // and per line. For extension mp4 and a map line "mp4 video/mp4", group 1 is
                // video/mp4. Pattern.quote keeps dots or other symbols in the extension literal.
                Matcher matcher = Pattern.compile((new StringBuilder()).append("^\\s*").append(Pattern.quote(extension)).append("\\s+([^\\s]+)$").toString(), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(mimeMap);
                if(matcher.find())
                {
                    return matcher.group(1);
                }
            }
            catch(Exception exception)
            {
                // A broken map is only logged, and the lookup falls through to the platform table.
                ErrorHandler.logException(exception);
            }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if(mimeType == null)
            mimeType = "application/octet-stream";
        return mimeType;
    }

    /**
     * Shared start-up for binding and for a plain start. It can run more than once, so each step
     * either checks whether its object already exists or is safe to repeat.
     */
    private void initialize()
    {
        mode = 1;
        checkLicense();
        if(!settings.isFileServerDisabled())
            startFileServer();
        if(syncWorker == null)
        {
            // The worker is created only once. Its thread is started only if it is not already
            // alive.
            syncWorker = new BackgroundWorker(this);
            syncWorker.lock = lock;
            if(!syncWorker.thread.isAlive())
                syncWorker.thread.start();
        }
        try
        {
            // Leftover mirror files from an earlier run are wiped by a background
            // DeleteFilesOperation. If getMirrorPath returns null, the resulting exception is
            // caught and only logged below.
            Path path = getMirrorPath(settings.getWorkDir(), this, "");
            if(path.exists())
            {
                SourceDest records[] = new SourceDest[1];
                records[0] = new SingleSourceDest(path, null);
                runTask(new DeleteFilesOperation(settings.isWipeTempFilesEnabled()), DeleteFilesOperation.makeParams(Arrays.asList(records)));
            }
        }
        catch(Throwable throwable)
        {
            ErrorHandler.logException(throwable);
        }
        try
        {
            // Failures here must not stop initialize, so they are only logged.
            syncManager.checkSync();
        }
        catch(Throwable throwable)
        {
            ErrorHandler.logException(throwable);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Runs the full initialize on every bind, then hands out a binder that wraps this service.
        initialize();
        return new OperationsServiceBinder(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // If settings cannot be read, the user sees a toast and onCreate returns early. settings
        // then stays null, which onDestroy checks before unmounting.
        AppSettings appsettings = null;
        try {
            appsettings = new AppSettings(this);
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
            Toast.makeText(this, ErrorHandler.getExceptionMessage(this, throwable), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            if(appsettings.isDebugLogDisabled())
                ErrorHandler.disableDebugLog();
            else
                ErrorHandler.enableDebugLog(getApplicationContext());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Toast.makeText(this, ErrorHandler.getExceptionMessage(this, throwable), Toast.LENGTH_LONG).show();
        }
        ErrorHandler.debug();
        // One-time migration. Old per-container preference keys, all suffixed with the location
        // string, are moved into each ContainerLocation's own settings and then deleted.
        if(appsettings.preferences.contains("containers_list")) {
            try
            {
                SharedPreferences sharedpreferences = appsettings.preferences;
                if(sharedpreferences.contains("containers_list")) {
                    LocationsManager locationsmanager = new LocationsManager(appsettings);
                    try
                    {
                        String list = sharedpreferences.getString("containers_list", null);
                        // containers_list holds an encoded list of location strings. Each one is
                        // handled separately, so one bad entry is logged and skipped.
                        List<String> stringList = (List<String>) StringListUtil.decode(list);
                        Iterator<String> iterator = stringList.iterator();

                        while(iterator.hasNext())
                        {
                            String location = iterator.next();
                            try {
                                ContainerLocation containerlocation = new ContainerLocation(new LocationPath(location), appsettings);
                                locationsmanager.addLocation(containerlocation, true);
                                ContainerSettings containerlocationsettings = containerlocation.getContainerSettings();
                                String mountPoint = sharedpreferences.getString((new StringBuilder()).append("container_mount_point_").append(location).toString(), null);
                                containerlocationsettings.setMountPoint(mountPoint);
                                boolean mountReadOnly = sharedpreferences.getBoolean((new StringBuilder()).append("container_open_ro_").append(location).toString(), false);
                                containerlocationsettings.openReadOnly = mountReadOnly;
                                String pattern = sharedpreferences.getString((new StringBuilder()).append("pattern_pass_").append(location).toString(), null);
                                containerlocationsettings.setPatternPass(pattern);
                                String syncInfo = sharedpreferences.getString((new StringBuilder()).append("container_sync_info_").append(location).toString(), null);
                                if(syncInfo != null)
                                    containerlocationsettings.syncInfo = new SyncInfo(syncInfo);
                                containerlocation.saveSettings();
                                // The four old keys for this location are removed only after
                                // saveSettings succeeded.
                                sharedpreferences.edit().remove((new StringBuilder()).append("container_mount_point_").append(location).toString()).remove((new StringBuilder()).append("container_open_ro_").append(location).toString()).remove((new StringBuilder()).append("pattern_pass_").append(location).toString()).remove((new StringBuilder()).append("container_sync_info_").append(location).toString()).commit();
                            }
                            catch(Throwable e) {
                                ErrorHandler.logException(e);
                            }
                        }
                   }
                   catch(Throwable throwable) {
                       ErrorHandler.logException(throwable);
                   }
                   finally{
                       // Runs in finally, so the list key is removed even after a failure, and the
                       // migration is never retried.
                       sharedpreferences.edit().remove("containers_list").commit();
                   }
                }
            }
            catch(Exception exception)
            {
                ErrorHandler.logException(exception);
            }
        }

        this.settings = appsettings;
        this.locationManager = new LocationsManager(this);
        this.locationSettings = new LocationSettings(this);
        this.alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Broadcast to InactiveContainersCheckAlarmReceiver, armed by
        // scheduleInactiveContainersCheck.
        this.alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, InactiveContainersCheckAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        ErrorHandler.debug();
        try
        {
            // Locations must be loaded before restoreLocationsFromBackup, which only updates
            // locations that already exist.
            locationManager.loadStoredLocations();
        }
        catch(Exception exception)
        {
            ErrorHandler.logException(exception);
        }
        if(LocationsBackupHelper.hasBackup())
            restoreLocationsFromBackup();
        syncManager = new SyncManager(this);
        dropboxManager = new DropboxManager(this);
        // One receiver instance is registered twice, once for each network action, and is
        // unregistered once in onDestroy.
        wifiReceiver = new NetworkStateReceiver(this);
        registerReceiver(wifiReceiver, new IntentFilter("android.net.wifi.supplicant.CONNECTION_CHANGE"));
        registerReceiver(wifiReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        shutdownReceiver = new ShutdownReceiver(this);
        registerReceiver(shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        // Storage mounted or removed: the location lists are refreshed.
        mediaReceiver = new MediaMountReceiver(locationManager);
        IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: data URI, so the filter needs the scheme or it would
        // match nothing.
        mediaFilter.addDataScheme("file");
        registerReceiver(mediaReceiver, mediaFilter);
        // A backup is attempted unless both the backup mode is 0 and backups are disabled. It is
        // then made only if backups are enabled and one is needed.
        if(settings.getBackupMode() != 0 || !settings.isBackupDisabled())
        {
            LocationsBackupHelper locationsbackuphelper = new LocationsBackupHelper(this, settings);
            try
            {
                if(BackupHelper.isBackupEnabled(getApplicationContext(), settings) && locationsbackuphelper.isBackupNeeded())
                    locationsbackuphelper.makeBackup();
            }
            catch(Exception exception)
            {
                ErrorHandler.logException(exception);
            }
        }
        ErrorHandler.debug();
    }

    /**
     * Teardown order: receivers and the license checker first, then unmount and delete the mirror
     * dir, then stop the file server and the sync thread, and finally clear caches and
     * notifications.
     */
    @Override
    public void onDestroy()
    {
        if(wifiReceiver != null)
        {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        if(shutdownReceiver != null)
        {
            unregisterReceiver(shutdownReceiver);
            shutdownReceiver = null;
        }
        if(mediaReceiver != null)
        {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        if(licenseChecker != null)
        {
            licenseChecker.onDestroy();
            licenseChecker = null;
        }
        // A null settings means onCreate returned early, so there are no locations to unmount.
        if(settings != null)
        {
            unmountLocations();
            try
            {
                Path path = getMirrorPath(settings.getWorkDir(), this, "");
                if(path != null)
                    FilesHelper.deleteRecursive(path);
            }
            catch(IOException ioexception)
            {
                ErrorHandler.logException(ioexception);
            }
        }
        stopFileServer();
        if(syncWorker != null)
        {
            // Asks the worker thread to finish and waits for it, so no sync work outlives the
            // service.
            syncWorker.thread.stopRequested = true;
            try
            {
                syncWorker.thread.join();
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
            syncWorker = null;
        }
        CacheHelper.clear();
        syncManager = null;
        alarmIntent = null;
        NotificationManager notificationmanager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationmanager.cancelAll();
        alarmManager = null;
        locationManager = null;
        settings = null;
        ErrorHandler.closeDebugLog();
        super.onDestroy();
    }

    /**
     * Callback and checker are created once and reused. Every call starts a new checkAccess.
     */
    private void checkLicense()
    {
        ErrorHandler.debug();
        if(licenseCallback == null)
        {
            licenseCallback = new LicenseCallback(this, (byte) 0);
        }
        if(licenseChecker == null)
        {
            String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), "android_id");
            ErrorHandler.debug();
            String packageName = getPackageName();
            licenseChecker = new LicenseChecker(this, new com.google.android.vending.licensing.ServerManagedPolicy(this, new AESObfuscator(SALT, packageName, deviceId)), "YOUR_BASE64_PUBLIC_KEY");
        }
        licenseChecker.checkAccess(licenseCallback);
        // While state is still 0, a LicenseTimeoutTask fires after a random 10000 to 14999 ms,
        // because nextInt(5000) gives 0 to 4999.
        if(state == 0)
            timer.schedule(new LicenseTimeoutTask(this), (new Random()).nextInt(5000) + 10000);
    }

    /**
     * Called with a task's id when it ends. notifyAll wakes any thread waiting on the tasks
     * monitor for the map to change.
     */
    final void removeTask(int id)
    {
        synchronized(tasks)
        {
            tasks.remove(Integer.valueOf(id));
            tasks.notifyAll();
        }
    }

    /**
     * Registers the task before starting it, so it is already in tasks when its work begins.
     */
    public final void runTask(ServiceOperation operation, Object params)
    {
        registerTask(operation, params).start();
    }

    public final void copyFiles(Location source, Location destination, boolean overwrite, Collection paths)
    {
        runTask(new FilesOperation(), FilesOperation.makeParams(source, destination, overwrite, paths));
    }

    /**
     * Wiping is requested only when settings allow it, source is not encrypted and destination is
     * encrypted.
     */
    public final void moveFiles(Location source, Location destination, boolean overwrite, Collection paths)
    {
        // For example, moving from a plain folder into a container with wipe enabled gives wipe =
        // true; moving between two containers gives false.
        boolean wipe = false;
        if(settings.isWipeTempFilesEnabled() && !source.isEncrypted() && destination.isEncrypted())
            wipe = true;
        runTask(new MoveFilesOperation(wipe), FilesOperation.makeParams(source, destination, overwrite, paths));
    }

    /**
     * Does nothing if a server object already exists. A start failure is only logged, and
     * fileServer stays set, so later calls will not retry.
     */
    public final void startFileServer()
    {
        if(fileServer == null)
        {
            fileServer = new FileServer(this);
            try
            {
                // Starting the accept thread directly on the Server fields. The acceptThread check
                // guards against starting a second accept thread.
                Server server = fileServer;
                if(server.acceptThread != null)
                    throw new IllegalStateException("Server already started");
                server.acceptThread = new AcceptThread(server);
                server.acceptThread.start();
            }
            catch(Exception exception)
            {
                ErrorHandler.logException(exception);
            }
        }
    }

    /**
     * Returns true as soon as one unmounted network location is bound to the current Wi-Fi BSSID.
     * A single MountNetworkLocationsOperation is then started with null params, rather than one
     * per location. Returns false when not on Wi-Fi or when nothing matches.
     */
    private boolean mountOnKnownWifi()
    {
        WifiManager wifimanager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        String bssid = wifimanager.getConnectionInfo().getBSSID();
        if(bssid != null)
        {
            Iterator iterator = locationManager.getNetworkLocations().iterator();
            NetworkLocation networklocation;
            // Skips locations that are already mounted or bound to another BSSID, and returns
            // false when the list runs out.
            do
            {
                if(!iterator.hasNext())
                    return false;
                networklocation = (NetworkLocation)iterator.next();
            } while(networklocation.isMounted() || !bssid.equals(networklocation.getNetworkSettings().bssid));
            runTask(new MountNetworkLocationsOperation(), null);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns true if a mount activity was started or a mount task was queued. onStartCommand
     * stops the service on false.
     */
    private boolean mountAutoContainers()
    {
        boolean activityStarted = false;
        // Containers that need user input are opened through the activity
        for(ContainerLocation containerlocation : (List<ContainerLocation>)locationManager.getContainerLocations())
        {
            if(!containerlocation.isMounted() && containerlocation.getContainerSettings().autoMount && (containerlocation.isPasswordRequired() || containerlocation.isKeyFileRequired()))
            {
                // One LocationsListActivity start per container; NEW_TASK is needed to start an
                // activity from a service context.
                Intent intent = new Intent(this, LocationsListActivity.class);
                intent.setAction("com.brinetro.eds.android.action.MOUNT_LOCATION");
                intent.setData(containerlocation.getUri());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                activityStarted = true;
            }
        }
        // At most one MountContainersOperation is started. It runs as soon as any auto-mount
        // container needs neither a password nor a key file.
        for(ContainerLocation containerlocation : (List<ContainerLocation>)locationManager.getContainerLocations())
        {
            if(!containerlocation.isMounted() && containerlocation.getContainerSettings().autoMount && !containerlocation.isPasswordRequired() && !containerlocation.isKeyFileRequired())
            {
                runTask(new MountContainersOperation(), null);
                return true;
            }
        }
        return activityStarted;
    }

    /**
     * Finishes the activity and returns false when the service state is 2; otherwise returns true
     * and leaves the activity alone.
     */
    public static boolean finishActivityIfStopping(OperationsService svc, Activity activity)
    {
        if(svc.state == 2)
        {
            activity.finish();
            return false;
        } else
        {
            return true;
        }
    }

    public static boolean verifyAccess(OperationsService svc, Activity activity)
    {
        return finishActivityIfStopping(svc, activity);
    }

    /**
     * Returns true if at least one container was closed. A timeout of 0 or less turns the check
     * off and schedules nothing.
     */
    private boolean closeInactiveContainers()
    {
        boolean closed = false;
        int timeout = settings.getMaxInactivityTime();
        if(timeout > 0)
        {
            // elapsedRealtime is in milliseconds, so the timeout is compared in milliseconds. With
            // a timeout of 600000, a last activity at 1000000 and now at 1700000, the gap of
            // 700000 closes the container.
            long now = SystemClock.elapsedRealtime();
            ErrorHandler.debug();
            Iterator iterator = locationManager.getContainerLocations().iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                ContainerLocation containerlocation = (ContainerLocation)iterator.next();
                try
                {
                    if(containerlocation.isOpen())
                    {
                        ErrorHandler.debug();
                        if(now - containerlocation.getLastActivityTime() > timeout)
                        {
                            ErrorHandler.debug();
                            unmountLocation(containerlocation, settings.alwaysForceClose());
                            closed = true;
                        }
                    }
                }
                catch(Throwable throwable)
                {
                    // An error on one container is logged and the loop continues with the next.
                    ErrorHandler.logException(throwable);
                }
            } while(true);
            // Re-arms the alarm; scheduleInactiveContainersCheck sets nothing when no containers
            // remain open.
            scheduleInactiveContainersCheck();
        }
        return closed;
    }

    /**
     * The map put is guarded by the tasks monitor, the same one removeTask uses.
     */
    private OperationTask registerTask(ServiceOperation operation, Object params)
    {
        OperationTask task = new OperationTask(this, operation, params);
        synchronized(tasks)
        {
            tasks.put(task.getId(), task);
        }
        return task;
    }

    /**
     * Unmounts every mounted network location with force. With wifiBoundOnly, locations that have
     * no BSSID are left mounted. Errors are logged for each location, so one failure does not stop
     * the rest.
     */
    static void unmountNetworkLocations(OperationsService service, boolean wifiBoundOnly)
    {
        try
        {
            for(NetworkLocation networklocation : (List<NetworkLocation>)service.locationManager.getNetworkLocations())
            {
                if(networklocation.isMounted())
                {
                    try
                    {
                        if(wifiBoundOnly && networklocation.getNetworkSettings().bssid == null)
                            continue;
                        service.unmountLocation(networklocation, true);
                    }
                    catch(Exception exception)
                    {
                        ErrorHandler.logException(exception);
                    }
                }
            }
        }
        catch(Exception exception)
        {
            ErrorHandler.logException(exception);
        }
    }

    /**
     * A mounted location is unmounted unless its mountMode is 1 and the unmount-all setting is
     * off. An in-use external location is then also released with force. Errors on one location
     * are logged and the loop continues.
     */
    private void unmountAll(Iterable locations)
    {
        if(settings != null)
        {
            boolean unmountAllEnabled = settings.isUnmountAllEnabled();
            Iterator iterator = locations.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                Location location = (Location)iterator.next();
                try
                {
                    if((location instanceof MountableLocation) && ((MountableLocation)location).isMounted() && (unmountAllEnabled || ((MountableLocation)location).getMountInfo().mountMode != 1))
                        unmountLocation(location, true);
                    if(location instanceof ExternalLocation)
                    {
                        ExternalLocation externallocation = (ExternalLocation)location;
                        if(externallocation.isInUse())
                            unmountFile(location, true);
                    }
                }
                catch(Exception exception)
                {
                    ErrorHandler.logException(exception);
                }
            } while(true);
        }
    }

    /**
     * Runs over the loaded locations and then all stored ones. A location in both lists is seen
     * twice, but the isMounted and isInUse checks make the second pass do nothing for it.
     */
    final void unmountLocations()
    {
        unmountAll(locationManager.getLoadedLocations());
        unmountAll(locationManager.getLocations());
    }

    public final void unmountLocation(Location location, boolean force)
        throws ApplicationException, LocationUnmountFailedException, FuseException
    {
        // A successful unmount of an external location also releases its file in the finally
        // block, because releaseFile starts out true.
        boolean isExternal = location instanceof ExternalLocation;
        // After a failed unmount the external file is released only when forced
        boolean releaseFile = isExternal;
        try
        {
            if(location instanceof MountableLocation)
            {
                MountableLocation mountablelocation = (MountableLocation)location;
                try
                {
                    if(mountablelocation.isMounted())
                    {
                        // The file system is closed before the mounter unmounts the location.
                        mountablelocation.closeFileSystem(force);
                        mountablelocation.getMountInfo().mounter.unmount(mountablelocation, force);
                        // When the last non-external location closes, the foreground notification
                        // is dropped. In mode 2 the whole service stops, since nothing else is
                        // keeping it alive.
                        if(!isExternal && !locationManager.hasOpenLocations())
                        {
                            stopForeground(true);
                            if(mode == 2)
                                stopSelf();
                        }
                    }
                }
                catch(UnmountFailedException unmountfailedexception)
                {
                    releaseFile = isExternal && force;
                    // Wraps the failure with the location so callers know which one failed.
                    throw new LocationUnmountFailedException(unmountfailedexception, mountablelocation);
                }
                catch(Exception exception)
                {
                    releaseFile = isExternal && force;
                    throw exception;
                }
            }
        }
        finally
        {
            if(releaseFile)
                unmountFile(location, force);
        }
    }

    /**
     * Closes the location's file system. For an external location it also releases the file,
     * broadcasts the change, and stops the foreground state, plus the service in mode 2, once no
     * location is open.
     */
    public final void unmountFile(Location location, boolean force)
    {
        location.closeFileSystem(force);
        if(location instanceof ExternalLocation)
        {
            ExternalLocation externallocation = (ExternalLocation)location;
            externallocation.release(force);
            locationManager.broadcastLocationChanged(location);
            if(!locationManager.hasOpenLocations())
            {
                stopForeground(true);
                if(mode == 2)
                    stopSelf();
            }
        }
    }

    /**
     * Shutdown order: mark stopping, close the listening socket so the accept thread can end, join
     * it, then close and join every client thread.
     */
    public final void stopFileServer()
    {
        if(fileServer != null)
        {
            try
            {
                Server server = fileServer;
                server.stopping = true;
                if(server.serverSocket != null)
                    server.serverSocket.close();
                if(server.acceptThread != null)
                {
                    try
                    {
                        server.acceptThread.join();
                    }
                    catch(InterruptedException interruptedexception) { }
                }
                ClientThread clients[];
                // The clients map is copied into an array under its lock, so the close and join
                // loop works on a fixed snapshot.
                synchronized(server.clients)
                {
                    clients = new ClientThread[server.clients.size()];
                    server.clients.values().toArray(clients);
                }
                for(ClientThread client : clients)
                {
                    client.close();
                    try
                    {
                        client.join();
                    }
                    catch(InterruptedException interruptedexception) { }
                }
                // The server fields are reset before the object is dropped below; any error along
                // the way is only printed.
                server.stopping = false;
                server.acceptThread = null;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            fileServer = null;
        }
    }

    /**
     * Sets a one-shot wakeup alarm timeout milliseconds from now, only if some container is open.
     * Each pass of closeInactiveContainers re-arms it.
     */
    public final void scheduleInactiveContainersCheck()
    {
        int timeout = settings.getMaxInactivityTime();
        if(timeout > 0 && locationManager.hasOpenContainers())
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeout, alarmIntent);
    }

    /**
     * Notification for startForeground that opens LocationsListActivity. FLAG_NO_CLEAR keeps the
     * user from swiping it away.
     */
    public final Notification getForegroundNotification()
    {
        String title = getString(R.string.eds_service_is_running);
        PendingIntent pendingintent = PendingIntent.getActivity(this, 0, new Intent(this, LocationsListActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification;
        // API 11 and up uses Notification.Builder; build() exists only from API 16, so older
        // builders use getNotification. Before API 11 the legacy constructor and
        // setLatestEventInfo are used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            Notification.Builder builder = (new Notification.Builder(this)).setContentTitle(title).setSmallIcon(R.drawable.icon).setContentText("").setContentIntent(pendingintent);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                notification = builder.build();
            else
                notification = builder.getNotification();
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
        } else
        {
            notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            notification.setLatestEventInfo(this, title, "", pendingintent);
        }
        return notification;
    }

    /**
     * For each backup entry, the existing container with that location id gets the backup data
     * applied and both its external and internal settings saved. Entries with no matching
     * container are skipped. An IO error on one entry is logged and the loop continues.
     */
    private void restoreLocationsFromBackup()
    {
        try
        {
            LocationsBackupHelper locationsbackuphelper = new LocationsBackupHelper(this, settings);
            Iterator iterator = locationsbackuphelper.getBackupInfos().iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                BackupInfo info = (BackupInfo)iterator.next();
                ContainerLocation containerlocation = (ContainerLocation)locationManager.findExistingLocation(new LocationPath(info.locationId).getUri());
                if(containerlocation != null)
                {
                    containerlocation.applyBackupInfo(info);
                    locationManager.updateLocation(containerlocation);
                    try
                    {
                        containerlocation.saveExternalSettings();
                        containerlocation.saveInternalSettings();
                    }
                    catch(IOException ioexception)
                    {
                        ErrorHandler.logException(ioexception);
                    }
                }
            } while(true);
        }
        catch(Exception exception)
        {
            ErrorHandler.logException(exception);
        }
    }

    /**
     * In mode 0 or 2 the service counts as started only for a background job: the flagged job
     * runs, mode becomes 2, and the service stops itself if the job found nothing to do. An intent
     * without a flag runs initialize instead. In mode 1 the same flags run their jobs after a
     * license check, and the service is never stopped. Flags are tested in different orders in the
     * two branches.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        if(mode == 0 || mode == 2)
        {
            if(intent != null && intent.getBooleanExtra("inactive_containers_check", false))
            {
                mode = 2;
                // Stays alive if a container was closed, because the alarm is re-armed, or while a
                // sync is running.
                if(!closeInactiveContainers() && !syncManager.isSyncRunning())
                    stopSelf();
            } else
            if(intent != null && intent.getBooleanExtra("sync_check", false))
            {
                mode = 2;
                handleSyncIntent(intent);
                if(!syncManager.checkSync() && !syncManager.isSyncRunning())
                    stopSelf();
            } else
            if(intent != null && intent.getBooleanExtra("auto_mount_smb", false))
            {
                mode = 2;
                if(!mountOnKnownWifi())
                    stopSelf();
            } else
            if(intent != null && intent.getBooleanExtra("auto_mount_containers", false))
            {
                mode = 2;
                if(!mountAutoContainers())
                    stopSelf();
            } else
            {
                initialize();
            }
        } else
        if(intent != null && intent.getBooleanExtra("sync_check", false))
        {
            checkLicense();
            handleSyncIntent(intent);
            syncManager.checkSync();
        } else
        if(intent != null && intent.getBooleanExtra("auto_mount_smb", false))
        {
            checkLicense();
            mountOnKnownWifi();
        } else
        if(intent != null && intent.getBooleanExtra("inactive_containers_check", false))
        {
            checkLicense();
            closeInactiveContainers();
        } else
        if(intent != null && intent.getBooleanExtra("auto_mount_containers", false))
        {
            checkLicense();
            mountAutoContainers();
        }
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * A notification_id above 0 is cancelled. A non-zero sync_conflict of 4 turns sync off for the
     * location named by location_uri; any other non-zero value is stored as its conflict
     * resolution.
     */
    private void handleSyncIntent(Intent intent)
    {
        int notifId = intent.getIntExtra("notification_id", 0);
        if(notifId > 0)
        {
            NotificationManager notificationmanager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationmanager.cancel(notifId);
        }
        int syncAction = intent.getIntExtra("sync_conflict", 0);
        if(syncAction != 0)
            try
            {
                ContainerLocation containerlocation = (ContainerLocation)locationManager.getLocation((Uri)intent.getParcelableExtra("location_uri"));
                SyncInfo syncInfo = containerlocation.getContainerSettings().syncInfo;
                if(syncAction == 4)
                    syncInfo.enabled = false;
                else
                    syncInfo.conflictResolution = syncAction;
                containerlocation.saveSettings();
            }
            catch(Exception exception)
            {
                ErrorHandler.logException(exception);
            }
    }

    public static void openFile(Context ctx, Path path)
        throws UserException
    {
        // A file inside a container is served by the file server, or else opened from a plain
        // temp copy.
        boolean inContainer = !(path.getFileSystem() instanceof StdFs) && ctx instanceof OperationsService;
        // With no file server running, the file is first copied to the temp dir by a
        // CopyToTempTask. onCopied then calls openFile again on the first copy, which lies on
        // StdFs and opens directly.
        if(inContainer && ((OperationsService)ctx).fileServer == null)
        {
            ((OperationsService)ctx).runTask(new CopyToTempTask()
            {
                @Override
                protected void onCopied(Params params, List<Path> copies)
                {
                    try
                    {
                        openFile(params.context, copies.get(0));
                    }
                    catch(UserException e)
                    {
                        ErrorHandler.showError(params.context, e);
                    }
                }
            }, CopyToTempTask.getParams(null, new java.util.ArrayList<Path>(Arrays.asList(path)), ctx, ((OperationsService)ctx).settings.getTempDirPath()));
            return;
        }
        String mimetype = getMimeType(ctx, path);
        Intent intent = new Intent("android.intent.action.VIEW");
        Uri uri = Uri.fromFile(new File(path.toString()));
        // For a container file with a running server, the file: URI is replaced by the URI the
        // file server gives for that path.
        if(inContainer)
            uri = ((OperationsService)ctx).fileServer.getFileUri(path);
        if(mimetype.length() > 0)
            intent.setDataAndType(uri, mimetype);
        else
            intent.setData(uri);
        // NEW_TASK is required when ctx is a service; EXCLUDE_FROM_RECENTS keeps the viewer out of
        // the recent apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try
        {
            ctx.startActivity(intent);
        }
        catch(ActivityNotFoundException activitynotfoundexception)
        {
            // A missing viewer app surfaces as a UserException with a message the user can read.
            throw new UserException(ctx, R.string.err_no_application_found, activitynotfoundexception);
        }
    }

}
