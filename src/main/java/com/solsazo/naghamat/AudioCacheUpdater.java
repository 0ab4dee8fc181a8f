/*
 * Writes one finished download into a cache file from a worker thread, after entering the
 * foreground in onStartCommand on the main thread. The file's registered map is reused when one
 * exists, so the copy other components hold stays current; otherwise the file is read fresh. Then
 * the key is marked downloaded and the whole file is rewritten. Each request ends in exactly one
 * broadcast.
 */
package com.solsazo.naghamat;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in AUDIO_CACHE_FILENAME (its registered map, else the file as read) and
 * saves that file. It reports SAVED, CANCELLED (the file was marked not found, i.e. merged away)
 * or ERROR, echoing KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.solsazo.naghamat.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.solsazo.naghamat.extra.KEY");
        String path = intent.getStringExtra("com.solsazo.naghamat.extra.PATH");
        String result = "ERROR";
        // A request without this action, or missing any of the three extras, changes nothing and
        // reports ERROR.
        boolean valid = "com.solsazo.naghamat.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && !TextUtils.isEmpty(filename) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(path);
        // Nothing is written for a file already marked not found, so this worker never writes that
        // file again.
        if (valid && AudioCacheService.isMarkedNotFound(this, filename)) {
            result = "CANCELLED";
        } else if (valid) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                // With no map in memory, the file is read first so that its other items survive
                // the rewrite; a missing file starts from an empty map and is then created by
                // write.
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(null);
                    try {
                        cacheMap.read(this, filename);
                    } catch (FileNotFoundException ignored) {
                    }
                }
                // Only the bare file name is stored, and getPath joins it back onto the cache
                // directory. For example, ".../audio_cache/1a2b3c4d.mp3" stores "1a2b3c4d.mp3".
                cacheMap.setFilename(key, new File(path).getName());
                cacheMap.setDownloaded(key, true);
                // setStatus tells the map's status listener only when the status actually changes.
                cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                cacheMap.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.solsazo.naghamat.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are echoed for every result, ERROR and CANCELLED included, so the
        // receiver can tie the answer to its request.
        resultIntent.putExtra("com.solsazo.naghamat.extra.KEY", key);
        resultIntent.putExtra("com.solsazo.naghamat.extra.PATH", path);
        resultIntent.putExtra("com.solsazo.naghamat.extra.AUTOPLAY",
                intent.getBooleanExtra("com.solsazo.naghamat.extra.AUTOPLAY", false));
        Parcelable autoplayIntent = intent.getParcelableExtra("com.solsazo.naghamat.extra.AUTOPLAY_INTENT");
        resultIntent.putExtra("com.solsazo.naghamat.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        // Removes the notification that goForeground posted, once the queue has run dry.
        stopForeground(true);
        super.onDestroy();
    }
}
