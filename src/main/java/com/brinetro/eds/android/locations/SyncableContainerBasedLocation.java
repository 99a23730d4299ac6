/*
 * Wraps another Location and adds two-way sync between its local container copy and a remote
 * container, tracked by a LocalCacheManager. Nearly every Location call is forwarded to the
 * wrapped location. Sync-specific settings live in SyncSettings: getSyncState builds them once
 * from the wrapped settings plus a JSON string stored under this location's id, and saveSettings
 * writes that JSON back. LocationState holds the context, those settings and the cache manager,
 * and copies of this location share it. open and syncRemote both call loadCacheState first. finish
 * saves the cache state and runs resolveSyncConflict, which calls syncRemote and, on a conflict,
 * posts a notification offering three resolutions.
 */
package com.brinetro.eds.android.locations;

import com.brinetro.eds.locations.ContainerSettings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.app.Notification;

import helpers.NotificationChannels;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.SyncConflictActivity;
import com.brinetro.eds.android.errors.UserException;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.fs.util.localcache.LocalCacheManager;
import com.brinetro.eds.Settings;

import com.brinetro.eds.android.helpers.ErrorHandler;

import com.brinetro.eds.android.service.OperationsService;

import mount.Container;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncableContainerBasedLocation implements Location
{
    /**
     * Every LocationSettings call is forwarded to the wrapped settings except visibility, which is
     * kept here. The extra public fields, apart from enabled, are persisted only through the JSON
     * written by saveSettings.
     */
    public static class SyncSettings implements Location.LocationSettings
    {
        public SyncSettings(Location.LocationSettings delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public void setProviderId(String providerId)
        {
            delegate.setProviderId(providerId);
        }

        @Override
        public void setCustomSettings(String settingsStr)
        {
            delegate.setCustomSettings(settingsStr);
        }

        @Override
        public String getPassword()
        {
            return delegate.getPassword();
        }

        @Override
        public String getMountPath()
        {
            return delegate.getMountPath();
        }

        @Override
        public void setPasswordProvider(Location.PasswordProvider passwordProvider)
        {
            delegate.setPasswordProvider(passwordProvider);
        }

        @Override
        public byte getEnableMount()
        {
            return delegate.getEnableMount();
        }

        @Override
        public String getProviderId()
        {
            return delegate.getProviderId();
        }

        @Override
        public void setAutoMount(boolean val)
        {
            delegate.setAutoMount(val);
        }

        @Override
        public void setVisibleToUser(boolean val)
        {
            // Not forwarded to the wrapped settings, so the value survives only through the
            // "visible_to_user" key that saveSettings writes.
            visibleToUser = val;
        }

        @Override
        public String getCustomSettings()
        {
            return delegate.getCustomSettings();
        }

        @Override
        public boolean isAutoMount()
        {
            return delegate.isAutoMount();
        }

        @Override
        public void setTimeout(int val)
        {
            delegate.setTimeout(val);
        }

        @Override
        public void setSize(long size)
        {
            delegate.setSize(size);
        }

        @Override
        public boolean isRememberPassword()
        {
            return delegate.isRememberPassword();
        }

        @Override
        public void setContainerPath(String path)
        {
            delegate.setContainerPath(path);
        }

        @Override
        public void setRememberPassword(boolean val)
        {
            delegate.setRememberPassword(val);
        }

        @Override
        public boolean isVisibleToUser()
        {
            return visibleToUser;
        }

        @Override
        public void setPath(String path)
        {
            delegate.setPath(path);
        }

        @Override
        public void setFlags(int flags)
        {
            delegate.setFlags(flags);
        }

        @Override
        public void setReadOnly(boolean val)
        {
            delegate.setReadOnly(val);
        }

        @Override
        public void setExcludes(Collection<String> excls)
        {
            delegate.setExcludes(excls);
        }

        @Override
        public void setKey(byte[] key)
        {
            delegate.setKey(key);
        }

        @Override
        public void setName(String title)
        {
            delegate.setName(title);
        }

        @Override
        public boolean isReadOnly()
        {
            return delegate.isReadOnly();
        }

        @Override
        public void setUseExternalFileManager(boolean val)
        {
            delegate.setUseExternalFileManager(val);
        }

        @Override
        public boolean isUseExternalFileManager()
        {
            return delegate.isUseExternalFileManager();
        }

        @Override
        public String getArguments()
        {
            return delegate.getArguments();
        }

        @Override
        public int getFlags()
        {
            return delegate.getFlags();
        }

        @Override
        public void setUseBindMount(boolean val)
        {
            delegate.setUseBindMount(val);
        }

        @Override
        public boolean isUseBindMount()
        {
            return delegate.isUseBindMount();
        }

        @Override
        public void setMountPath(String val)
        {
            delegate.setMountPath(val);
        }

        @Override
        public void setExternalSettings(String externalSettingsString)
        {
            delegate.setExternalSettings(externalSettingsString);
        }

        @Override
        public void setMode(int mode)
        {
            delegate.setMode(mode);
        }

        @Override
        public String getName()
        {
            return delegate.getName();
        }

        @Override
        public void setEnableMount(byte mode)
        {
            delegate.setEnableMount(mode);
        }

        @Override
        public String getTitle()
        {
            return delegate.getTitle();
        }

        @Override
        public void setArguments(String val)
        {
            delegate.setArguments(val);
        }

        @Override
        public boolean isLegacyMode()
        {
            return delegate.isLegacyMode();
        }

        @Override
        public void setLegacyMode(boolean val)
        {
            delegate.setLegacyMode(val);
        }

        @Override
        public void setTitle(String title)
        {
            delegate.setTitle(title);
        }

        public final Location.LocationSettings delegate;
        // 0 - no conflict, 1 - unresolved conflict, 2/3/4 - choice made in the conflict notification
        public int syncConflictType;
        /**
         * When true, syncRemote downloads the whole container after a remote change, or when the
         * local copy is incomplete, even if the cloud supports partial sync.
         */
        public boolean keepCompleteLocalCache;
        /**
         * URI string that getRemoteContainer resolves through LocationsManager; while null,
         * getRemoteContainer returns null.
         */
        public String remoteContainerLocation;
        /**
         * Defaults to true, and getSyncState also falls back to true when the stored JSON lacks
         * the key.
         */
        public boolean visibleToUser = true;
        /**
         * Sync is on for the local container (read by LocationsService).
         */
        public boolean enabled;
    }

    /**
     * Thrown by open when an incomplete local copy cannot be used. open rethrows it through
     * sneakyThrow, so callers get it without a throws clause.
     */
    public static class SyncException extends Exception
    {
        public SyncException(String message)
        {
            super(message);
        }
    }

    /**
     * Passed by reference to every copy made through the copy constructor. A cache manager or sync
     * settings loaded through one copy is therefore seen by all of them.
     */
    public static class LocationState
    {
        public LocationState(Context context)
        {
            this.context = context;
        }
        public final Context context;
        public SyncSettings syncSettings;
        public LocalCacheManager cacheManager;
    }
    public SyncableContainerBasedLocation(Location delegate, Container remoteContainer, Context context, Settings settings)
    {
        this.settings = settings;
        state = new LocationState(context);
        // May be null. In that case loadCacheState builds the manager on first use.
        state.cacheManager = delegate.getOptions().cacheManager;
        this.delegate = delegate;
        // getSyncState runs here, reading the stored JSON first. The remote URI is then
        // overwritten in memory only, and it persists at the next saveSettings.
        if(remoteContainer!=null)
            getSyncState().remoteContainerLocation = remoteContainer.getUri().toString();
    }

    /**
     * Shares the state, settings and wrapped location by reference, so no new cache manager or
     * sync settings are created.
     */
    public SyncableContainerBasedLocation(SyncableContainerBasedLocation copyFrom)
    {
        settings = copyFrom.settings;
        state = copyFrom.state;
        delegate = copyFrom.delegate;
    }

    @Override
    public SyncableContainerBasedLocation copy()
    {
        try
        {
            return new SyncableContainerBasedLocation(this);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getTitle()
    {
        return delegate.getTitle();
    }

    @Override
    public void setName(String displayName)
    {
        delegate.setName(displayName);
    }

    @Override
    public String getDescription()
    {
        return delegate.getDescription();
    }

    @Override
    public long getSize()
    {
        return delegate.getSize();
    }

    @Override
    public void open()
    {
        try
        {
            // An already mounted container returns at once, without loading the cache state or
            // running the checks below.
            if(delegate.isMounted())
                return;
            loadCacheState();
            LocalCacheManager cm = state.cacheManager;
            // Stores the cache manager in the wrapped location's options before the wrapped
            // location is opened.
            getOptions().cacheManager = cm;
            Container remoteContainer = cm.remoteContainer;
            // Because && binds tighter than ||, this throws in two cases: an upload is running and
            // the cloud lacks partial upload, or a download is running and the cloud lacks partial
            // sync.
            if(!remoteContainer.supportsPartialUpload() && cm.isUploading() || !remoteContainer.supportsPartialSync() && cm.isDownloading())
                throw new UserException(state.context, R.string.err_container_is_syncing);

            boolean
                    wantWrite = !isReadOnly(),
                    syncAllowed = isSyncAllowed();

            // An incomplete copy can be opened only when sync is currently allowed and the cloud
            // supports partial sync. If writing is wanted but partial upload is unsupported, the
            // copy is opened read-only instead of failing.
            if(!cm.isLocalCopyComplete())
            {
                if(!syncAllowed)
                    throw new SyncException("Local container copy is incomplete and container synchronization is disabled");
                if(!remoteContainer.supportsPartialSync())
                    throw new SyncException("Local container copy is incomplete and partial synchronization is not supported by the cloud");
                if(wantWrite && !remoteContainer.supportsPartialUpload())
                {
                    ErrorHandler.log("Local container copy is incomplete and partial upload is not supported. Opening in read only mode.");
                    // Sets read-only on the wrapped settings object, so it is already in place
                    // when the wrapped location is opened below.
                    getSyncState().delegate.setReadOnly(true);
                }
            }
            delegate.open();
        }
        catch (Throwable e)
        {
            // Rethrows any throwable unchanged, including the checked UserException and
            // SyncException, even though open declares no exceptions.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void finish(boolean normalFinish)
    {
        // The wrapped location finishes first. Saving the cache state and the sync attempt run
        // only if a cache manager was ever loaded, and their failures are logged rather than
        // thrown.
        delegate.finish(normalFinish);
        if(state.cacheManager!=null)
        {
            try
            {
                state.cacheManager.saveState();
                resolveSyncConflict();
            }
            catch (Exception e)
            {
                ErrorHandler.logException(e);
            }
        }

    }

    /**
     * The setting's value selects the mode. 0 disables sync. Any other mode also needs an active,
     * connected network. Mode 1 accepts any network. Mode 2 additionally needs Wi-Fi connection
     * info with a non-null BSSID. Any other value returns false. For example, mode 2 with a
     * connected network but a null BSSID returns false.
     */
    public final boolean isSyncAllowed()
    {
        int mode = settings.getSyncNetworkType();
        if(mode==0)
            return false;

        ConnectivityManager
            connManager = (ConnectivityManager)state.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean checkedConnection = false;
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            checkedConnection = true;
        else
            return false;
        switch (mode)
        {
            case 1:
                break;

            case 2:
                WifiManager wifiManager = (WifiManager) state.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null && wifiInfo.getBSSID() != null)
                    checkedConnection = true;
                else
                    return false;
                break;

            default:
                return false;
        }
        return checkedConnection;
    }
    /**
     * Returns quietly while the container is open or already syncing. Throws while a conflict is
     * unresolved (type 1). Otherwise it acts only when no transfer is running and isSyncAllowed
     * passes, and it picks a download, an upload, or nothing from the remote and local
     * modification flags plus the stored conflict choice.
     */
    public void syncRemote() throws LocalCacheManager.SyncConflictException
    {
        if(delegate.isOpen() || delegate.isSyncing())
            return;
        if(getSyncState().syncConflictType==1)
            throw new LocalCacheManager.SyncConflictException("Unresolved sync conflict");
        loadCacheState();
        LocalCacheManager cm = state.cacheManager;
        Container remoteContainer = cm.remoteContainer;
        if(!cm.isUploading() && !cm.isDownloading() && isSyncAllowed())
        {
            if(remoteContainer.getRootPath().exists())
            {
                boolean localModified = cm.isLocalModified();
                if(cm.isRemoteModified())
                {
                    // Both sides changed with no choice recorded: the caller, such as
                    // resolveSyncConflict, turns this into an unresolved conflict.
                    if(localModified && getSyncState().syncConflictType == 0)
                        throw new LocalCacheManager.SyncConflictException("Both files (remote and local) are modified");
                    // The remote version wins when the local copy is unmodified or the user chose
                    // type 3. When both sides changed and another type is stored (2 or 4), this
                    // block is skipped and the local copy is uploaded below.
                    if(!localModified || getSyncState().syncConflictType == 3)
                    {
                        cm.resetLocalCopy();
                        // Without partial sync the whole file must be fetched. With partial sync,
                        // the full download happens only if keepCompleteLocalCache is set;
                        // otherwise the copy is just reset.
                        if(!remoteContainer.supportsPartialSync() || getSyncState().keepCompleteLocalCache)
                        {
                            cm.startDownload();
                            FileOpsService.startSyncMonitor(state.context, this, false);
                        }
                        getSyncState().syncConflictType = 0;
                        saveSettings();
                        return;
                    }
                }

                if(localModified)
                {
                    if(remoteContainer.supportsPartialUpload())
                    {
                        // Holds the blocks lock while queueing, so the block map cannot change
                        // mid-scan. Each modified block adds one blockSize to the upload size. For
                        // example, 3 modified blocks of 65536 bytes give startUpload(196608).
                        synchronized (cm.blocks)
                        {
                            long sizeDiff = 0;
                            for (int i = 0; i < cm.blocks.size(); i++)
                            {
                                if (cm.blocks.valueAt(i).modified)
                                {
                                    cm.uploadQueue.add(cm.blocks.keyAt(i));
                                    sizeDiff += cm.blockSize;
                                }
                            }
                            cm.startUpload(sizeDiff);
                        }
                    }
                    else if(!cm.isLocalCopyComplete())
                    {
                        // A full upload replaces the remote file, so the blocks the local copy
                        // lacks are fetched first; the next sync uploads the whole copy.
                        cm.startDownload();
                        FileOpsService.startSyncMonitor(state.context, this, false);
                        return;
                    }
                    else
                    {
                        // A full upload sends the entire copy, so any queued partial blocks are
                        // dropped first.
                        cm.uploadQueue.clear();
                        cm.startFullUpload();
                    }
                    // The monitor is started with true after uploads and with false after
                    // downloads throughout this method.
                    FileOpsService.startSyncMonitor(state.context, this, true);
                }
                else if(!cm.isLocalCopyComplete() && getSyncState().keepCompleteLocalCache)
                {
                    // Local copy unmodified but incomplete: the missing blocks are fetched only
                    // when a complete local cache is requested.
                    cm.startDownload();
                    FileOpsService.startSyncMonitor(state.context, this, false);
                }
                // Reached after any upload or download decision in the existing-remote branch. The
                // stored choice is cleared and persisted, so the next conflict must be resolved
                // again.
                getSyncState().syncConflictType = 0;
                saveSettings();
            }
            else if(cm.isLocalCopyComplete())
            {
                // The remote file does not exist yet, so it is created by a full upload. This
                // happens only from a complete local copy; an incomplete one does nothing.
                cm.startFullUpload();
                FileOpsService.startSyncMonitor(state.context, this, true);
            }
        }
    }

    /**
     * A conflict raised by syncRemote sets type 1 in memory only, where the next saveSettings
     * persists it. When the type is already 1, sync is not attempted and the notification is
     * posted again.
     */
    public void resolveSyncConflict()
    {
        if(getSyncState().syncConflictType!=1)
        {
            try
            {
                syncRemote();
                return;
            }
            catch (LocalCacheManager.SyncConflictException ignored)
            {
                getSyncState().syncConflictType = 1;
            }
        }

        showConflictNotification();

    }

    public void showConflictNotification()
    {
        Context context=state.context;
        String subject=context.getString(R.string.sync_conflict_message, getContainerLocation().toString());
        Intent contIntent=new Intent(context, SyncConflictActivity.class);
        contIntent.setData(getUri());

        // Java's % keeps the sign of the hash, so ids fall between base - 999 and base + 999. For
        // example, a hash of -1234 gives base - 234. The same id is reused for one location, so a
        // new notification replaces the old one.
        int conflictId = NOTIFICATION_ID_BASE + getId().hashCode() % 1000;
        String channelId;
        // Locking on the class keeps concurrent callers from creating the channel twice. The
        // channel object is registered only on Android O and later, but the id is recorded on all
        // versions.
        synchronized (NotificationChannels.class)
        {
            if(NotificationChannels.syncOperationsChannelId == null)
            {
                NotificationChannels.syncOperationsChannelId = "com.brinetro.eds.SYNC_OPERATIONS_CHANNEL";
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationChannel channel = new NotificationChannel(
                            NotificationChannels.syncOperationsChannelId,
                            context.getString(R.string.sync_operations_notifications_channel_name),
                            NotificationManager.IMPORTANCE_HIGH);
                    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
                }
            }
            channelId = NotificationChannels.syncOperationsChannelId;
        }
        // The three actions carry conflict types 3 (keep remote), 2 (keep local) and 4 (stop sync)
        // to SyncConflictActivity. Tapping the notification body opens the same activity with no
        // type extra.
        Notification.Builder
                notificationBuilder = new Notification.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notification_new)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(subject)
                    .setContentInfo(subject)
                    .setTicker(subject)
                    .addAction(
                        R.drawable.ic_action_download,
                        context.getString(R.string.discard_local_changes),
                        createConflictIntent(3, conflictId))
                    .addAction(
                        R.drawable.ic_action_upload,
                        context.getString(R.string.discard_remote_changes),
                        createConflictIntent(2, conflictId))
                    .addAction(
                        R.drawable.ic_action_cancel,
                        context.getString(R.string.disable_container_synchronization),
                        createConflictIntent(4, conflictId))
                    .setContentIntent(PendingIntent.getActivity(context, 0, contIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(conflictId, notificationBuilder.build());
    }

    public PendingIntent createConflictIntent(int type, int baseRequestId)
    {
        Intent intent = new Intent(state.context, SyncConflictActivity.class);
        intent.setData(getUri());
        intent.putExtra("com.brinetro.eds.android.CONFLICT_TYPE", type);
        // Each action needs its own request code. With FLAG_UPDATE_CURRENT, equal request codes
        // and matching intents would share one PendingIntent and overwrite its type extra. For
        // example, conflictId 7123 and type 3 give request code 17126.
        return PendingIntent.getActivity(state.context, baseRequestId + 10000 + type, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Built once per LocationState. It wraps the wrapped location's settings, installs a
     * SettingsPasswordProvider on them, and overlays the JSON stored under getId(), with each
     * missing key taking its default. On malformed JSON a RuntimeException without a cause is
     * thrown and nothing is cached, so the next call parses again.
     */
    @Override
    public SyncSettings getSyncState()
    {
        if(state.syncSettings==null)
        {
            Location.LocationSettings delegateSettings = delegate.getSyncState();
            SyncSettings syncSettings = new SyncSettings(delegateSettings);
            syncSettings.enabled = delegate.isSynced();
            delegateSettings.setPasswordProvider(new SettingsPasswordProvider(this));
            String extSettings=settings.getExternalSettings(getId());
            if(extSettings!=null && !extSettings.isEmpty())
            {
                try
                {
                    JSONObject eo=new JSONObject(extSettings);
                    syncSettings.keepCompleteLocalCache = eo.optBoolean("keep_complete_local_cache", false);
                    syncSettings.syncConflictType = eo.optInt("sync_conflict_type", 0);
                    syncSettings.remoteContainerLocation = eo.optString("remote_container_location", null);
                    syncSettings.visibleToUser = eo.optBoolean("visible_to_user", true);

                }
                catch (JSONException e)
                {
                    throw new RuntimeException("Failed parsing external settings string");
                }
            }
            state.syncSettings = syncSettings;
        }
        return state.syncSettings;
    }

    @Override
    public String getId()
    {
        // The prefix keeps this location's stored JSON under a key distinct from the wrapped
        // location's id.
        return "sync-"+delegate.getId();
    }

    @Override
    public boolean isOpen()
    {
        return delegate.isOpen();
    }

    @Override
    public void setSecret(SecureBuffer secret)
    {
        delegate.setSecret(secret);
    }

    @Override
    public boolean isDirty()
    {
        return delegate.isDirty();
    }

    @Override
    public void flush()
    {
        delegate.flush();
    }

    @Override
    public void refresh() throws IOException
    {
        delegate.refresh();
    }

    @Override
    public void close()
    {
        delegate.close();
    }

    @Override
    public void restoreFromUri(Uri uri)
    {
        // Reverses getUri: the wrapped location is restored from the URI carried in the base_uri
        // query parameter.
        delegate.restoreFromUri(Uri.parse(uri.getQueryParameter("base_uri")));
    }

    @Override
    public Uri getUri()
    {
        // The wrapped URI is carried whole, query-encoded, in base_uri under the
        // sync-eds-container scheme with root path, so restoreFromUri can recover it.
        Uri contUri=delegate.getUri();
        Uri.Builder uriBuilder=new Uri.Builder();
        uriBuilder.scheme("sync-eds-container");
        uriBuilder.path("/");
        uriBuilder.appendQueryParameter("base_uri", contUri.toString());
        return uriBuilder.build();
    }

    @Override
    public boolean isReadable()
    {
        return delegate.isReadable();
    }

    @Override
    public boolean isReadOnly()
    {
        return delegate.isReadOnly();
    }

    @Override
    public boolean isWritable()
    {
        return delegate.isWritable();
    }

    @Override
    public boolean isEncrypted()
    {
        return delegate.isEncrypted();
    }

    @Override
    public boolean isDeletable()
    {
        return delegate.isDeletable();
    }

    @Override
    public boolean isDirectory()
    {
        return delegate.isDirectory();
    }

    @Override
    public boolean isSynced()
    {
        return delegate.isSynced();
    }

    @Override
    public boolean isSyncing()
    {
        return delegate.isSyncing();
    }

    @Override
    public String getLocationPath()
    {
        return delegate.getLocationPath();
    }

    @Override
    public ContainerSettings getOptions()
    {
        return delegate.getOptions();
    }

    @Override
    public boolean isCompressed()
    {
        return delegate.isCompressed();
    }

    @Override
    public boolean isExternalStorage()
    {
        return delegate.isExternalStorage();
    }


    @Override
    public void deleteFiles(Iterable<Path> paths)
    {
        delegate.deleteFiles(paths);
    }

    @Override
    public void setAllocated(long allocated, int mode)
    {
        delegate.setAllocated(allocated, mode);
    }

    @Override
    public Location getContainerLocation()
    {
        return delegate.getContainerLocation();
    }

    @Override
    public void saveSettings()
    {
        // The wrapped location saves first. Then the sync fields go to settings as JSON under
        // getId(). With org.json, putting a null remote location drops the key, so reloading
        // yields null again.
        delegate.saveSettings();
        JSONObject eo=new JSONObject();
        try
        {
            SyncSettings ss = getSyncState();
            eo.put("remote_container_location", getSyncState().remoteContainerLocation);
            eo.put("keep_complete_local_cache", ss.keepCompleteLocalCache);
            eo.put("sync_conflict_type", ss.syncConflictType);
            eo.put("visible_to_user", ss.visibleToUser);
        }
        catch (JSONException e)
        {
            throw new RuntimeException("Failed saving external settings", e);
        }
        settings.setExternalSettings(getId(), eo.toString());
    }

    @Override
    public void setHidden(boolean hidden) throws IOException
    {
        delegate.setHidden(hidden);
    }

    @Override
    public boolean isMounted()
    {
        return delegate.isMounted();
    }

    @Override
    public void setMode(int mode)
    {
        delegate.setMode(mode);
    }

    @Override
    public Intent getIntent()
    {
        return delegate.getIntent();
    }

    @Override
    public void setStartPath(Path startPath)
    {
        delegate.setStartPath(startPath);
    }

    @Override
    public Uri getUriForPath(Path path)
    {
        return delegate.getUriForPath(path);
    }

    @Override
    public boolean isPinned()
    {
        return delegate.isPinned();
    }

    @Override
    public boolean isReadOnlyMode() {
        return delegate.isReadOnlyMode();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        delegate.setReadOnly(readOnly);
    }

    @Override
    public Path getRootPath()
    {
        return delegate.getRootPath();
    }

    @Override
    public void closeFileSystem(boolean force)
    {
        delegate.closeFileSystem(force);
    }

    @Override
    public Path getCurrentPath()
    {
        return delegate.getCurrentPath();
    }

    @Override
    public void setCurrentPath(Path path)
    {
        delegate.setCurrentPath(path);
    }

    @Override
    public FileSystem getFS() throws IOException
    {
        return delegate.getFS();
    }

    /**
     * Builds a manager only when none is loaded. The fresh manager must start with no blocks. Its
     * state is then loaded from the gzipped state file if one exists, otherwise from an existing
     * local copy, otherwise from a snapshot of the remote file with no local snapshot. The manager
     * is stored only on success, so a failed load is retried on the next call.
     */
    public void loadCacheState()
    {
        try
        {
            if(state.cacheManager==null)
            {
                Container remoteContainer = getRemoteContainer();
                LocalCacheManager lcm=new LocalCacheManager(getContainerLocation(), remoteContainer);
                try
                {
                    if(lcm.blocks.size() > 0)
                        throw new IllegalStateException();
                    synchronized (lcm.blocks)
                    {
                        if(lcm.getStateFilePath().exists())
                        {
                            InputStream stream = lcm.getStateFilePath().getFile().getInputStream();
                            try
                            {
                                // The state file is gzip-compressed text that is decompressed
                                // fully into a string before loadState parses it.
                                lcm.loadState(Util.readToString(new GZIPInputStream(stream)));
                            }
                            finally
                            {
                                stream.close();
                            }
                        }
                        else if(lcm.localContainer.getRootPath().exists())
                            lcm.initFromLocalCopy();
                        else
                        {
                            lcm.localSnapshot = null;
                            lcm.remoteSnapshot = lcm.getRemoteFileInfo().snapshot();
                        }
                    }
                }
                catch (JSONException e)
                {
                    // Wraps a JSON parse failure in an IOException that keeps the original as its
                    // cause.
                    IOException ioe=new IOException("Failed loading cache state");
                    ioe.initCause(e);
                    throw ioe;
                }
                state.cacheManager = lcm;
            }
        }
        catch (Throwable e)
        {
            // Any throwable, including the IOException above, leaves unchecked through
            // sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    public Container getRemoteContainer()
    {
        String locStr=getSyncState().remoteContainerLocation;
        if(locStr==null)
            return null;
        // Resolves the stored URI through the shared LocationsManager and casts the result to
        // Container.
        return (Container) LocationsManager.getInstance(state.context).getLocation(Uri.parse(locStr));
    }

    @Override
    public boolean isExternal() {
        return delegate.isExternal();
    }

    // Rethrows checked exceptions from methods whose interface declares none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased at runtime, so the original throwable propagates unchanged. Callers
        // write "throw sneakyThrow(e)" so the compiler treats the call site as ending there.
        throw (T) thrown;
    }

    /**
     * Conflict notification ids are centred 10000 above OperationsService.NOTIFICATION_ID.
     */
    public static final int NOTIFICATION_ID_BASE = OperationsService.NOTIFICATION_ID + 10000;

    /**
     * Shared with every copy of this location; see LocationState.
     */
    public final LocationState state;
    public final Settings settings;
    public Location delegate;
}
