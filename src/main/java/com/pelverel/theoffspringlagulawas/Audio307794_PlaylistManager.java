/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in a field and
 * also persists it in private SharedPreferences, so the static helpers can tell other components
 * whether work is in progress without binding to the service. Expanding and saving both work on
 * the static currentPlaylist, so a successful load or a setCurrentPlaylist call must come first. A
 * cancel request is caught in onStartCommand on the main thread, where it flags the running loader
 * or expander that the worker thread later checks.
 */
package com.pelverel.theoffspringlagulawas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class used to manage the APP's playlist.
 * It uses a dedicated background thread in order to load, expand and save playlists,
 * recording its progress as one of the statuses defined in {@link PlaylistStatus}.
 * Communication is done through local broadcasts.
 */
public class Audio307794_PlaylistManager extends IntentService {

    /**
     * The same prefix builds both the request actions and the broadcast actions, and
     * getActionPrefix exposes it so receivers can match them; extras use the separate
     * EXTRA_PREFIX.
     */
    static final String ACTION_PREFIX = "com.pelverel.theoffspringlagulawas.Audio307794.PlaylistManager.";
    /**
     * Name of the SharedPreferences file that holds the persisted status under PREF_KEY_STATUS,
     * read back by readStatus.
     */
    static final String PREFS_NAME = "com.pelverel.theoffspringlagulawas.Audio307794.PlaylistManager";
    static final String PREF_KEY_STATUS = "STATUS";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in the same
     * process get them.
     */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_PREFIX = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Value is in milliseconds; zero or less turns off the staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Each of these four extras must name a string-array resource, because the expand branch
     * passes them to getStringArray.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
     * main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by every load and save, and kept in a field so onStartCommand and onDestroy can
     * mark it CANCELLED while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent on the main thread, and checked by the worker thread before
     * loading results are reported and before expansion starts.
     */
    private volatile boolean cancelled = false;

    /**
     * The current playlist, shared between requests.
     */
    private static Playlist currentPlaylist;

