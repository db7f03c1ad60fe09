/*
 * Keeps the active audio cache map, which links remote URIs to local files, and drives downloads,
 * loads and saves by starting FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater, then reacting to their local broadcasts through four inner receivers.
 * Requests arrive either as start intents in onStartCommand or as direct calls through the binder,
 * and results go back out as local broadcasts. A static name-to-map registry lets maps be handed
 * over by file name: startSaving registers a map before starting the saver with only the name, and
 * loaded maps are fetched with getMap. The name fields block duplicate loads and saves and decide
 * whether a downloader reply concerns the current map, while lastChangeTime and lastSaveTime
 * decide whether a save is due. activeDownloads and downloadingUris decide when the service leaves
 * the foreground and saves.
 */
package com.pelverel.theoffspringlagulawas;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEntry {

    /**
     * Name the current map belongs to and is saved under. It stays empty until setCurrentFile
     * runs, and FileDownloaderReceiver compares each reply's AUDIO_CACHE_FILENAME against it to
     * tell current-map replies from replies for another cache file.
     */
    private String currentFileName = "";
    /**
     * Name of the load in flight. startLoading refuses to start a second load for the same name,
     * and the loader receiver clears it on LOADED for the current file, on CANCELLED, and on
     * non-merge FILE_NOT_FOUND or ERROR.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight. startSaving refuses a second save for the same name, and the
     * saver receiver accepts only replies that carry this name, then clears it.
     */
    private String savingFileName;
    /**
     * Name to load once a save ends. The saver receiver starts it after SAVED, CANCELLED or ERROR
     * and then clears it, and startLoading and the LOADED branch also clear it when that name is
     * loaded.
     */
    private String pendingFileName = "";

    /**
     * Stamped by statusListener and by a successful load or merge. hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver confirms SAVED for savingFileName. A later status change pushes
     * lastChangeTime past it again.
     */
    private long lastSaveTime;
    
    /**
     * Replaced by switchToFile and by the merge branch of the loader receiver, and set to null in
     * onDestroy. Every delegate method checks it for null, but the downloader receiver's tracked
     * checks do not.
     */
    AudioCacheMap currentMap;

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads this instance started in download(). Receivers decrement it and clamp it at
     * zero, and the drop to zero triggers persistIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * URIs with a download in flight. It is created lazily and set back to null whenever it
     * empties, so null and empty both mean that nothing is downloading.
     */
    private Set<String> downloadingUris;

    /**
     * Static, so every service instance and every static caller shares the same registry. It is
     * created on the first registerMap.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName;

    /**
     * Turns the outcome of a deletion reported by a map into a DELETED broadcast on success or an
     * ERROR broadcast carrying a localized message on failure.
     */
    private AudioCacheMap.CacheFileDeleteListener mapListener = new AudioCacheMap.CacheFileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private CacheEntry.CacheStatusCallback externalCallback;

    /**
     * Installed as the map's statusCallback. Stamping lastChangeTime before broadcasting makes the
     * next hasUnsavedChanges return true, so persistIfChanged will save. The state is sent as its
     * enum name, so receivers must parse it with the same enum.
     */
    private CacheEntry.CacheStatusCallback statusListener = new CacheEntry.CacheStatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.pelverel.theoffspringlagulawas.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.STATUS", status.name());
            broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcast);
            if (externalCallback != null) {
                externalCallback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * A map exists from construction, so currentMap is non-null before onCreate runs. Its
     * statusCallback is attached in onCreate, because statusListener broadcasts through
     * localBroadcastManager, which is set only there.
     */
    public AudioCacheService() {
        super();
        currentMap = new AudioCacheMap(mapListener);
    }

    /**
     * Static method to register a cache map object with the service
     * @param fileName A unique cache file name
     * @param map The {@link AudioCacheMap} to store, or null to remove it
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored, so nothing is ever stored under an empty key, and
        // registering null for a name removes its entry.
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMapsByName == null) {
            cacheMapsByName = new ConcurrentHashMap<>();
        }
        if (cacheMapsByName != null) {
            if (map != null) {
                cacheMapsByName.put(fileName, map);
            } else {
                cacheMapsByName.remove(fileName);
            }
        }
    }

    /**
     * Static method to retrieve a cache map with the service
     * @param fileName A unique cache file name
     * @return The {@link AudioCacheMap} with the specified file name.
     */
    public static AudioCacheMap getMap(String fileName) {
        // Returns null for an empty name and before the first registerMap has created the
        // registry.
        if (fileName == null || fileName.length() <= 0) return null;
        if (cacheMapsByName != null) {
            return cacheMapsByName.get(fileName);
        }
        return null;
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * confirmed save. startSaving still drops the request when currentFileName is empty or a save
     * of that name is already running. It is called from onDestroy and whenever the last active
     * download finishes, is cancelled or fails.
     */
    private void persistIfChanged() {
        if (hasUnsavedChanges()) {
            long timestamp = System.currentTimeMillis();
            startSaving(currentFileName, currentMap);
        }
    }

    /**
     * Marks a cache file as not found so that it is not loaded for merging again.
     * @param context An Android Context object
     * @param fileName A unique cache file name
     */
    private static void markNotFound(Context context, String fileName) {
        // Sets the flag "notfound_<name>" in the private "AudioCacheService" preferences, which
        // preloadCache reads to skip merge loads of that name. apply() writes the change
        // asynchronously, and a null or empty name writes nothing.
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Registering the map before starting the saver is what lets the saver find it, because only
     * the name travels in the intent. savingFileName stays set until the saver receiver sees
     * SAVED, CANCELLED or ERROR for that name, so repeated saves of one name are dropped until
     * then.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFileName)) return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerMap(fileName, map);
        saverIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * With no map registered under fileName, a fresh empty map becomes current (when merging, the
     * current map stays, so entries made before a file was named are kept) and a load is
     * started. The LOADED reply for that name comes back here with mergeChanges true. A merge
     * happens only when the registered map is a different object from currentMap, so edits made
     * while loading are carried over.
     */
    private void switchToFile(String fileName, boolean mergeChanges) {
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            if (!mergeChanges || currentMap == null) {
                currentMap = new AudioCacheMap(this.mapListener);
            }
            currentMap.statusCallback = statusListener;
            registerMap(fileName, currentMap);
            startLoading(fileName);
        } else {
            // The loaded map gets this service's listeners, so its deletions and status changes
            // produce broadcasts and stamp lastChangeTime.
            map.eventListener = mapListener;
            map.statusCallback = statusListener;
            // Merge changes from current map into loaded map
            if (mergeChanges && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        // currentFileName is updated in both branches, even when only a load was started, so later
        // downloads and saves are tagged with the new name at once.
        currentFileName = fileName;
    }

    /**
     * Example: a status change at 5000 ms after a confirmed save at 4000 ms gives true. A SAVED
     * reply at 6000 ms turns it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * One builder is created lazily and reused, so the start notification and every progress
     * update share its title, icon and the "audio_cache" channel made in onCreate. Each caller
     * resets the content text before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves currentMap, whatever name is passed, so the name decides only which file
     * receives the current entries.
     */
    private void saveFile(String fileName) {
        startSaving(fileName, currentMap);
    }

    /**
     * ArraySet stores each URI once, so repeated DOWNLOADING replies for one URI do not add
     * duplicates.
     */
    private void addDownloading(String fromUri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(fromUri);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance, which clients use to call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the concrete IBinder for communication with the client
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // localBroadcastManager must be set before anything can broadcast, because statusListener,
        // mapListener and every receiver send through it.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Create the notification channel in Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing map or the shared AudioCacheMap.DEFAULT instance is replaced with a map owned
        // by this service before statusListener is attached to it.
        if (currentMap == null || currentMap == AudioCacheMap.DEFAULT) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusCallback = statusListener;

        // Each receiver is registered at most once per instance and removed in onDestroy. Each
        // filter adds CATEGORY_DEFAULT because the other services' broadcasts carry that category,
        // and a filter without it would not match them.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.theoffspringlagulawas.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelverel.theoffspringlagulawas.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelverel.theoffspringlagulawas.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelverel.theoffspringlagulawas.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelverel.theoffspringlagulawas.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.theoffspringlagulawas.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelverel.theoffspringlagulawas.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelverel.theoffspringlagulawas.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh receiver starts with no save in flight, so an old name cannot block the
                // next startSaving.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.theoffspringlagulawas.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelverel.theoffspringlagulawas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pelverel.theoffspringlagulawas.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelverel.theoffspringlagulawas.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is considered in flight, so startLoading accepts any name.
                loadingFileName = "";
            }
        }
        
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.theoffspringlagulawas.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pelverel.theoffspringlagulawas.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pelverel.theoffspringlagulawas.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no late reply changes state while the service
        // is torn down. The save started by persistIfChanged is then requested after the saver
        // receiver is gone, so this instance does not wait for or see its result.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        persistIfChanged();
        // The map may still be held in the static registry, so its callbacks are cleared to stop
        // it calling into the destroyed service.
        if (currentMap != null) {
            currentMap.statusCallback = null;
            currentMap.eventListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. SET_ITEM and START are accepted but change nothing, and
        // unknown actions fall through to the return.
        String intentAction = intent.getAction();
        if (intentAction.equals("com.pelverel.theoffspringlagulawas.AudioCache.action.START")) {
            // Nothing to do
        } else if (intentAction.equals("com.pelverel.theoffspringlagulawas.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFileName. Example: SAVE_CACHE with
            // no name while currentFileName is "music" saves "music", and when both are empty
            // startSaving drops the request.
            String audioCacheFileName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME");
            if ((audioCacheFileName == null || audioCacheFileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                audioCacheFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED true, the save happens only when hasUnsavedChanges reports a
            // change newer than the last confirmed save. Otherwise it always saves.
            boolean onlyIfChanged = intent.getBooleanExtra("com.pelverel.theoffspringlagulawas.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(audioCacheFileName);
            }
        } else if (intentAction.equals("com.pelverel.theoffspringlagulawas.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE. startLoading then ignores an empty name or a name whose
            // load is already running.
            String audioCacheFileName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME");
            if ((audioCacheFileName == null || audioCacheFileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                audioCacheFileName = currentFileName;
            }
            startLoading(audioCacheFileName);
        } else if (intentAction.equals("com.pelverel.theoffspringlagulawas.AudioCache.action.SET_ITEM")) {
            // Not handled here
        } else if (intentAction.equals("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD")) {
            // The URI doubles as the cache key. The request is handed to download(), whose true or
            // false result is not used here.
            String fileKey = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pelverel.theoffspringlagulawas.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT");
            download(fileKey, overwrite, autoplay, autoplayIntent);
        } else if (intentAction.equals("com.pelverel.theoffspringlagulawas.AudioCache.action.DELETE")) {
            String fileKey = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI");
            deleteFromCache(fileKey);
        }
        // Notify the system to not recreate the Service if it gets killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when a client binds
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow clients to re-bind
        return true;
    }

    /**
     * These helpers all send on the local broadcast manager with CATEGORY_DEFAULT. This one sends
     * ERROR with an empty FILE extra, used when no file name or message applies.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelverel.theoffspringlagulawas.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Unlike broadcastError, this one names the affected key and carries a message in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String file, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelverel.theoffspringlagulawas.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelverel.theoffspringlagulawas.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelverel.theoffspringlagulawas.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelverel.theoffspringlagulawas.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelverel.theoffspringlagulawas.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Uses download() without overwrite or autoplay. It returns true when the URI is already
     * downloading, already cached or newly started.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already downloading, already cached with its file on disk, or a
     * download was started. Returns false for a null or empty URI, when there is no current map,
     * or when NetworkPolicy.isCachingAllowed() is false.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a URI already in flight is never queued twice and no second foreground
        // start or count increment happens.
        if (isDownloading(fromUri)) {
            return true;
        }
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, an entry whose file still exists is reset to READY and
            // reported as ALREADY_IN_CACHE without touching the network. An entry whose file is
            // gone falls through to a new download.
            if (!overwrite && currentMap.contains(fromUri)) {
                final String filePath = currentMap.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    currentMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelverel.theoffspringlagulawas.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
            // Checked after the cache hit, so cached files are still reported when caching is not
            // allowed, but no new download starts.
            if (!NetworkPolicy.isCachingAllowed()) {
                return false;
            }
            // The entry is marked QUEUED and given a path in the map's directory before the
            // downloader starts, so the TO_PATH sent is the one stored in the map.
            currentMap.setState(fromUri, CacheItem.CacheState.QUEUED);
            File dir = new File(currentMap.getDirectory());
            dir.mkdirs();
            String filePath = currentMap.allocatePath(fromUri);
            currentMap.setPath(fromUri, filePath);
            Intent realIntent = new Intent(this, FileDownloader.class);
            realIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", fromUri);
            realIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TO_PATH", currentMap.getFilePath(fromUri));
            realIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.ACCEPT_HEADER", "audio/*");
            realIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", autoplay);
            // Tagging the request with currentFileName lets FileDownloaderReceiver tell, when the
            // reply arrives, whether the current file changed meanwhile and the result must go to
            // AudioCacheUpdater instead.
            realIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUDIO_CACHE_FILENAME", currentFileName);
            realIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                realIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            realIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            realIntent.putStringArrayListExtra("com.pelverel.theoffspringlagulawas.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The count rises only on this path, before the foreground start, and each receiver
            // branch that ends a download lowers it.
            ++activeDownloads;
            // Only a download that starts takes the foreground. It uses the same notification id as
            // the progress updates in FileDownloaderReceiver, so each progress notify replaces it.
            startForeground(R.id.audio_download_notification, notification);
            startService(realIntent);
            addDownloading(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Only entries in QUEUED or DOWNLOADING send a CANCEL to FileDownloader. The resulting
     * CANCELLED reply is handled in FileDownloaderReceiver, which updates the state and the
     * counters.
     */
    public final void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.pelverel.theoffspringlagulawas.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", fromUri);
                intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false, touching nothing, when the URI is empty or has no entry, when there is no
     * current map, or when NetworkPolicy.isCachingAllowed() is false. Otherwise it returns true. An
     * existing file is deleted in the background and the entry is reset in the callback. A missing
     * file resets the entry at once, and an empty path leaves the entry as it is.
     */
    public final boolean deleteFromCache(final String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && NetworkPolicy.isCachingAllowed()
                && currentMap.contains(fromUri)) {
            final String filePath = currentMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The map is captured so the callback updates the map that held the entry even
                    // if currentMap is replaced before the deletion finishes.
                    final AudioCacheMap map = currentMap;
                    AsyncFileDeleter.DeleteCallback callback = new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                map.setDownloaded(fromUri, false);
                                map.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    };
                    // Delete the file asynchronously
                    AsyncFileDeleter deleter = new AsyncFileDeleter(callback);
                    deleter.execute(filePath);
                    return true;
                }
                // Set it to not downloaded if the file doesn't exist
                currentMap.setDownloaded(fromUri, false);
                currentMap.setState(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * These delegates act on currentMap and become no-ops when it is null, as after onDestroy.
     */
    public final void setStatus(String fromUri, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setState(fromUri, state);
        }
    }

    public final void setProgress2(String fromUri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }

    public final void setDownloadedFlag(String fromUri, boolean flag) {
        if (currentMap != null) {
            currentMap.setDownloaded(fromUri, flag);
        }
    }

    /**
     * With no map these accessors fall back to CacheItem.empty(), false or an empty path instead
     * of null.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isLoaded(String fromUri) {
        if (currentMap != null) {
            return currentMap.isTracked(fromUri);
        }
        return false;
    }

    public final boolean hasCacheEntry(String fromUri) {
        if (currentMap != null) {
            return currentMap.contains(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (currentMap != null) {
            return currentMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Starts a merge load of another cache file unless the name is the current file or was flagged
     * by markNotFound. The MERGE_AND_DELETE flag sends the result down the merge branch of the
     * loader receiver. loadingFileName is not set, so this load does not block or get blocked by
     * startLoading.
     */
    public final void preloadCache(String fileName) {
        if (fileName.length() > 0) {
            boolean fileNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    fileNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (fileNotFound == false && !fileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * An empty name does nothing, and the current name again returns early. Example: with
     * currentFileName empty and name "b", switchToFile("b", true) keeps entries made before any
     * file was named. With current "a" and name "b", the map is saved as "a" first, then "b"
     * starts from a fresh map or its registered one.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            // Save current cache with current file name if initialized
            if (currentMap != null) {
                if (fileName.equals(currentFileName)) return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // No current file yet: merge the current map into the new one
                    switchToFile(fileName, true);
                    return;
                }
                // Register and save the current map under its file name
                registerMap(currentFileName, currentMap);
                saveFile(currentFileName);
            }
            switchToFile(fileName, false);
        }
    }

    final void startLoading(String fileName) {
        // A load already running for this name is not restarted. loadingFileName is set before the
        // service starts so that replies can be matched to it.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loaderIntent);
        // Clear the pending file if it is the one being loaded
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Null-safe because downloadingUris is set back to null once it empties.
     */
    final boolean isDownloading(String fromUri) {
        return (downloadingUris != null && fromUri != null && downloadingUris.contains(fromUri));
    }


    // Listener for broadcasts from the FileDownloader

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles FileDownloader replies. A reply is applied to currentMap when it carries the current
     * file name or when the map already tracks the URI, and is otherwise ignored, apart from the
     * DOWNLOADED forwarding below. Each action returns early on a missing URI, and a reply matches
     * at most one action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentMap = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
            if ("com.pelverel.theoffspringlagulawas.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentMap && !currentMap.isTracked(fromUri)) return;
                String filePath = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.TO_PATH");
                // Marks the entry DOWNLOADING and puts the URI back in the in-flight set, then
                // relays the event with the target path to clients.
                currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                addDownloading(fromUri);
                Intent broadcast = new Intent();
                broadcast.setAction("com.pelverel.theoffspringlagulawas.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.TO_PATH", filePath);
                localBroadcastManager.sendBroadcast(broadcast);
            }
            if ("com.pelverel.theoffspringlagulawas.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrentMap || currentMap.isTracked(fromUri)) {
                    String filePath = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.TO_PATH");
                    // Read before the URI is removed from the set, because it decides whether this
                    // download counts against activeDownloads.
                    boolean wasDownloading = isCurrentMap || isDownloading(fromUri);
                    currentMap.setDownloaded(fromUri, true);
                    currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // Sends the caller's PendingIntent only when the reply carries AUTOPLAY. A
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    broadcastDownloaded(fromUri, filePath);
                    if (wasDownloading) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // When the last download ends, the map is saved before leaving the
                            // foreground, and the notification is removed together with the
                            // foreground state.
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A reply tagged with another cache file name is forwarded to AudioCacheUpdater,
                // even if the current map also tracked the URI. All extras of the reply are
                // copied, then the file name, KEY and PATH are set explicitly.
                // AudioCacheUpdaterReceiver handles the outcome.
                if (isCurrentMap == false) {
                    String filePath = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.TO_PATH");
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                        // Update the cache file that requested this download
                        Intent updaterIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updaterIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.pelverel.theoffspringlagulawas.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentMap && !currentMap.isTracked(fromUri)) return;
                // The notification text is the part of TO_PATH after the last '/' or, failing
                // that, the last '\\'. Example: "/data/cache/song.mp3" gives "song.mp3", and a
                // path with neither separator is shown whole.
                long progress = intent.getLongExtra("com.pelverel.theoffspringlagulawas.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.pelverel.theoffspringlagulawas.extra.TOTAL_BYTES", 0);
                String text = "";
                // Create a short filename to display in notification
                String filePath = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.TO_PATH");
                if (filePath != null) {
                    int indexStart = filePath.lastIndexOf('/');
                    if (indexStart < 0) {
                        indexStart = filePath.lastIndexOf('\\');
                    }
                    if (indexStart >= 0) {
                        text = filePath.substring(indexStart + 1);
                    } else {
                        text = filePath;
                    }
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(text)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                // Using the same id as startForeground replaces the foreground notification
                // instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.pelverel.theoffspringlagulawas.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentMap && !currentMap.isTracked(fromUri)) return;
                // Marks the entry CANCELLED. Only replies for the current file or for a URI in
                // flight release a slot in activeDownloads.
                currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                if (isCurrentMap || isDownloading(fromUri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.pelverel.theoffspringlagulawas.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrentMap && !currentMap.isTracked(fromUri)) return;
                currentMap.setState(fromUri, CacheItem.CacheState.ERROR);
                // A non-empty message is sent as the FILE extra of the ERROR broadcast. Otherwise
                // broadcastError sends an empty FILE.
                String errorMessage = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelverel.theoffspringlagulawas.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.FILE", errorMessage);
                    localBroadcastManager.sendBroadcast(broadcast);
                } else {
                    broadcastError();
                }
                if (isCurrentMap || isDownloading(fromUri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }


    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Only replies naming savingFileName are acted on, so stale replies for earlier saves are
     * dropped. Every accepted outcome clears savingFileName and starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.pelverel.theoffspringlagulawas.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String audioCacheFileName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME");
                if (audioCacheFileName == null || !audioCacheFileName.equals(savingFileName)) return;
                // Stamping lastSaveTime makes hasUnsavedChanges false until the next status
                // change.
                lastSaveTime = System.currentTimeMillis();
                Intent broadcast = new Intent();
                broadcast.setAction("com.pelverel.theoffspringlagulawas.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME", audioCacheFileName);
                localBroadcastManager.sendBroadcast(broadcast);
                // This is no longer the saving file name
                savingFileName = "";
                // If there is a pending file, start loading it
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoading(pendingFileName);
                    pendingFileName = "";
                }
            }
            if ("com.pelverel.theoffspringlagulawas.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String audioCacheFileName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME");
                if (audioCacheFileName == null || !audioCacheFileName.equals(savingFileName)) return;
                broadcastCancelled(audioCacheFileName);
                // This is no longer the saving file name
                savingFileName = "";
                // If there is a pending file, start loading it
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoading(pendingFileName);
                    pendingFileName = "";
                }
            }
            if ("com.pelverel.theoffspringlagulawas.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String audioCacheFileName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME");
                if (audioCacheFileName == null || !audioCacheFileName.equals(savingFileName)) return;
                broadcastError();
                // This is no longer the saving file name
                savingFileName = "";
                // If there is a pending file, start loading it
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoading(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }



    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater replies for downloads that were forwarded because they belonged to
     * another cache file. They carry the key and path instead of a cache file name, and the key's
     * membership in downloadingUris decides whether activeDownloads is lowered.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.pelverel.theoffspringlagulawas.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String filePath = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.PATH");
                // Autoplay is fired here, because for forwarded downloads the DOWNLOADED branch of
                // the downloader receiver does not run.
                if (intent.getBooleanExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {}
                    }
                }
                // DOWNLOADED is broadcast in both branches. Only an in-flight key also lowers the
                // count, which may end the foreground state.
                if (isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    broadcastDownloaded(key, filePath);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // Just broadcast downloaded
                    broadcastDownloaded(key, filePath);
                }
            }
            if ("com.pelverel.theoffspringlagulawas.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.pelverel.theoffspringlagulawas.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * LOADED has two modes. A merge load from preloadCache folds the loaded file into the current
     * one and deletes it. A plain load is applied only if its name is still currentFileName, so
     * loads the user has switched away from are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.pelverel.theoffspringlagulawas.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String audioCacheFileName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME");
                if (audioCacheFileName == null || audioCacheFileName.length() <= 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelverel.theoffspringlagulawas.extra.MERGE_AND_DELETE", false);
                boolean fileRemoved = false;
                if (mergeAndDelete) {
                    // Example: with current "b" and merge file "a", the entries of "b" are merged
                    // into the map loaded from "a", which then becomes current and is registered
                    // as "b". The file "a" is deleted from app storage, flagged not found, and
                    // removed from the registry.
                    if (!audioCacheFileName.equals(currentFileName)) {
                        AudioCacheMap map = getMap(audioCacheFileName);
                        if (map != null) {
                            map.eventListener = mapListener;
                            map.statusCallback = statusListener;
                            // Merge changes from current map into loaded map
                            if (map != currentMap && currentMap != null) {
                                map.mergeFrom(currentMap);
                            }
                            // Register the merged map under the current cache file name
                            currentMap = map;
                            registerMap(currentFileName, currentMap);
                            // Delete the merged cache file
                            File file = getFileStreamPath(audioCacheFileName);
                            String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                AsyncFileDeleter.DeleteCallback callback = new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {}
                                };
                                // Delete the file asynchronously
                                AsyncFileDeleter deleter = new AsyncFileDeleter(callback);
                                deleter.execute(filePath);
                            }
                            // Mark this file as not found so it is not merged again
                            markNotFound(AudioCacheService.this, audioCacheFileName);
                            // Remove the static map for this filename
                            if (cacheMapsByName != null) {
                                cacheMapsByName.remove(audioCacheFileName);
                            }
                            fileRemoved = true;
                        }
                    }
                    // Only a completed merge stamps lastChangeTime, which makes the merged map due
                    // for saving, and broadcasts LOADED.
                    if (fileRemoved) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(audioCacheFileName);
                    }
                } else if (audioCacheFileName.equals(currentFileName)) {
                    // Switch and merge recent changes into loaded map
                    switchToFile(audioCacheFileName, true);
                    if (audioCacheFileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(audioCacheFileName);
                    // This is no longer the loading file name
                    loadingFileName = "";
                }
            }
            if ("com.pelverel.theoffspringlagulawas.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String audioCacheFileName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME");
                // Only the cancellation of the current plain load is reported, since merge loads
                // never set loadingFileName.
                if (audioCacheFileName == null || !audioCacheFileName.equals(loadingFileName)) return;
                broadcastCancelled(audioCacheFileName);
                // This is no longer the loading file name
                loadingFileName = "";
            }
            if ("com.pelverel.theoffspringlagulawas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String audioCacheFileName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelverel.theoffspringlagulawas.extra.MERGE_AND_DELETE", false);
                // A missing merge file is flagged so preloadCache skips it next time. A missing
                // plain load is reported as an error only when it matches loadingFileName.
                if (mergeAndDelete) {
                    // Mark this file as not found so it is not loaded for merging again
                    markNotFound(AudioCacheService.this, audioCacheFileName);
                } else {
                    if (audioCacheFileName == null || !audioCacheFileName.equals(loadingFileName)) return;
                    // Broadcast not found as an Error
                    broadcastError();
                    // This is no longer the loading file name
                    loadingFileName = "";
                }
            }
            if ("com.pelverel.theoffspringlagulawas.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String audioCacheFileName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelverel.theoffspringlagulawas.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are dropped silently. Plain-load errors must match
                // loadingFileName, then broadcast ERROR and clear it.
                if (mergeAndDelete) return;
                if (audioCacheFileName == null || !audioCacheFileName.equals(loadingFileName)) return;
                // Broadcast error
                broadcastError();
                // This is no longer the loading file name
                loadingFileName = "";
            }
        }
    }


}
