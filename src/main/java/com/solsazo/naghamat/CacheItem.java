package com.solsazo.naghamat;

/**
 * One entry of an AudioCacheMap: the cache file name of a URI, whether that file is complete, the
 * item's status and a stored value (the playback position in milliseconds).
 */
public class CacheItem {
    public enum ItemStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String filename = "";
    public boolean downloaded;
    public ItemStatus status = ItemStatus.NONE;
    public int value;

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.downloaded = downloaded;
        item.status = status;
        item.value = value;
        return item;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