    /**
     * The string names the worker thread; the UNKNOWN status is kept only in memory until the
     * first setStatus call persists a value.
     */
    public Audio307794_PlaylistManager() {
        super("Audio307794_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Will load a playlist with no age constraints from the given file name.
     * @param context
     * @param filename
     * @return the intent to be passed to {@link android.content.Context#startService(android.content.Intent)}
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        return new Intent(ACTION_LOAD, null,
                context, Audio307794_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE, 0L);
    }

    /**
     * Loads a saved playlist, unless it is older than the given maximum age (stale).
     * @param filename The name of the file to load
     * @param maxAge The maximum age of the file (last saved date); zero or less accepts any age
     * @return The loaded playlist
     * @see Playlist.PlaylistLoader#load
     */
    
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // A fresh loader for each load, kept in the field so a cancel request can reach it while
        // open or read runs.
        playlistStore = new Playlist.PlaylistLoader();

        if (null != playlistStore) {
            try {
                // The time is read before open, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // A cancelled or failed open returns null; a failed one sets ERROR_LOADING.
                if(playlistStore.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(playlistStore.isCancelled() || playlistStore.hasFailed())
                    return null;
                // For example, now 10,000,000 and timestamp 9,000,000 give an age of 1,000,000 ms,
                // which passes a 86,400,000 ms limit; a timestamp later than now gives a negative
                // age, which counts as stale whenever maxAge is positive.
                long age = now - playlistStore.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is read only when it is fresh, and AudioService hears of it
                    // before onHandleIntent sends the LOADED broadcast.
                    playlist = playlistStore.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // A null result covers stale, not found, failed and cancelled loads; the status set above
        // tells which one it was.
        return playlist;
    }


    /**
     * Falls back to UNKNOWN when nothing has been persisted yet; valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(null != preferences && preferences.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the Intent action prefix for communicating
     * @return A String applicable as a prefix to broadcast/receive actions
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Caches the given playlist as the current one.
     * @param playlist
     */

    static void setCurrentPlaylist(Playlist playlist) {
        // Seeds the playlist that the EXPAND and SAVE requests work on, so they can run without a
        // LOAD first.
        Audio307794_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (null == playlistStore) {
                return;
            }
            try {
                // The success path returns early, so the error tail runs only for invalid input or
                // an IOException.
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(loadedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is persisted before the next step runs, and
     * the static readers see it even after the service is gone.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if(null != editor) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message with the given filename and/or playlist ID if applicable.
     * Status is the one set by a call to {@link #setStatus(PlaylistStatus)}
     * @param filename The filename associated with the playlist error, can be null
     * @param playlistId The id of the faulty playlist, can be null
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so callers set the failure status before calling
        // this.
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if(null != filename)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if(null != playlistId)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving also counts it as saving, because an expand
     * can end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every branch of onHandleIntent broadcasts
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a save that is under way is not
        // marked cancelled when the service is destroyed.
        if(status != PlaylistStatus.SAVING && null != playlistStore
                && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Only an expander that is pending or running is cancelled; a finished one is left
        // untouched.
        if(null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles all intents relative to playlist management:
     * Load, if exists
     * Expand the current playlist into tracks through the PlaylistExpander
     * Save, whatever the origin
     * Results and errors are reported as local broadcasts.
     *
     * @param intent Invoking intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86,400,000 ms, which is 24 hours;
                // createLoadIntent always sends 0, which accepts any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel is detected by the service flag, by the loader state or by the
                    // expander state, and any one of them turns the result into CANCELLED_LOADING.
                    if (!cancelled && (null == playlistStore || !playlistStore.isCancelled())
                            && (null == playlistExpander || !playlistExpander.isCancelled())) {
                        if (null != playlist) {
                            if (null != playlist) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only when a load succeeds, so a
                                // failed or stale load leaves the previous playlist in place for
                                // EXPAND and SAVE.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        // No playlist was loaded; report the status to the listeners.
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistIntent);
                        return;
                    }
                    // A cancelled load is reported as an error carrying the filename, even if a
                    // playlist was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Reached only when the filename extra is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is copied to a local, so a concurrent setCurrentPlaylist cannot
                // swap it while this branch uses it.
                Playlist playlistIdsOnly = currentPlaylist;
                if (null != playlistIdsOnly) {
                    String playlistId = playlistIdsOnly.id;
                    Playlist expandedPlaylist = null;
                    Resources resources;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set, but savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpand =
                            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion starts is reported with the playlist
                    // id, and nothing is expanded.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdsOnly.id);
                        return;
                    } else if (null != playlistIdsOnly
                            && null != (resources = getResources())) {
                        // Stored in the field so that onStartCommand and onDestroy can cancel the
                        // expansion while it runs.
                        playlistExpander = new Playlist.PlaylistExpander(playlistIdsOnly.id, playlistIdsOnly.name);
                        if(null != playlistExpander) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descs = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the owner, source, shuffle and repeat modes of
                            // the loaded one.
                            playlistExpander.activityClassName = playlistIdsOnly.activityClassName;
                            playlistExpander.source = playlistIdsOnly.source;
                            playlistExpander.shuffleMode = playlistIdsOnly.shuffleMode;
                            playlistExpander.repeatMode = playlistIdsOnly.repeatMode;
                            expandedPlaylist = playlistExpander.expand(files, titles, descs, types).build();
                        }
                    }
                    // Cancellation is checked after expand returns, so a cancel during expansion
                    // wins over any playlist that was built.
                    if(null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the unexpanded playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(playlistIdsOnly);
                        if (null != expandedPlaylist) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, SAVE requests and later expansions use the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        if(saveAfterExpand) {
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast, moving the status on to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // No playlist has been loaded or set, so there is nothing to expand and the error
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect at once instead of waiting behind
        // the intent the worker is handling.
        if(null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(null != playlistStore) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(null != playlistExpander) {
                playlistExpander.cancel();
            }
            // stopSelf ends the service once its queue is done, and onDestroy then cancels
            // whatever loader or expander is still active.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and it does nothing when
        // onHandleIntent later reaches it.
        return super.onStartCommand(intent, flags, startId);
    }
}
