/*
 * Offers item lookup by key and a callback for an item's status changes.
 */
package com.lordezo.abdelbasset;

/**
 * What the audio cache offers to its callers.
 */
public interface CacheOperations {

    CacheItem getItem(String key);

    interface StatusListener {
        void onStatusChanged(String cacheItemKey, CacheItem.Status newStatus);
    }
}
