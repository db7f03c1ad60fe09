/*
 * Keeps the audio download index: an insertion-ordered map from track URI to a CacheItem holding
 * file path, state, downloaded flag and progress. Mutators create a missing entry on first use
 * through entryFor, so setting any field of an unknown key adds it. Readers get copies. State
 * changes go to statusCallback and replaced files to eventListener, both invoked after the lock is
 * released. writeTo and readFrom save and restore the index in a versioned binary format, and
 * mergeFrom overlays another map's entries.
 */
package com.pelverel.theoffspringlagulawas;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: URI key → CacheItem. Used from the main thread, the cache-sync tasks and the
 * saver, loader and updater threads, so every access holds the map's lock; the callbacks run
 * outside it.
 */
public class AudioCacheMap {
    public interface CacheFileDeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    /**
     * Written first by writeTo, and readFrom rejects any other number, so a change to the record
     * layout needs a new value here.
     */
    private static final int VERSION = 1;

    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    public CacheFileDeleteListener eventListener;
    public CacheEntry.CacheStatusCallback statusCallback;

    /**
     * Insertion order means writeTo saves entries in the order they were first added, and
     * mergeFrom appends new keys at the end while replacing existing ones in place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(CacheFileDeleteListener listener) {
        eventListener = listener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean isTracked(String key) {
        return contains(key);
    }

    /**
     * A copy of the entry, so readers on other threads see one consistent state.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() and adds no entry, unlike the setters.
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entryFor(key).state = state;
        }
        // Called outside the lock, so the callback's own work never holds up other threads using
        // the map.
        notifyStatus(key, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entryFor(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = entryFor(key);
            item.progress = progress;
            // The state is captured under the same lock, so the notification reports the state
            // that went with this progress value.
            state = item.state;
        }
        notifyStatus(key, state);
    }

    /**
     * An old file left at another path is deleted, and the result reported to eventListener.
     */
    public void setPath(String key, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = entryFor(key);
            oldPath = item.fileName;
            item.fileName = path;
        }
        // An empty old path, or one equal to the new path, leaves no separate file to remove;
        // moving from a/x to b/x deletes a/x and reports whether the delete succeeded.
        if (oldPath.length() > 0 && !oldPath.equals(path)) {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                boolean success = oldFile.delete();
                CacheFileDeleteListener listener = eventListener;
                if (listener != null) {
                    listener.onFileDeleted(key, oldPath, success);
                }
            }
        }
    }

    public String allocatePath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + (segment != null ? segment : "");
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.pelverel.theoffspringlagulawas/files/audio_cache";
    }

    /**
     * A tracked key gives its stored file name; otherwise the argument is treated as a path,
     * returned as is when absolute and resolved inside getDirectory() when relative.
     */
    public String getFilePath(String keyOrFileName) {
        synchronized (this) {
            CacheItem item = items.get(keyOrFileName);
            if (item != null) {
                return item.fileName;
            }
        }
        if (new File(keyOrFileName).isAbsolute()) {
            return keyOrFileName;
        }
        return getDirectory() + "/" + keyOrFileName;
    }

    public void mergeFrom(AudioCacheMap newer) {
        // Copies are taken under newer's lock and inserted under this map's lock, so the two locks
        // are never held together and two maps merging into each other at once cannot deadlock.
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (newer) {
            for (Map.Entry<String, CacheItem> entry : newer.items.entrySet()) {
                entries.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(VERSION);
        // Each record is the key, the file name and the state name as modified UTF-8, then the
        // downloaded flag and the progress int, in the order readFrom reads them.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
    }

    public static AudioCacheMap readFrom(DataInputStream in, CacheFileDeleteListener l) throws IOException {
        int version = in.readInt();
        if (version != VERSION) {
            throw new IOException("Unknown cache index version " + version);
        }
        AudioCacheMap map = new AudioCacheMap(l);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * The caller must hold the lock; an unknown key gets a fresh CacheItem stored for it, so
     * setters always have an entry to write.
     */
    private CacheItem entryFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        CacheEntry.CacheStatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.downloaded = item.downloaded;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}
