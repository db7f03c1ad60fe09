/*
 * Holds one cache entry's mutable state, downloaded flag, file name and progress; empty() hands
 * back a single shared instance.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * One entry of an AudioCacheMap: the state of a URI's download and its cached file.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every caller of empty() gets this same object, so a write to its public fields is seen by
     * all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean downloaded = false;
    public String fileName = "";
    public int progress = 0;

    public static CacheItem empty() {
        return EMPTY;
    }
}
