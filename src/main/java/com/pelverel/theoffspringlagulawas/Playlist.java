/*
 * Models one screen's tracks as a fixed AudioItem array plus a current row, shuffle and repeat
 * modes, and a stored play order walked by advance() and previous(). PlaylistExpander builds an
 * instance from parallel resource arrays, fetching podcast feeds in place of their rows; expand()
 * must finish before build(). PlaylistLoader stores the whole state as one versioned JSON object
 * in a private file and loads it through open() then read(). Threads sharing an instance stay
 * consistent because the order array is always replaced whole, never edited in place.
 */
package com.pelverel.theoffspringlagulawas;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's track list. Rows keep their resource order; when shuffled, a separate play order
 * decides which row comes next. One instance may be shared by a screen, the cache-sync task and
 * AudioService, so every mutation is a single assignment of an immutable value.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    /** AUTOMATIC: AudioService on track completion; MANUAL: the user's next button. */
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

    /**
     * Fixed at construction and never replaced; only the order and the current row change.
     */
    private final AudioItem[] items;
    /** Row indexes in shuffled play order; a permutation of the rows. */
    private volatile int[] order;
    /**
     * -1 means no current row; advance() and previous() then move to the first row of the play
     * order.
     */
    private volatile int currentIndex = -1;

    private Playlist(AudioItem[] items, int[] order) {
        this.items = items;
        this.order = order;
    }

    /**
     * For example, size 3 gives [0,1,2]. This order is used for sequential play and for every
     * newly built list.
     */
    private static int[] identityOrder(int size) {
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }

    public int size() {
        return items.length;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.length;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items[index] : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items[index].uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return item == null ? -1 : indexOfUri(item.uri);
    }

    /**
     * Compares by equals and returns the first match, so a URI that appears twice always resolves
     * to its first row.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new play order. The current row stays current and comes first, so every other row
     * plays after it.
     */
    public void shuffle() {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            rows.add(i);
        }
        Collections.shuffle(rows);
        int current = currentIndex;
        if (isValidIndex(current)) {
            // Removes by value, not position: Integer.valueOf picks remove(Object) over
            // remove(int).
            rows.remove(Integer.valueOf(current));
            // For example, with 4 rows and current row 2, a draw of [3,2,0,1] becomes [3,0,1] and
            // then [2,3,0,1].
            rows.add(0, current);
        }
        int[] newOrder = new int[rows.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = rows.get(i);
        }
        // The array is filled first and assigned in one step, so a reader never sees a half-built
        // order.
        order = newOrder;
    }

    private int[] playOrder() {
        // Switching to SEQUENTIAL needs no reshuffle, and switching back reuses the last stored
        // order, which is identity until shuffle() is called.
        return shuffleMode == ShuffleMode.SHUFFLE ? order : identityOrder(items.length);
    }

    private static int positionOf(int[] playOrder, int row) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == row) {
                return i;
            }
        }
        // -1 when the row is absent, including when it is -1.
        return -1;
    }

    /**
     * Moves to the next row of the play order; without a current row, to the first. Past the last
     * row it wraps under ALL_TRACKS and otherwise stays and returns false. A track completion under
     * ONE_TRACK keeps the current row.
     */
    public boolean advance(AdvanceReason reason) {
        // Taken once, so a concurrent shuffle() cannot change the order halfway through this call.
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        int position = positionOf(playOrder, currentIndex);
        if (position < 0) {
            currentIndex = playOrder[0];
        } else if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        } else if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[0];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Mirrors advance(MANUAL): the row before the current one, wrapping to the last under
     * ALL_TRACKS.
     */
    public boolean previous() {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        int position = positionOf(playOrder, currentIndex);
        if (position < 0) {
            currentIndex = playOrder[0];
        } else if (position > 0) {
            // Unlike advance(), ONE_TRACK has no special case here. With order [2,3,0,1], current
            // row 3 goes to row 2.
            currentIndex = playOrder[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[playOrder.length - 1];
        } else {
            return false;
        }
        return true;
    }

    /** The same list by its key, even after a reload or re-expansion. */
    public boolean isSameAs(Playlist other) {
        // Needs a non-null id on this object; other may be null.
        return other != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same object, or the same list in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares the stored shuffle order even while in SEQUENTIAL mode, where that order is not
        // the one being played.
        return this == other || (isSameAs(other) && Arrays.equals(order, other.order));
    }

    /** True when some row is a podcast feed with an address, i.e. expanding would fetch it. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // Stops at the shorter array; rows with an empty file entry are not counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.PODCAST_FEED.name().equals(types[i]) && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Ids are the fixed playlist keys, so there is nothing to reset. */
    public static void resetIds() {
    }

    /**
     * Builds a Playlist from the four parallel track arrays; podcast feed rows are fetched and
     * replaced by their episodes.
     */
    public static class PlaylistExpander {
        public String path;
        public String activityClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final String name;
        /**
         * Replaced in one assignment when expand() completes, so other threads see either no rows
         * or the full list.
         */
        private volatile AudioItem[] rows = new AudioItem[0];
        /**
         * These flags are read from other threads to follow progress; started stays true once
         * expand() begins.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
            this.name = null;
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId),
                          resources.getStringArray(titlesResId),
                          resources.getStringArray(descriptionsResId),
                          resources.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // Runs on the caller's thread and blocks on every feed fetch. Android's
            // network-on-main-thread check means this must run off the main thread when feeds are
            // present.
            started = true;
            running = true;
            List<AudioItem> items = new ArrayList<>();
            try {
                // Walks the four arrays in parallel by the length of files, so the other three
                // must be at least as long. A cancel stops the walk before the next row.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PODCAST_FEED) {
                        items.addAll(fetchFeed(files[i]));
                    } else {
                        // Resource rows carry no artist, album or year, so those fields are "".
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], "", "", "", type));
                    }
                }
                // Skipped when a feed throws; rows then stay as they were and failed makes build()
                // return null.
                rows = items.toArray(new AudioItem[0]);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** One REMOTE item per RSS item that has an enclosure URL. */
        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the XML declaration.
                parser.setInput(in, null);
                boolean inItem = false;
                String enclosure = null;
                String title = null;
                String description = null;
                for (int event = parser.getEventType();
                     event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    // getName() is null for text events; the comparisons put the literal first, so
                    // null simply fails them.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Cleared at each item start so one episode's fields never carry into
                            // the next. Channel-level title and description are ignored because
                            // inItem is false there.
                            enclosure = title = description = null;
                        } else if (inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if (inItem && "title".equals(tag)) {
                            // nextText() leaves the parser on this element's END_TAG, and the
                            // loop's next() continues from there.
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // An item without a non-empty enclosure URL is dropped.
                        if (enclosure != null && !enclosure.isEmpty()) {
                            episodes.add(new AudioItem(enclosure, title, description, "", "", "",
                                                       AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }

        /** Null when cancelled or when a feed could not be read. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            AudioItem[] items = rows;
            // Uses path as both id and folder and starts with no current row.
            Playlist playlist = new Playlist(items, identityOrder(items.length));
            playlist.id = path;
            playlist.folder = path;
            playlist.name = name;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            // A null mode keeps the defaults, SEQUENTIAL and OFF.
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only until expand() is first called, whatever its outcome.
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files. A load calls open()
     * (header and timestamp) and then read(); a save calls save().
     */
    public static class PlaylistLoader {
        /**
         * CANCELLED is sticky: moveTo() never leaves it, so a cancel during any step survives the
         * later state changes.
         */
        public enum LoadState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * A file written with any other version is rejected by open() as FAILED.
         */
        private static final int VERSION = 1;

        /** Managers write CANCELLED from the main thread. */
        public volatile LoadState state = LoadState.PENDING;
        /** Save time in ms: set by open() from the file. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set only by a successful open(); read() depends on it.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this.playlist = null;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Sets the next state unless a cancel came in meanwhile. */
        private void moveTo(LoadState next) {
            if (state != LoadState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads the file and its header. A missing file throws FileNotFoundException; a bad header
         * sets FAILED without throwing.
         */
        public void open(Context context, String fileName) throws IOException {
            moveTo(LoadState.LOADING);
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops early once cancelled; the partial text is then discarded by the check
                // after the loop.
                for (int n = in.read(buffer); n >= 0 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject header = new JSONObject(text);
                if (header.getInt("version") != VERSION) {
                    moveTo(LoadState.FAILED);
                    return;
                }
                timestamp = header.getLong("timestamp");
                json = header;
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
            }
        }

        /** The playlist of the opened file; null when cancelled. */
        public Playlist read(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            try {
                // The type field is required through getString and valueOf; the other item fields
                // fall back to "" through optString.
                JSONArray itemArray = json.getJSONArray("items");
                AudioItem[] items = new AudioItem[itemArray.length()];
                for (int i = 0; i < items.length; i++) {
                    JSONObject item = itemArray.getJSONObject(i);
                    items[i] = new AudioItem(item.optString("uri"), item.optString("title"),
                                             item.optString("description"), item.optString("artist"),
                                             item.optString("album"), item.optString("year"),
                                             AudioItem.TrackType.valueOf(item.getString("type")));
                }
                JSONArray orderArray = json.getJSONArray("order");
                int[] order = new int[orderArray.length()];
                for (int i = 0; i < order.length; i++) {
                    order[i] = orderArray.getInt(i);
                }
                Playlist loaded = new Playlist(items, order);
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                // Android's JSONObject.put with a null value removes the key, so a playlist saved
                // with no source has no "source" entry and loads with null.
                if (json.has("source")) {
                    loaded.source = PlaylistSource.valueOf(json.getString("source"));
                }
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                // The current row and the order are taken as stored, with no check against the
                // item count.
                loaded.currentIndex = json.getInt("currentIndex");
                moveTo(LoadState.LOADED);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Needs the constructor that takes a Playlist; the no-argument one is for loading only.
         */
        public void save(Context context, String fileName) throws IOException {
            moveTo(LoadState.SAVING);
            // MODE_PRIVATE without MODE_APPEND replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject file = new JSONObject();
                long now = System.currentTimeMillis();
                file.put("version", VERSION);
                // Written with the save time, which open() later reads back into timestamp.
                file.put("timestamp", now);
                file.put("id", playlist.id);
                file.put("name", playlist.name);
                file.put("folder", playlist.folder);
                file.put("activityClassName", playlist.activityClassName);
                // A null source removes the key here, and read() relies on that through its
                // has("source") check.
                file.put("source", playlist.source == null ? null : playlist.source.name());
                file.put("shuffleMode", playlist.shuffleMode.name());
                file.put("repeatMode", playlist.repeatMode.name());
                file.put("playbackState", playlist.playbackState.name());
                file.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                // Reads the private fields directly, which a nested class may do; the stored
                // shuffle order is saved even in SEQUENTIAL mode.
                for (int row : playlist.order) {
                    order.put(row);
                }
                file.put("order", order);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("type", audioItem.type.name());
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    items.put(item);
                }
                file.put("items", items);
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                moveTo(LoadState.SAVED);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
