/*
 * Keeps an in-memory map of audio items keyed by source URI, persists it under a named cache file
 * through separate saver and loader services, and downloads items through a downloader service.
 * Work is started with service intents, and the outcomes come back as local broadcasts to four
 * inner receivers, which update the map, keep the bookkeeping fields in step, and re-broadcast
 * AudioCache.* events to the rest of the app. Maps are also kept in a static registry by filename,
 * so a map can be found by name and merged into the one in use. While downloads it started are
 * running, the service stays in the foreground with a progress notification. When the count of
 * those downloads drops to zero, it saves the map if anything changed and leaves the foreground.
 */
package com.solsazo.naghamat;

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

/**
 * Every public accessor delegates to cacheMap. That field is null after onDestroy, so each
 * accessor checks it first and returns a neutral value (false, "" or an empty item) instead.
 */
public class AudioCacheService extends Service implements CacheOperations {
    /**
     * The map in use. selectFile and a merge-type load result may replace it. onDestroy sets it to
     * null.
     */
    AudioCacheMap cacheMap;
    /**
     * The cache file that cacheMap belongs to, empty until selectFile runs. SAVE_CACHE and
     * LOAD_CACHE fall back to it when no filename is given. Downloads carry it as a tag, so their
     * results can be recognised as belonging to the current map.
     */
    String currentFilename = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set only when a SAVED result for the running save arrives.
     */
    private long lastSaveTime;
    /**
     * Set on every item status change and on each applied load. Both times start at 0, so no save
     * is due until something changes. For example, an action at 5000 ms and a save at 4000 ms
     * means a save is due.
     */
    private long lastActionTime;

