package com.pelverel.theoffspringlagulawas;

import android.content.Context;

import java.io.IOException;

// SKELETON: the playlist helper writes this class (shared/design/playlist.md).
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum AdvanceReason { MANUAL, AUTOMATIC }
    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    public String folder;
    public String activityClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public int size() { return 0; }
    public boolean isValidIndex(int index) { return false; }
    public AudioItem getItem(int index) { return null; }
    public String getUri(int index) { return null; }
    public int getCurrentIndex() { return -1; }
    public void setCurrentIndex(int index) { }
    public AudioItem getCurrentItem() { return null; }
    public boolean isCurrentIndex(int index) { return false; }
    public int indexOf(AudioItem item) { return -1; }
    public int indexOfUri(String uri) { return -1; }
    public void shuffle() { }
    public boolean advance(AdvanceReason reason) { return false; }
    public boolean previous() { return false; }
    public boolean isSameAs(Playlist other) { return false; }
    public boolean matches(Object other) { return this == other; }
    public boolean hasSameOrder(Playlist other) { return false; }
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) { return false; }
    public static void resetIds() { }

    public static class PlaylistExpander {
        public String path;
        public String activityClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        public PlaylistExpander(Context context) { }
        public PlaylistExpander(String id, String name) { path = id; }
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) { return this; }
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) { return this; }
        public Playlist build() { return null; }
        public void cancel() { }
        public boolean isCancelled() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }

    public static class PlaylistLoader {
        public enum LoadState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;

        public PlaylistLoader() { }
        public PlaylistLoader(Playlist playlist) { }
        public void open(Context context, String fileName) throws IOException { }
        public Playlist read(Context context) throws IOException { return null; }
        public void save(Context context, String fileName) throws IOException { }
        public boolean isCancelled() { return state == LoadState.CANCELLED; }
        public boolean hasFailed() { return state == LoadState.FAILED; }
        public boolean isLoading() { return false; }
        public boolean isSaving() { return false; }
    }
}
