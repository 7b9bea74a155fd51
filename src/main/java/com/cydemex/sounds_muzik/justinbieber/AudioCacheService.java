package com.cydemex.sounds_muzik.justinbieber;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cydemex.sounds_muzik.justinbieber.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Service that manages a file cache for downloaded audio. It is controlled through intents
 * and through binding, and reports its changes through local broadcasts.</p>
 *
 * <p>The cache content is kept in an {@link AudioCacheMap}, which is saved and loaded through
 * the {@link AudioCacheSaver} and {@link AudioCacheLoader} services.</p>
 *
 * @see android.app.Service
 */
public class AudioCacheService extends Service implements CacheManager {

    // Broadcast receiver for file download broadcasts
    private FileDownloaderReceiver downloaderReceiver;
    // Broadcast receiver for saving broadcasts
    private AudioCacheSaverReceiver saverReceiver;
    // Broadcast receiver for loading broadcasts
    private AudioCacheLoaderReceiver loaderReceiver;
    // Broadcast receiver for updating broadcasts
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Application-layer broadcast manager
    LocalBroadcastManager localBroadcastManager;

    // Current listener to notify of key events
    private ItemListener listener;

    // Default RAM storage size
    static int getDefaultCacheSize() { return 1024; }

    // Timestamp when this Object was last modified
    private long lastModifiedTime;

    // Timestamp when this Object was last saved to disk
    private long lastSavedTime;
    // Timestamp when the save in progress started
    private long saveStartTime;

    // Current cache filename
    String currentCacheName = "";
    // Current loader filename
    private String loadingFilename;
    // Name for a pending load
    private String pendingLoadName = "";
    // Current save filename
    private String savingFilename;