    /**
     * URIs whose downloads this instance started, or whose DOWNLOADING broadcast it has seen. It
     * is created lazily and reset to null whenever it empties, so each reader checks for null.
     */
    private Set<String> pendingDownloads;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Turns the map's delete outcome into either a DELETED broadcast or an ERROR broadcast that
     * carries a message naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each status change stamps lastActionTime, so the next saveIfChanged starts a save. It then
     * broadcasts STATUS_CHANGE with the status name and the item key, and finally forwards the
     * change to statusListener if one is set.
     */
    private CacheOperations.StatusListener itemStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus newStatus) {
            lastActionTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.solsazo.naghamat.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.solsazo.naghamat.extra.STATUS", newStatus.name());
            intent.putExtra("com.solsazo.naghamat.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(key, newStatus);
        }
    };

    /**
     * Name of the save in flight, or empty when none is running. It blocks a second save of the
     * same name. Saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty when none is running. loadCache refuses to start the
     * same name twice while it is set.
     */
    private String loadingFilename;
    /**
     * A load to start once the running save finishes, whichever way it ends. It is emptied when
     * that load is started.
     */
    private String queuedFilename = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so entries outlive any one service instance. It is created on first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private StatusListener statusListener;

    /**
     * Counts downloads this service started. Each DOWNLOADED, CANCELLED or ERROR result for one of
     * its own URIs decrements it, clamped at zero. Reaching zero saves the map if needed and drops
     * the foreground notification.
     */
    private int activeDownloads;

    /**
     * A null or empty filename is ignored. A null map removes the entry instead of storing it,
     * because ConcurrentHashMap rejects null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) cacheMaps.put(filename, cacheMap);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, for an unregistered name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Records a "notfound_" flag for the filename in this service's private preferences. apply()
     * writes it to disk asynchronously, but the in-memory value is visible at once to
     * isMarkedNotFound.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    String checkKey = "notfound_" + filename;
                    editor.putBoolean(checkKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a file that was never marked. It also returns false for an empty name.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                String checkKey = "notfound_" + filename;
                return sharedPreferences.getBoolean(checkKey, false);
            }
        }
        return false;
    }

    /**
     * The comparison is strict, so an action stamped in the same millisecond as a save counts as
     * saved.
     */
    private boolean isChangedSinceSave() {
        return (lastActionTime > lastSaveTime);
    }

    /**
     * startSaving may still do nothing: when currentFilename is empty, or when a save of that same
     * name is already running.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            System.currentTimeMillis();
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * The builder is built once and reused, so progress updates and each startForeground call
     * change the same notification. It uses the "audio_cache" channel that onCreate creates on
     * Android 8 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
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
     * ArraySet ignores duplicates, so the re-add that happens on a DOWNLOADING broadcast does not
     * change the set.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder wrapping this service on each bind, so bound clients can call the
        // service's methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before any broadcast is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android 8 and later need the channel before a notification can be posted on it. It is
        // low importance, hidden on the lock screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A new instance has no map yet, so an empty one is made here. Its constructor is given
        // mapListener, and the status listener is attached next so item changes are broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemStatusListener;

        // Each receiver is registered only once, on the app-local broadcast manager. This filter
        // routes the five downloader outcomes to FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solsazo.naghamat.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solsazo.naghamat.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.solsazo.naghamat.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.solsazo.naghamat.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.solsazo.naghamat.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solsazo.naghamat.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.solsazo.naghamat.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.solsazo.naghamat.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears the marker, so no save looks as if it is in flight when the service
                // starts.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solsazo.naghamat.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.solsazo.naghamat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.solsazo.naghamat.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.solsazo.naghamat.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Clears the marker, so the first loadCache of any name is allowed.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solsazo.naghamat.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.solsazo.naghamat.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.solsazo.naghamat.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each recognised action is read from the intent's extras and handed to the matching
        // method. Unknown actions fall through to the return.
        final String action = intent.getAction();

        // START and SET_ITEM do nothing here beyond making sure the service is running.
        if (action.equals("com.solsazo.naghamat.AudioCache.action.START")) {
        }
        else if (action.equals("com.solsazo.naghamat.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.solsazo.naghamat.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // saveCache gets an empty name and startSaving skips it.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChangedSinceSave = intent.getBooleanExtra("com.solsazo.naghamat.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when an action came after the last
            // save. Without it, the save always runs.
            if (!onlyIfChangedSinceSave || isChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.solsazo.naghamat.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.solsazo.naghamat.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        }
        else if (action.equals("com.solsazo.naghamat.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.solsazo.naghamat.AudioCache.action.DOWNLOAD")) {
            // The boolean that download returns is dropped here. Callers of this action learn the
            // outcome only from the broadcasts.
            String fromUri = intent.getStringExtra("com.solsazo.naghamat.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.solsazo.naghamat.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.solsazo.naghamat.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solsazo.naghamat.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.solsazo.naghamat.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.solsazo.naghamat.extra.FROM_URI");
           // Deletion is asynchronous when the file exists. The DELETED or ERROR broadcast reports
           // the outcome.
           deleteItem(fromUri);
        }
        // START_NOT_STICKY means that if the system kills the service, it does not restart it with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered first, so no result can touch the map during teardown.
     * savingFilename is cleared as part of that, so the following saveIfChanged is not blocked by
     * an earlier save of the same name. The save is started before cacheMap is dropped, because
     * startSaving needs the map and registers it under the name.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map can stay in the static registry after this instance is gone, so its listeners
        // are detached to stop it calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * If no map is registered under the name, a new empty one is made, registered, and filled by
     * starting a load; the previous map is not merged in that case. Otherwise the registered map
     * is reused and rewired to this service's listeners. With replacePrevious, mergeFrom is called
     * on it with the map being replaced. currentFilename is updated last in both cases.
     */
    final void selectFile(String filename, boolean replacePrevious) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            newCacheMap = new AudioCacheMap(mapListener);
            newCacheMap.statusListener = itemStatusListener;
            cacheMap = newCacheMap;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            newCacheMap.deleteListener = mapListener;
            newCacheMap.statusListener = itemStatusListener;
            if (replacePrevious && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Always saves the map currently in use, whatever name is given.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Starts the loader service unless the name is empty or already loading. loadingFilename is
     * set before the start, so a repeated request returns early. A matching queued load is cleared
     * because it is now running.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.solsazo.naghamat.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * The map is registered under the filename before the saver starts, so it can be found by that
     * name. A save with a different name overwrites savingFilename, so only that latest save's
     * result is acted on. ContextCompat starts the service as a foreground service on Android 8
     * and later.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        Intent intent;
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.solsazo.naghamat.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * A generic error with an empty FILE and no message. Listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.solsazo.naghamat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solsazo.naghamat.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.solsazo.naghamat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solsazo.naghamat.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.solsazo.naghamat.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solsazo.naghamat.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solsazo.naghamat.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solsazo.naghamat.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solsazo.naghamat.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download with its source URI and local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.solsazo.naghamat.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solsazo.naghamat.extra.FROM_URI", fromUri);
        intent.putExtra("com.solsazo.naghamat.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The item key is sent as FROM_URI, since keys are source URIs.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.solsazo.naghamat.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solsazo.naghamat.extra.FROM_URI", fromUri);
        intent.putExtra("com.solsazo.naghamat.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI and whenever the set is null, that is, when it is empty.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    public final void setPlaybackPosition(String key, int value) {
        if (cacheMap != null) {
            // Stores the position as the item's value in the map.
            cacheMap.setValue(key, value);
        }
    }

    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists, or when a
     * download was started. Returns false when there is no map, the URI is empty, or storage is
     * unavailable. If an item is flagged as downloaded but its file is gone, the code falls
     * through and downloads it again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // reuse an existing cached file unless an overwrite was requested
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.solsazo.naghamat.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.solsazo.naghamat.extra.FROM_URI", fromUri);
                    cachedIntent.putExtra("com.solsazo.naghamat.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(cachedIntent);
                    return true;
                }
            }
            // Order matters here. The item is marked QUEUED, the directory is created, and the
            // generated file name is stored before the intent is built, because getPath below
            // derives the target path from that stored name.
            if (StorageUtils.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String filename = cacheMap.generateFilename(fromUri);
                cacheMap.setFilename(fromUri, filename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.solsazo.naghamat.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.solsazo.naghamat.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.solsazo.naghamat.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.solsazo.naghamat.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file, so its results can later be
                // matched against currentFilename or handed to the updater for another file.
                downloadIntent.putExtra("com.solsazo.naghamat.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.solsazo.naghamat.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.solsazo.naghamat.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.solsazo.naghamat.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                // The downloader is told to reject text/html responses.
                downloadIntent.putStringArrayListExtra("com.solsazo.naghamat.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a started download brings a result that releases it, so only it is counted.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                // Every started download calls startForeground with the same id, so one ongoing
                // notification is shown however many downloads run.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                // Added last, so a repeated request for the same URI returns true at the top
                // without starting a second download.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public final boolean queueDownload(String fromUri) {
        // A plain download: no overwrite and no autoplay.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true once the item is known to be downloaded and storage is available, even before
     * any file is removed. An empty path returns true and changes nothing. A missing file clears
     * the flag at once. An existing file is deleted on a background task, and the flag, status and
     * broadcast are updated only in its callback.
     */
    public final boolean deleteItem(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && StorageUtils.isAvailable() && cacheMap.isDownloaded(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                                broadcastDeleted(key, path);
                                return;
                            }
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // With no map, this returns the shared empty item instead of null.
        return CacheItem.empty();
    }

    public final boolean isItemLoaded(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Joins the map's directory with the given name. It does not check that the file exists.
     */
    public final String getItemPath(String filename) {
        if (cacheMap != null) {
            return new File(cacheMap.getDirectory(), filename).getAbsolutePath();
        }
        return "";
    }

    /**
     * A result counts as current when its cache-file tag equals currentFilename. A result tagged
     * for another file is still applied to the map when that map holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrent = false;
            String ioTag = intent.getStringExtra("com.solsazo.naghamat.extra.AUDIO_CACHE_FILENAME");
            if (ioTag != null && ioTag.equals(currentFilename)) isCurrent = true;

            // Re-adding the URI to the pending set also covers downloads this instance did not
            // start, so their later results release a slot.
            if ("com.solsazo.naghamat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.solsazo.naghamat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.solsazo.naghamat.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.solsazo.naghamat.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.solsazo.naghamat.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.solsazo.naghamat.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // The flag is set before the status, so listeners reacting to DOWNLOADED already see
            // the item as downloaded. A cancelled autoplay PendingIntent is ignored and does not
            // stop the rest of the handling.
            if ("com.solsazo.naghamat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solsazo.naghamat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.solsazo.naghamat.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.solsazo.naghamat.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solsazo.naghamat.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Computed before the URI is removed from the pending set, because
                        // afterwards isPendingDownload would return false.
                        boolean wasUs = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // For example, with two downloads started the count is 2. The first result
                        // leaves 1 and the notification stays. The second leaves 0, saves if
                        // changed, and stopForeground(true) removes the notification.
                        if (wasUs) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // downloads for another cache file are recorded by the updater service
                    if (!isCurrent) {
                        // Both this block and the one above can run for a single result: a
                        // download tagged for another file whose URI the current map also holds
                        // updates this map and is also forwarded.
                        String toPath = intent.getStringExtra("com.solsazo.naghamat.extra.TO_PATH");
                        if (ioTag != null && !ioTag.isEmpty() && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied across, so the updater's result can trigger autoplay.
                            Intent serviceIntent = new Intent("com.solsazo.naghamat.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.solsazo.naghamat.extra.AUDIO_CACHE_FILENAME", ioTag);
                            serviceIntent.putExtra("com.solsazo.naghamat.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.solsazo.naghamat.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            // Shows only the last path segment. It splits on '/', or on '\\' if there is no '/',
            // and uses the whole path if there is neither. For example, "/data/files/abc.mp3"
            // shows "abc.mp3".
            if ("com.solsazo.naghamat.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.solsazo.naghamat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.solsazo.naghamat.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.solsazo.naghamat.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.solsazo.naghamat.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        int slashPos = toPath.lastIndexOf('/');
                        if (slashPos < 0) slashPos = toPath.lastIndexOf('\\');
                        if (slashPos >= 0) fileName = toPath.substring(slashPos + 1);
                        else fileName = toPath;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Notifying with the foreground id updates the same notification instead of
                    // adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // CANCELLED and ERROR share the release logic. Only ERROR sends an error broadcast,
            // with its message when the downloader supplied one and the generic error otherwise.
            if ("com.solsazo.naghamat.FileDownloader.broadcast.CANCELLED".equals(action)
                    || "com.solsazo.naghamat.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solsazo.naghamat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    if ("com.solsazo.naghamat.FileDownloader.broadcast.CANCELLED".equals(action)) cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                    else cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                    if ("com.solsazo.naghamat.FileDownloader.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.solsazo.naghamat.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.solsazo.naghamat.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.solsazo.naghamat.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.solsazo.naghamat.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // Releases a slot the same way as a finished download, so a failed download
                    // also lets the service leave the foreground.
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a result for savingFilename is acted on, and each of the three outcomes then starts any
     * load queued behind the save. CANCELLED and ERROR leave lastSaveTime unchanged, so the
     * changes stay due for the next save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsazo.naghamat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.solsazo.naghamat.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save time makes isChangedSinceSave false until the next status
                    // change or load.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.solsazo.naghamat.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.solsazo.naghamat.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.solsazo.naghamat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solsazo.naghamat.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.solsazo.naghamat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solsazo.naghamat.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsazo.naghamat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solsazo.naghamat.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE the loaded file is folded into the current one.
                    // Without it, only a result for currentFilename is applied. A result for
                    // another file, whose map the loader has registered, only ends its pending load.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.solsazo.naghamat.extra.MERGE_AND_DELETE", false);
                    // Trace, with current file "a" and a loaded file "b": b's registered map takes
                    // over and has a's map merged into it. It is then registered as "a", the
                    // stored file "b" in the app's private files directory is deleted, "b" is
                    // marked not found, and "b" is dropped from the registry.
                    if (mergeAndDelete) {
                        boolean actionNeeded = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = mapListener;
                                cacheMap.statusListener = itemStatusListener;
                                // Skipped when both fields hold the same map, so a map is never
                                // merged into itself.
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                // cleanup
                                AudioCacheService.this.cacheMap = cacheMap;
                                registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion result is not used. The not-found mark below is
                                    // written either way.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {}
                                    });
                                    deleteTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                actionNeeded = true;
                            }
                        }
                        if (actionNeeded) {
                            // Stamping the action time makes the merged map due for the next save.
                            lastActionTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // loadingFilename still equals this name here. So if no map is registered
                        // and selectFile has to make a new one, its loadCache call returns early
                        // and no second load starts.
                        selectFile(filename, true);
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        lastActionTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) loadingFilename = "";
                }
                return;
            }
            if ("com.solsazo.naghamat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solsazo.naghamat.extra.FILENAME");
                // Only the tracked load reports a cancel. Other cancels are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.solsazo.naghamat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.solsazo.naghamat.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.solsazo.naghamat.extra.MERGE_AND_DELETE", false);
                // For a merge-type load, a missing file is only recorded as not found, and no
                // error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.solsazo.naghamat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solsazo.naghamat.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.solsazo.naghamat.extra.MERGE_AND_DELETE", false);
                // Merge-type load failures are silent. Only the tracked plain load broadcasts an
                // error and ends its marker.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests that FileDownloaderReceiver forwards for
     * other cache files. Only SAVED announces the download and fires autoplay. Any outcome for a
     * pending URI releases its slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solsazo.naghamat.AudioCacheUpdater.broadcast.SAVED".equals(action)
                    || "com.solsazo.naghamat.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
                    || "com.solsazo.naghamat.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solsazo.naghamat.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if ("com.solsazo.naghamat.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                        String toPath = intent.getStringExtra("com.solsazo.naghamat.extra.PATH");
                        if (intent.getBooleanExtra("com.solsazo.naghamat.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solsazo.naghamat.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // A SAVED result for a URI this service had pending releases the slot
                        // here. In both branches the download is announced.
                        boolean wasUs = isPendingDownload(fromUri);
                        if (wasUs) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            broadcastDownloaded(fromUri, toPath);
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            broadcastDownloaded(fromUri, toPath);
                        }
                    }
                    // After the SAVED branch has removed its URI, this check can only match a
                    // CANCELLED or ERROR result for a pending URI, so no slot is released twice.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
