package com.pelverel.theoffspringlagulawas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// SKELETON: the cache helper writes this class (shared/design/cache.md).
public class AudioCacheMap {
    public interface CacheFileDeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    public CacheFileDeleteListener eventListener;
    public CacheEntry.CacheStatusCallback statusCallback;

    public AudioCacheMap(CacheFileDeleteListener listener) {
        eventListener = listener;
    }

    public boolean contains(String key) { return false; }
    public boolean isTracked(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheItem.CacheState getState(String key) { return CacheItem.CacheState.NONE; }
    public void setState(String key, CacheItem.CacheState state) { }
    public void setDownloaded(String key, boolean downloaded) { }
    public void setProgress(String key, int progress) { }
    public void setPath(String key, String path) { }
    public String allocatePath(String key) { return ""; }
    public String getDirectory() { return ""; }
    public String getFilePath(String keyOrFileName) { return ""; }
    public void mergeFrom(AudioCacheMap newer) { }
    public void writeTo(DataOutputStream out) throws IOException { }
    public static AudioCacheMap readFrom(DataInputStream in, CacheFileDeleteListener l) throws IOException { return new AudioCacheMap(l); }
}