    // Cache maps registered by filename
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null or empty name is ignored. A null map removes the entry. ConcurrentHashMap accepts
     * neither null keys nor null values.
     */
    public static void registerMap(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map != null)
                cacheMaps.put(name, map);
            else
                cacheMaps.remove(name);
        }
    }
    /**
     * Returns null for a null or empty name, an unknown name, or when no map was ever registered.
     */
    public static AudioCacheMap getMap(String name) {
        if (name != null && name.length() > 0)
            return cacheMaps != null ? cacheMaps.get(name) : null;
        return null;
    }

    // Callback for deleting files from the map
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            // The path argument is sent in the error text when the map reports a failed delete.
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                        path));
        }
    };

    // Current cache map
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapCallback);

    // Internal listener for updating broadcast data
    private ItemListener itemListener = new ItemListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.ItemStatus status) {
            // Every status change marks the cache as modified. This is what saveIfModified and
            // ONLY_IF_CHANGED test.
            lastModifiedTime = System.currentTimeMillis();
            // broadcast a status change
            broadcastStatus(key, status);
            // also allow the internal listener to receive this
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    // Keys of the downloads in progress
    private Set<String> pendingUrls;

    // Builder for the download notification
    private NotificationCompat.Builder notificationBuilder;

    // Total number of active file downloads
    private int activeDownloads;

    // On create, make sure the object references exist
    @Override
    public void onCreate() {

        // do super create
        super.onCreate();

        // Get pointers to objects
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // This is the manager used for progress updates in FileDownloaderReceiver. It must be set
        // before any download broadcast arrives.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Make sure application notification channel exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound. The id "audio_cache" must match
            // the channel passed to the builder in getNotificationBuilder.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            // The download notification is not shown on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Get the current cache map if there is one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapCallback);
        // Always make sure we have the right listener
        cacheMap.itemListener = itemListener;

        // Only create the first downloader receiver if we need to
        if (downloaderReceiver == null) {

            // Create an intent filter for downloading events
            IntentFilter newFilter = new IntentFilter("com.exampledev.sounds_muzik.justinbieber.FileDownloader.broadcast.DOWNLOADED");
            newFilter.addAction("com.exampledev.sounds_muzik.justinbieber.FileDownloader.broadcast.DOWNLOADING");
            newFilter.addAction("com.exampledev.sounds_muzik.justinbieber.FileDownloader.broadcast.PROGRESS");
            newFilter.addAction("com.exampledev.sounds_muzik.justinbieber.FileDownloader.broadcast.CANCELLED");
            newFilter.addAction("com.exampledev.sounds_muzik.justinbieber.FileDownloader.broadcast.ERROR");
            // Broadcasts sent here carry CATEGORY_DEFAULT. A filter only matches an intent whose
            // categories it all lists, so every filter adds it.
            newFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the download receiver
            downloaderReceiver = new FileDownloaderReceiver();
            // Register this receiver with the filter
            localBroadcastManager.registerReceiver(downloaderReceiver, newFilter);

        }

        // Only create the first saver receiver if we need to
        if (saverReceiver == null) {

            // Create a filter for saving events
            IntentFilter newFilter = new IntentFilter("com.exampledev.sounds_muzik.justinbieber.AudioCacheSaver.broadcast.SAVED");
            newFilter.addAction("com.exampledev.sounds_muzik.justinbieber.AudioCacheSaver.broadcast.CANCELLED");
            newFilter.addAction("com.exampledev.sounds_muzik.justinbieber.AudioCacheSaver.broadcast.ERROR");
            newFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the saver receiver
            saverReceiver = new AudioCacheSaverReceiver();
            // Register this receiver with the filter
            localBroadcastManager.registerReceiver(saverReceiver, newFilter);
            // savingFilename starts empty, so the first save of any non-empty name passes the
            // check in startSaver.
            savingFilename = "";

        }

        // Only create the first loader receiver if we need to
        if (loaderReceiver == null) {

            // Create a filter for loading events
            IntentFilter newFilter = new IntentFilter("com.exampledev.sounds_muzik.justinbieber.AudioCacheLoader.broadcast.LOADED");
            newFilter.addAction("com.exampledev.sounds_muzik.justinbieber.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            newFilter.addAction("com.exampledev.sounds_muzik.justinbieber.AudioCacheLoader.broadcast.CANCELLED");
            newFilter.addAction("com.exampledev.sounds_muzik.justinbieber.AudioCacheLoader.broadcast.ERROR");
            newFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the loader receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Register this receiver with the filter
            localBroadcastManager.registerReceiver(loaderReceiver, newFilter);
            // loadingFilename starts empty for the same reason, so the first load of any
            // non-empty name passes the check in startLoader.
            loadingFilename = "";

        }

        // Only create the first updater receiver if we need to
        if (updaterReceiver == null) {

            // Create a filter for updating events
            IntentFilter newFilter = new IntentFilter("com.exampledev.sounds_muzik.justinbieber.AudioCacheUpdater.broadcast.SAVED");
            newFilter.addAction("com.exampledev.sounds_muzik.justinbieber.AudioCacheUpdater.broadcast.CANCELLED");
            newFilter.addAction("com.exampledev.sounds_muzik.justinbieber.AudioCacheUpdater.broadcast.ERROR");
            newFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the updater receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            // Register this receiver with the filter
            localBroadcastManager.registerReceiver(updaterReceiver, newFilter);

        }

    } // end onCreate()

    // On destroy, make sure any need resources are returned
    @Override
    public void onDestroy() {

        // Unregister the downloader receiver
        if (downloaderReceiver != null) {
            // The receivers are removed before the final save, so this instance never sees that
            // save's result broadcasts.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the saver receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        // Unregister the loader receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        // Unregister the updater receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Disconnect the map but do a final modification save if needed before we do
        saveIfModified();
        if (cacheMap != null) {
            // The map can stay registered in the static table after this service is gone, so its
            // callbacks into this instance are removed.
            cacheMap.itemListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        // Then call super destroy
        super.onDestroy();

    } // end onDestroy()

    // On low memory, just call super
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    } // end onLowMemory()

    // Declare our binder
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    } // end onBind() override

    // Allow rebinding here too
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    } // end onUnbind()

    // Nothing special to do when the task is removed
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // On start, set up and start either a map save or load
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Get the requested action from the intent
        String action = intent.getAction();
        // Generally, we do not expect any params to be set...
        if (action.equals("com.exampledev.sounds_muzik.justinbieber.AudioCache.action.START")) {
            // Do nothing...
        }

        // A save cache file request
        else if (action.equals("com.exampledev.sounds_muzik.justinbieber.AudioCache.action.SAVE_CACHE")) {

            // Get just the filename
            String filename = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILENAME");

            // Invalid filenames are converted to current
            if ((filename == null || filename.length() == 0) &&
                    currentCacheName != null && currentCacheName.length() > 0)
                filename = currentCacheName;

            // Check if there was an only-if-modified tag and if we have had modifications
            boolean onlyIfChanged = intent.getBooleanExtra("com.exampledev.sounds_muzik.justinbieber.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, the save always starts. With it, the save starts only after
            // a status change since the last successful save.
            if (!onlyIfChanged || isModifiedSinceSave())
                saveCache(filename);

        }

        // Cache file load request
        else if (action.equals("com.exampledev.sounds_muzik.justinbieber.AudioCache.action.LOAD_CACHE")) {

            // Get just the filename
            String filename = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILENAME");

            // Invalid filenames are converted to current
            if ((filename == null || filename.length() == 0) &&
                    currentCacheName != null && currentCacheName.length() > 0)
                filename = currentCacheName;

            // An empty name is replaced by the current name only when that one is non-empty. An
            // empty name that remains is then ignored by startLoader, just as startSaver ignores
            // it.
            startLoader(filename);

        }

        // Set item request
        else if (action.equals("com.exampledev.sounds_muzik.justinbieber.AudioCache.action.SET_ITEM")) {
            // Nothing to do here
        }

        // Download file request
        else if (action.equals("com.exampledev.sounds_muzik.justinbieber.AudioCache.action.DOWNLOAD")) {
            // Get just the URL and start the download
            String url = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.exampledev.sounds_muzik.justinbieber.extra.OVERWRITE", false);
            boolean playAfterDownload = intent.getBooleanExtra("com.exampledev.sounds_muzik.justinbieber.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.exampledev.sounds_muzik.justinbieber.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, playAfterDownload, playIntent);
        }

        // Delete file request
        else if (action.equals("com.exampledev.sounds_muzik.justinbieber.AudioCache.action.DELETE")) {
            // Get just the URL and delete its file
            String url = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FROM_URI");
            deleteItem(url);
        }

        // We have to return something
        return Service.START_NOT_STICKY;

    } // end onStartCommand()

    // Send a broadcast to the UI saying that the item is already in the cache
    private void broadcastAlreadyInCache(String from, String to) {
        Intent message = new Intent();
        message.setAction("com.exampledev.sounds_muzik.justinbieber.AudioCache.broadcast.ALREADY_IN_CACHE");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.FROM_URI", from);
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(message);
    }

    // Manually save the current map to a file to disk
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    // Determine if the cache needs to be saved
    private boolean isModifiedSinceSave() {
        // The comparison is strict. A change made in the same millisecond as the recorded save,
        // for example both at 1000, counts as saved.
        return lastModifiedTime > lastSavedTime;
    }

    // Switch to the named cache map, creating and loading it if it is not registered yet
    final void switchToCache(String filename, boolean deleteOldFiles) {

        // For an unregistered name, an empty map becomes current at once and a load is started.
        // The loaded content arrives later through the LOADED broadcast.
        AudioCacheMap newMap = getMap(filename);
        if (newMap == null) {

            // Create a new map
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapCallback);
            cacheMap.itemListener = itemListener;
            // Register it with the named static list and start it loading
            registerMap(filename, cacheMap);
            // currentCacheName is still the old name here and is only changed below. Local
            // broadcasts are delivered later on the main thread, so the LOADED handler sees the
            // new name.
            startLoader(filename);

        } else {

            // Fix mismatch references
            newMap.deleteCallback = mapCallback;
            // A registered map may still point at another service instance's callbacks, so they
            // are reattached before it becomes current.
            newMap.itemListener = itemListener;
            // Merge the current map into the new one if requested
            if (deleteOldFiles && cacheMap != null && newMap != cacheMap)
                newMap.mergeFrom(cacheMap);
            // Re-assign now
            cacheMap = newMap;

        }
        // The name changes even when the map is still loading.
        currentCacheName = filename;

    } // end switchToCache()


    /*
     * Error handling
     */

    // Send a broadcast to the UI with an error message for an item
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent message = new Intent();
        message.setAction("com.exampledev.sounds_muzik.justinbieber.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // The message text goes in ERROR_MESSAGE, and the key goes in FILE.
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.ERROR_MESSAGE", errorMessage);
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILE", key);
        localBroadcastManager.sendBroadcast(message);
    }

    // Send a broadcast to the UI saying that an error occurred
    final void broadcastError() {
        Intent message = new Intent();
        message.setAction("com.exampledev.sounds_muzik.justinbieber.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error that is not tied to an item.
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILE", "");
        localBroadcastManager.sendBroadcast(message);
    }


    /*
     * Item download and status
     */

    // Determine if there is a file download pending
    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    // Initialize this notification
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is reused, so each update changes the same notification. Text set by an
        // earlier download stays until it is overwritten, as startDownload and the progress
        // updates do.
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                // Alert only once
                .setOnlyAlertOnce(true)
                // Make sure this is an "ongoing" notification
                .setOngoing(true)
                // Hide the timestamp
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Count the download and show the foreground notification
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        // The notification uses the same id as the progress updates in FileDownloaderReceiver, so
        // those updates replace this notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    // Start a single file download
    @Override
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    // Start a file download
    public final boolean startDownload(String from, boolean overwrite, boolean play, PendingIntent done) {
        boolean returnStat = false;
        // A repeated request for a key that is already downloading returns true. It does not raise
        // the count a second time.
        if (isPending(from))
            // Done, it's already going
            returnStat = true;
        else {

            // The download count is raised here, before any check. Every path that does not launch
            // a download must lower it again below.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            boolean started = false;

            if (cacheMap != null && from != null && from.length() > 0) {

                // Check for the pre-existence of the file first
                if (!overwrite && cacheMap.contains(from)) {
                    // Get the local file name of the cached item
                    String toPath = cacheMap.getPath(from);
                    File toFile = new File(toPath);
                    // An entry whose file no longer exists is treated as absent, and the code
                    // falls through to a new download.
                    if (toFile.exists()) {
                        // Set the current status to avoid this happening in the future
                        cacheMap.setStatus(from, ItemStatus.READY);
                        // Send the broadcast with everything intact
                        broadcastAlreadyInCache(from, toPath);
                        returnStat = true;
                    }
                }

                // Without a connection, returnStat stays false and the count is lowered again
                // below.
                if (!returnStat && NetworkChecker.isConnected()) {

                    // Mark the item as queued
                    cacheMap.setStatus(from, ItemStatus.QUEUED);
                    // mkdirs returns false when the directory already exists, and its result is
                    // not checked.
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();
                    String toPath = cacheMap.getTempPath(from);
                    cacheMap.setPath(from, toPath);

                    // Try to start the file download operation by launching it
                    Intent downloadService = new Intent(this, FileDownloader.class);
                    downloadService.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.FROM_URI", from);
                    // The path is read back from the map after setPath, so the downloader writes
                    // where the map says the item lives.
                    downloadService.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.TO_PATH", cacheMap.getPath(from));
                    downloadService.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.ACCEPT_HEADER", "audio/*");
                    // Add the play-afterwards here so the service can see it...
                    downloadService.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.AUTOPLAY", play);
                    // This tag is what FileDownloaderReceiver compares with currentCacheName to
                    // decide whether a result belongs to the current cache.
                    downloadService.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    downloadService.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.TIMESTAMP", System.currentTimeMillis());
                    // And the play-afterwards intent
                    if (done != null)
                        downloadService.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.AUTOPLAY_INTENT", done);
                    // The overwrite argument only controls the pre-existence check above. The
                    // downloader is always sent false.
                    downloadService.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.OVERWRITE", false);
                    ArrayList<String> badTypes = new ArrayList<String>();
                    // The downloader is told to refuse responses of type text/html.
                    badTypes.add("text/html");
                    downloadService.putStringArrayListExtra("com.exampledev.sounds_muzik.justinbieber.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                    // Launch the service
                    startService(downloadService);

                    // Add the new key to our pending list
                    addPendingUrl(from);
                    started = true;
                    returnStat = true;

                }
            }

            // No download was started, so release the foreground notification again
            if (!started) {
                // The count is clamped at zero so it never goes negative. For example, two
                // downloads make it 2, and the first release leaves it at 1 with the notification
                // kept. The second release makes it 0 and the notification is removed.
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }

        return returnStat;

    } // end download()

    // Add a pending key
    private void addPendingUrl(String key) {
        // The pending set is created on first use and reset to null once it is emptied. isPending
        // treats null as "nothing pending".
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(key);
    }

    // Get the actual path to the cache files
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    // Return whether the current cache has the desired item
    public final boolean hasItem(String key) {
        return cacheMap != null ? cacheMap.hasItem(key) : false;
    }

    // Return just the absolute path of the item's cache file
    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    // Return just the cache file name of the item's cache file
    public final String getItemFileName(String key) {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    // Return the cache item for a key, or an empty item if there is no map
    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        // With no map, callers get an empty item rather than null.
        return CacheItem.emptyItem();
    }

    // Start the file delete operation if we can delete a file
    public final boolean deleteItem(String key) {
        boolean stat = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (cacheMap.contains(key)) {
                // Get the local file name of the cached item
                String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The delete runs asynchronously. The entry is reset and DELETED is
                        // broadcast only after the file is removed.
                        new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                            @Override
                            public final void onDeleteFinished(boolean success) {
                                if (success) {
                                    cacheMap.setFlag(key, false);
                                    cacheMap.setStatus(key, ItemStatus.READY);
                                    broadcastDeleted(key, path);
                                } else
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the entry is reset directly and nothing
                        // is broadcast.
                        cacheMap.setFlag(key, false);
                        cacheMap.setStatus(key, ItemStatus.READY);
                    }
                }
                stat = true;
            }
        }
        return stat;
    }


    /*
     * Access to the cache map
     */

    // Set the priority of a common item
    public final void setItemPriority(String key, int priority) {
        if (cacheMap != null)
            cacheMap.setPriority(key, priority);
    }

    // Set priority and status of a common (existing) item
    public final void setItemPriorityStatus(String key, int priority,
                                      CacheItem.ItemStatus status) {
        if (cacheMap != null)
            cacheMap.setPriorityStatus(key, priority, status);
    }

    // Set status of a common item
    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    // Set flag for an existing cache entry
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null)
            cacheMap.setFlag(key, flag);
    }

    // Query if a key has been registered/is in the cache map
    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.contains(key) : false;
    }


    /*
     * Basic broadcast calls
     */

    // Send a broadcast to the UI saying that the item has been deleted
    final void broadcastDeleted(String key, String path) {
        Intent message = new Intent();
        message.setAction("com.exampledev.sounds_muzik.justinbieber.AudioCache.broadcast.DELETED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.FROM_URI", key);
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(message);
    }

    // Send a broadcast to the UI saying that the download is complete
    final void broadcastDownloaded(String from, String to) {
        Intent message = new Intent();
        message.setAction("com.exampledev.sounds_muzik.justinbieber.AudioCache.broadcast.DOWNLOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.FROM_URI", from);
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(message);
    }

    // Send a broadcast for a specific loading operation
    final void broadcastLoaded(String filename) {
        Intent message = new Intent();
        message.setAction("com.exampledev.sounds_muzik.justinbieber.AudioCache.broadcast.LOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(message);
    }

    // Broadcast a load/save cancelled operation
    final void broadcastCancelled(String filename) {
        Intent message = new Intent();
        message.setAction("com.exampledev.sounds_muzik.justinbieber.AudioCache.broadcast.CANCELLED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(message);
    }

    // Broadcast a status change
    final void broadcastStatus(String fileKey, ItemStatus status) {
        Intent message = new Intent();
        message.setAction("com.exampledev.sounds_muzik.justinbieber.AudioCache.broadcast.STATUS_CHANGE");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.STATUS", status.name());
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILE", fileKey);
        localBroadcastManager.sendBroadcast(message);
    }


    /*
     * Map save/load support
     */

    // Start saving the cache
    private void startSaver(String cacheName, AudioCacheMap map) {

        // Only start a save for a valid name that is not already being saved
        if (cacheName != null && cacheName.length() > 0 && map != null && !cacheName.equals(savingFilename)) {

            // Create a new saver intent with this map's name
            Intent saver = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name that is sent to the saver. This replaces any
            // map already registered under that name.
            registerMap(cacheName, map);
            saver.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILENAME", cacheName);
            // A name being saved blocks a second save of the same name until a SAVED, CANCELLED or
            // ERROR broadcast for it arrives. A different name can still start its own save.
            savingFilename = cacheName;
            saveStartTime = System.currentTimeMillis();
            // start it up as a foreground service
            ContextCompat.startForegroundService(this, saver);

        }

    } // end startSaver()

    // Broadcast receiver class to handle saveCache messages
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each branch acts only when the broadcast names the file that is currently being saved.
         * Results for other names are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the intent action here
            String action = intent.getAction();

            // Check for save actions
            if ("com.exampledev.sounds_muzik.justinbieber.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Get just the filename
                String filename = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILENAME");
                // Make sure we have one that matches what we were trying to save
                if (filename != null && filename.equals(savingFilename)) {
                    // Remember when the saved state was taken, so changes made during the save
                    // still count as unsaved
                    lastSavedTime = saveStartTime;
                    // Send a broadcast with the filename
                    broadcastSaved(filename);
                    // Clear it so we know we can now start the loader
                    savingFilename = "";
                    // Now check if we have a pending load and start it
                    if (pendingLoadName != null && pendingLoadName.length() > 0)  {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.exampledev.sounds_muzik.justinbieber.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Get just the filename
                String filename = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILENAME");
                // Make sure we have one that matches what we were trying to save
                if (filename != null && filename.equals(savingFilename)) {
                    // Send a broadcast with the filename
                    broadcastCancelled(filename);
                    // Clear it so we know we can now start the loader
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0)  {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.exampledev.sounds_muzik.justinbieber.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Get just the filename
                String filename = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILENAME");
                // Make sure we have one that matches what we were trying to save
                if (filename != null && filename.equals(savingFilename)) {
                    // Send a broadcast
                    broadcastError();
                    // Clear it so we know we can now start the loader
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0)  {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }

        }

    }

    // Broadcast a specific saving operation
    final void broadcastSaved(String filename) {
        Intent message = new Intent();
        message.setAction("com.exampledev.sounds_muzik.justinbieber.AudioCache.broadcast.SAVED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(message);
    }

    // Save the current map if it was modified since the last save
    private void saveIfModified() {
        if (isModifiedSinceSave()) {
            startSaver(currentCacheName, cacheMap);
        }
    } // end saveIfModified()

    // Start the loader service
    final void startLoader(String filename) {
        // Empty names are ignored, and so is a second load of the name already loading.
        // loadingFilename is cleared only by a matching result broadcast.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // Create a new loader intent with this map's name
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILENAME", filename);
            // This is set before the service starts, so a repeated request during the load is
            // dropped.
            loadingFilename = filename;
            startService(loader);
            // This is the pending filename, so we need to be able to clear it out
            if (filename.equals(pendingLoadName))
                pendingLoadName = "";
        }
    } // end startLoader()

    // Broadcast receiver class to handle loadCache messages
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the intent action here
            String action = intent.getAction();

            // Check for load actions
            if ("com.exampledev.sounds_muzik.justinbieber.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // Get just the filename
                String filename = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILENAME");
                // Without merge, a LOADED broadcast is used only when it is for the current cache
                // name. A load for another name only frees that name for the next load.
                if (filename != null && filename.length() > 0) {

                    // Check whether the loaded cache is to be merged and its file deleted
                    boolean merge = intent.getBooleanExtra("com.exampledev.sounds_muzik.justinbieber.extra.MERGE_AND_DELETE", false);
                    boolean doBroadcast = false;
                    // Merge mode folds another cache file into the current one. The loaded map
                    // takes the current entries and becomes current under the current name. Its
                    // own file is deleted and marked not found, and its own name is unregistered.
                    if (merge) {
                        // The current cache is not merged into itself
                        if (!filename.equals(currentCacheName)) {
                            // Only merge a registered map
                            AudioCacheMap newMap = getMap(filename);
                            if (newMap != null) {
                                // Fix mismatch references
                                newMap.deleteCallback = mapCallback;
                                newMap.itemListener = itemListener;
                                // Merge the current map into the loaded one and make it active
                                if (newMap != cacheMap && cacheMap != null)
                                    newMap.mergeFrom(cacheMap);
                                // The merged map replaces the current one, so the old map is
                                // no longer referenced here.
                                cacheMap = newMap;
                                // Register the map under the current cache name
                                registerMap(currentCacheName, cacheMap);
                                // Delete the named file from disk
                                File toDelete = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final String path = toDelete.getAbsolutePath();
                                if (toDelete.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public final void onDeleteFinished(boolean success) {
                                            // The result is not needed here
                                        }
                                    }).execute(path);
                                }
                                // This writes the preference key "notfound_" + filename. For
                                // example, cache "b" gives "notfound_b".
                                markNotFound(filename);
                                // Unregister this other map
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Mark the cache as modified
                                lastModifiedTime = System.currentTimeMillis();
                                // Do the broadcast
                                doBroadcast = true;
                            }
                        }
                    } else if (filename.equals(currentCacheName)) {
                        // Switch to the loaded cache map
                        switchToCache(filename, true);
                        // Clear any pending load since we just did it
                        if (filename.equals(pendingLoadName))
                            pendingLoadName = "";
                        // Mark the cache as modified
                        lastModifiedTime = System.currentTimeMillis();
                        // Send a broadcast with the filename
                        doBroadcast = true;
                        // Clear it so we know we can now start the loader
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A finished load of another name frees that name for the next load
                        loadingFilename = "";
                    }

                    // Nothing is broadcast for a merge whose map is not registered, or for a load
                    // of a non-current name.
                    if (doBroadcast)
                        broadcastLoaded(filename);

                }

            } else if ("com.exampledev.sounds_muzik.justinbieber.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Only the load in progress is cancelled. Results for other names are ignored.
                String filename = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILENAME");
                // Make sure we have one that matches what we were trying to load
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    // Clear it so we know we can now start the loader
                    loadingFilename = "";
                }

            } else if ("com.exampledev.sounds_muzik.justinbieber.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // Get just the filename
                String filename = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILENAME");
                // For a merge, a missing file is only recorded in preferences. No error is
                // broadcast, and loadingFilename is left as is.
                boolean merge = intent.getBooleanExtra("com.exampledev.sounds_muzik.justinbieber.extra.MERGE_AND_DELETE", false);
                // A missing merge file is only marked
                if (merge) {
                    markNotFound(filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    // Clear it so we know we can now start the loader
                    loadingFilename = "";
                }

            } else if ("com.exampledev.sounds_muzik.justinbieber.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FILENAME");
                // Make sure we have one that matches what we were trying to load
                boolean merge = intent.getBooleanExtra("com.exampledev.sounds_muzik.justinbieber.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are not broadcast.
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    // Clear it so we know we can now start the loader
                    loadingFilename = "";
                }

            }

        } // end onReceive

    } // end AudioCacheLoaderReceiver

    // Mark a cache file name as not found in the preferences
    private static void markNotFound(Context context, String filename) {
        // We just make a special mark on the key
        if (filename != null && filename.length() > 0) {
            // The preferences file is private to the app.
            SharedPreferences state = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes the change to disk asynchronously.
                    editor.apply();
                }
            }
        }
    } // end markNotFound()

    // Mark a cache file name as not found
    final void markNotFound(String filename) {
        AudioCacheService.markNotFound(this, filename);
    } // end markNotFound()


    /*
     * Updater callbacks
     */

    // Broadcast receiver class to handle updateCache messages
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the intent action here
            String action = intent.getAction();

            // Check for success or failure broadcasts called back from the updater service
            if ("com.exampledev.sounds_muzik.justinbieber.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Pull the key from the intent
                final String key = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.KEY");
                // This runs for downloads finished for another cache after the updater has written
                // them.
                if (key != null && key.length() > 0) {
                    // Get the path of the file if we need it
                    final String toPath = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.PATH");
                    // Check if we had a play intent regardless of activeness
                    boolean playAfterDownload = intent.getBooleanExtra("com.exampledev.sounds_muzik.justinbieber.extra.AUTOPLAY", false);
                    // The play intent is sent even when the key is not pending here.
                    if (playAfterDownload) {
                        // send the intent
                        PendingIntent done = intent.getParcelableExtra("com.exampledev.sounds_muzik.justinbieber.extra.AUTOPLAY_INTENT");
                        if (done != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException. It is caught
                                // so that the pending release below still runs.
                                done.send();
                            } catch (PendingIntent.CanceledException e) {
                                // a cancelled play intent is ignored
                            }
                        }
                    }
                    // If we have it pending, just release it
                    if (isPending(key)) {
                        // Remove this key from the pending set
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, toPath);
                        // Stop the foreground notification once no downloads are active
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The cache is saved before leaving the foreground, once the last
                            // counted download ends.
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else // Send the broadcast only
                        broadcastDownloaded(key, toPath);
                }
            } else if ("com.exampledev.sounds_muzik.justinbieber.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.KEY");
                // If we have it pending, just release it
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove this key from the pending set
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    // Stop the foreground notification once no downloads are active
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.exampledev.sounds_muzik.justinbieber.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.KEY");
                // If we have it pending, just release it
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove this key from the pending set
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    // Stop the foreground notification once no downloads are active
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }

        } // end onReceive

    } // end AudioCacheUpdaterReceiver


    /*
     * File downloader broadcasts
     */

    // Application-layer broadcast receiver class to handle the download messages
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // Only handles the basic broadcast Actions, not the services intents as such
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the intent action here
            String action = intent.getAction();

            // Check whether the broadcast belongs to the current cache
            String taggedCacheName = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.AUDIO_CACHE_FILENAME");
            // A broadcast is "active" only when it carries the name of the cache that is current
            // now. startDownload tags each download with currentCacheName, so a download started
            // before a cache switch arrives here as not active.
            boolean active = taggedCacheName != null && taggedCacheName.equals(currentCacheName);

            // Signal from service of an in-progress operation
            if ("com.exampledev.sounds_muzik.justinbieber.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // The key is added to the pending set without raising activeDownloads.
                final String fromUrl = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FROM_URI");
                // Only handle items of the current cache or known to the map
                if (fromUrl != null && fromUrl.length() > 0 && (active || cacheMap.hasItem(fromUrl))) {
                    // Return the path to use as an update
                    final String toPath = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.TO_PATH");
                    // Mark the item as downloading
                    cacheMap.setStatus(fromUrl, ItemStatus.DOWNLOADING);
                    // Make sure we have a download pending
                    addPendingUrl(fromUrl);
                    // Broadcast reply
                    broadcastDownloading(fromUrl, toPath);
                }
            }

            // Signal from service of a successful download
            else if ("com.exampledev.sounds_muzik.justinbieber.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // Results are applied only to the current cache or to items the current map
                    // already knows.
                    if (active || cacheMap.hasItem(fromUrl)) {
                        // Return the path to use as an update
                        final String toPath = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.TO_PATH");
                        // Flag the item and mark it downloaded
                        cacheMap.setFlag(fromUrl, true);
                        cacheMap.setStatus(fromUrl, ItemStatus.DOWNLOADED);
                        // Check if we had a play intent regardless of activeness
                        boolean playAfterDownload = intent.getBooleanExtra("com.exampledev.sounds_muzik.justinbieber.extra.AUTOPLAY", false);
                        if (playAfterDownload) {
                            // send the intent
                            PendingIntent done = intent.getParcelableExtra("com.exampledev.sounds_muzik.justinbieber.extra.AUTOPLAY_INTENT");
                            if (done != null) {
                                try {
                                    done.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // a cancelled play intent is ignored
                                }
                            }
                        }
                        // Release the pending download if it was ours
                        boolean unpend = active || isPending(fromUrl);
                        // unpend is computed before the key is removed, because isPending would
                        // return false once the key is gone.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // Notify everyone that we've completed the download
                        broadcastDownloaded(fromUrl, toPath);
                        // activeDownloads is raised only in startForegroundNotification, so it is
                        // lowered only for downloads of the current cache or ones still in the
                        // pending set.
                        if (unpend) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // Kick off the "updater" service op for items of another cache
                    if (!active) {

                        // The download belongs to another cache, so that cache's file is updated
                        // through AudioCacheUpdater under the cache name the download was tagged
                        // with. The updater's result comes back through AudioCacheUpdaterReceiver.
                        String cacheName = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.AUDIO_CACHE_FILENAME");
                        final String toPath = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.TO_PATH");
                        // The updater is started only when the cache name, source URL and target
                        // path are all non-empty. Otherwise the finished download is not recorded
                        // for any other cache.
                        if (cacheName != null && !cacheName.isEmpty() && fromUrl != null && !fromUrl.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // Start the updater service operation asynchronously
                            Intent updater = new Intent("com.exampledev.sounds_muzik.justinbieber.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Copy over all the extras
                            updater.putExtras(intent.getExtras());
                            // Add the constants
                            updater.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updater.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.KEY", fromUrl);
                            updater.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.PATH", toPath);
                            // start it up as a foreground service
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }

                    }
                }

            }

            // Signal from service of a partial download
            else if ("com.exampledev.sounds_muzik.justinbieber.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (active || cacheMap.hasItem(fromUrl))) {
                    // Get the actual progress bytes here to build the message
                    long progressBytes = intent.getLongExtra("com.exampledev.sounds_muzik.justinbieber.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.exampledev.sounds_muzik.justinbieber.extra.TOTAL_BYTES", 0);
                    // Show just the file name of the target path
                    String name = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.TO_PATH");
                    if (name != null) {
                        String path = name;
                        // Only the last path segment is shown. "/" is tried first, then "\\". For
                        // example, "/data/files/a.mp3" is shown as "a.mp3".
                        int slash = path.lastIndexOf('/');
                        if (slash < 0)
                            slash = path.lastIndexOf('\\');
                        if (slash >= 0)
                            name = path.substring(slash + 1);
                        else
                            name = path;
                    } else
                        name = "";
                    // Set up the normal builder first
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // Byte counts are passed as ints to setProgress with indeterminate set to
                    // false.
                    Notification note = builder.setContentText(name)
                        .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Same id as startForeground, so this replaces the foreground notification's
                    // content.
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            }

            // Signal from service of a cancelled operation
            else if ("com.exampledev.sounds_muzik.justinbieber.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (active || cacheMap.hasItem(fromUrl))) {
                    // Mark the item as cancelled
                    cacheMap.setStatus(fromUrl, ItemStatus.CANCELLED);
                    if (active || isPending(fromUrl)) {
                        // Remove this key from the pending set
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }

            }

            // Signal from service of an error
            else if ("com.exampledev.sounds_muzik.justinbieber.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (active || cacheMap.hasItem(fromUrl))) {
                    // Mark the item as failed
                    cacheMap.setStatus(fromUrl, ItemStatus.ERROR);
                    // Broadcast the error message if there is one
                    final String errorMessage = intent.getStringExtra("com.exampledev.sounds_muzik.justinbieber.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(fromUrl, errorMessage);
                    else
                        broadcastError();
                    if (active || isPending(fromUrl)) {
                        // Remove this key from the pending set
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

        } // end onReceive()

    } // end FileDownloaderReceiver class

    // Send a broadcast to the UI saying that the download is in progress
    final void broadcastDownloading(String from, String to) {
        Intent message = new Intent();
        message.setAction("com.exampledev.sounds_muzik.justinbieber.AudioCache.broadcast.DOWNLOADING");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.FROM_URI", from);
        message.putExtra("com.exampledev.sounds_muzik.justinbieber.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(message);
    }

    // Notification manager
    private NotificationManager notificationManager;


}
