/*
 * Loads one cache file on the IntentService worker thread and reports the outcome to local
 * receivers. A fresh map is filled from the named file and is handed to AudioCacheService only
 * when the read succeeds. The result broadcast goes out for every non-null intent, even one with
 * an empty name, and passes the caller's merge flag back unchanged.
 */
package com.solsazo.naghamat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new map, registers that map with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.solsazo.naghamat.extra.FILENAME");
        // Stays ERROR for a missing or empty name and for any other read failure, including
        // malformed JSON, which read turns into an IOException.
        String result = "ERROR";
        if (!TextUtils.isEmpty(filename)) {
            AudioCacheMap cacheMap = new AudioCacheMap(null);
            try {
                cacheMap.read(this, filename);
                AudioCacheService.registerCacheMap(filename, cacheMap);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                // FileNotFoundException is itself an IOException, so its catch has to stay ahead
                // of the general one or a missing file would be reported as ERROR.
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.solsazo.naghamat.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.solsazo.naghamat.extra.FILENAME", filename);
        // The flag is only passed through here, so a receiver can act on the loaded map without
        // keeping its own note of the request.
        resultIntent.putExtra("com.solsazo.naghamat.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.solsazo.naghamat.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
