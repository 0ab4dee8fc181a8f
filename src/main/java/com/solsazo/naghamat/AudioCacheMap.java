package com.solsazo.naghamat;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URI. Methods are synchronized because the loader,
 * saver, updater and the activity's sync task reach a map from their own threads.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    public CacheOperations.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final HashMap<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.solsazo.naghamat/files/audio_cache").getAbsolutePath();
    }

    /**
     * A name from the URI's hash with the URI's extension, e.g. "1a2b3c4d.mp3", made unique among
     * the other keys' names with a suffix ("1a2b3c4d_1.mp3").
     */
    public synchronized String generateFilename(String uri) {
        String path = uri.split("[?#]", 2)[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).toLowerCase(Locale.US) : "";
        if (!extension.matches("\\.[a-z0-9]{1,5}")) extension = "";
        String base = String.format(Locale.US, "%08x", uri.hashCode());
        String filename = base + extension;
        for (int i = 1; isUsedByOther(uri, filename); i++) filename = base + "_" + i + extension;
        return filename;
    }

    private boolean isUsedByOther(String key, String filename) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && filename.equals(entry.getValue().filename)) return true;
        }
        return false;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the item, or an empty item when the key is absent. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** The cache directory plus the item's file name, or "" when the item has none. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || TextUtils.isEmpty(item.filename)) return "";
        return new File(getDirectory(), item.filename).getAbsolutePath();
    }

    public synchronized CacheItem.ItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.ItemStatus.NONE;
    }

    public synchronized void setFilename(String key, String filename) {
        item(key).filename = filename;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setValue(String key, int value) {
        item(key).value = value;
    }

    /** The status listener hears only a real change, outside the map's lock. */
    public void setStatus(String key, CacheItem.ItemStatus status) {
        CacheOperations.StatusListener listener;
        synchronized (this) {
            CacheItem item = item(key);
            if (item.status == status) return;
            item.status = status;
            listener = statusListener;
        }
        if (listener != null) listener.onStatusChanged(key, status);
    }

    /**
     * Takes in the other map's items; at every caller it is the newer one, so its status and
     * value win. A downloaded file is kept once: a second file for the same key is deleted while
     * this map's file exists, otherwise it replaces this map's file.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        List<String> keys = new ArrayList<>();
        List<CacheItem> others = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                keys.add(entry.getKey());
                others.add(entry.getValue().copy());
            }
        }
        List<String[]> duplicates = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                CacheItem their = others.get(i);
                CacheItem mine = items.get(key);
                if (mine == null) {
                    items.put(key, their);
                    continue;
                }
                mine.status = their.status;
                mine.value = their.value;
                if (!their.downloaded) continue;
                if (mine.downloaded && !TextUtils.equals(mine.filename, their.filename) && new File(getPath(key)).exists()) {
                    duplicates.add(new String[] { key, new File(getDirectory(), their.filename).getAbsolutePath() });
                } else {
                    mine.filename = their.filename;
                    mine.downloaded = true;
                }
            }
        }
        for (String[] duplicate : duplicates) {
            boolean deleted = new File(duplicate[1]).delete();
            if (deleteListener != null) deleteListener.onDeleteResult(duplicate[0], duplicate[1], deleted);
        }
    }

    /** Adds the items of a cache file in the app's files (JSON: key -> item); FileNotFoundException when missing. */
    public void read(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            synchronized (this) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject entry = json.getJSONObject(key);
                    CacheItem item = new CacheItem();
                    item.filename = entry.optString("filename");
                    item.downloaded = entry.optBoolean("downloaded");
                    item.status = CacheItem.ItemStatus.valueOf(entry.optString("status", "NONE"));
                    item.value = entry.optInt("value");
                    items.put(key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /** Writes the cache file through a temporary file, so a failed write leaves the old one whole. */
    public void write(Context context, String filename) throws IOException {
        String text;
        synchronized (this) {
            try {
                JSONObject json = new JSONObject();
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("filename", item.filename)
                            .put("downloaded", item.downloaded).put("status", item.status.name()).put("value", item.value));
                }
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        String tempName = filename + ".tmp";
        OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }
}
