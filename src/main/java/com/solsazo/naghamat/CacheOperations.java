/*
 * Declares the callback that hears of a cache entry's new status, keyed by string.
 */
package com.solsazo.naghamat;

public interface CacheOperations {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus newStatus);
    }
}
