/*
 * Declares the callback that reports a key's new CacheItem state.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Marker type of the audio cache; AudioCacheService implements it.
 */
public interface CacheEntry {
    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
