/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) on the
 * IntentService worker thread, one queued intent at a time. Each outcome is sent as a local
 * broadcast whose action starts with ACTION_PREFIX. Each step also stores a PlaylistStatus name in
 * private SharedPreferences, so the static helpers can report progress from any ContextWrapper
 * without reaching the service. A successful load or expand replaces the static currentPlaylist,
 * which later expand and save jobs use as their input. Cancel intents are caught in onStartCommand
 * on the main thread, which sets flags and states that the worker checks.
 */
package com.pelverel.theoffspringlagulawas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio307785_PlaylistManager extends IntentService {
    /**
     * Ends with a dot so broadcast actions can be appended; getStatus and setStatus drop that last
     * character to name the preferences file.
     */
    private static final String ACTION_PREFIX = "com.pelverel.theoffspringlagulawas.Audio307785.PlaylistManager.";
    // Extras use a prefix without the "Audio307785" part.
    private static final String EXTRA_PREFIX = "com.pelverel.theoffspringlagulawas.PlaylistManager.";
    static final String ACTION_PLAYLIST_LOAD =
        ACTION_PREFIX +"action.LOAD";

    static final String EXTRA_FILENAME =
        EXTRA_PREFIX +"extra.FILENAME";
    /**
     * A value of zero or less disables the age check in loadPlaylist; if the extra is absent,
     * onHandleIntent uses 86400000 ms.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX +"extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives this service instance and is visible to getCurrentPlaylist; expand
     * and save jobs read it as their input.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcaster = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the value persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy set its state from the main thread to cancel
     * work running on the worker.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    public Audio307785_PlaylistManager() {
        super("Audio307785_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
                                   null,
                                   context,
                                   Audio307785_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 means the file is read whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only on a fresh read; otherwise returns null and leaves the reason in
     * status, except after a cancel, where status is left for onHandleIntent to set.
     */
    private Playlist loadPlaylist(String filename,
                                  long expiry_millis) {
        Playlist newPlaylist = null;
        // Stored in the field before open, so a cancel arriving meanwhile can mark this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the age.
                long nowMillis = System.currentTimeMillis();
                loader.open(this, filename);
                // Cancelled opens return null without setting a status; onHandleIntent then
                // decides which broadcast to send. Failed opens set ERROR_LOADING.
                if (loader.isCancelled()) {
                    return newPlaylist;
                }
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return newPlaylist;
                }
                long ageMillis = nowMillis - loader.timestamp;
                // Example: expiry 86400000 and timestamp 5000 ms before now gives age 5000, so the
                // file is read; a timestamp later than now gives a negative age, which counts as
                // STALE unless expiry is zero or less.
                if (expiry_millis <= 0 ||
                        (ageMillis >= 0 && ageMillis <= expiry_millis)) {
                    newPlaylist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent stores it in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(newPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the same preferences file that setStatus writes; UNKNOWN if no status was ever stored.
     * A stored name that matches no constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the input for later expand and save jobs without running a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Carries the status name on NOT_LOADED and ERROR broadcasts.
     */
    static final String EXTRA_STATUS =
        EXTRA_PREFIX +"extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX +"extra.PLAYLIST_ID";

    static final String ACTION_PLAYLIST_EXPAND =
        ACTION_PREFIX +"action.EXPAND";
    /**
     * These four extras hold string-array resource ids for expanding; a missing extra reads as 0.
     */
    static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX +"extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX +"extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX +"extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX +"extra.TRACK_TYPES_RES_ID";
    /**
     * Applied only when the filename extra is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX +"extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_PLAYLIST_SAVE =
        ACTION_PREFIX +"action.SAVE";
    static final String ACTION_PLAYLIST_CANCEL_LOAD_OR_EXPAND =
        ACTION_PREFIX +"action.CANCEL";

    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent later goes through this instance, so it must exist before
        // onHandleIntent runs.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; only a load, or a save not marked SAVING, has its loader
        // state forced to CANCELLED.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	// cancel loading
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();	// request cancel any in-progress expanding
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents are handled one after another in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // Stored first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist =
                        loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the result, so a playlist read just before a cancel arrived
                    // is discarded and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX +
                                "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // A null result leaves the reason that loadPlaylist set (NOT_FOUND, STALE
                        // or ERROR_LOADING) in status, and it is sent as EXTRA_STATUS.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX +
                            "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy, so the input stays fixed even if setCurrentPlaylist runs on
                // another thread during the expand.
                Playlist currentPlaylist =
                    Audio307785_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = currentPlaylist.id;
                final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a null filename with the flag true still gives true; savePlaylist then
                // reports ERROR_SAVING because the name is missing.
                boolean saveAfterExpanding =
                    (!"".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the input's id and name, and the next lines
                        // copy its activity class, source, shuffle and repeat modes.
                        expander = new Playlist.PlaylistExpander(
                            currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files =
                                resources.getStringArray(filesResId);
                            String[] titles =
                                resources.getStringArray(titlesResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] tracktypes =
                                resources.getStringArray(trackTypesResId);
                            expander.activityClassName = currentPlaylist.activityClassName;
                            expander.source = currentPlaylist.source;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;
                            playlist = expander.expand(files, titles,
                                descriptions, tracktypes).build();
                        }
                    }
                }
                // Checked before the result, so a cancel during expand beats a built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX +
                            "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field changes only after AudioService has been notified.
                        Audio307785_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Runs after the EXPANDED broadcast, so status then moves on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // May be null; savePlaylist reports that as ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_PLAYLIST_CANCEL_LOAD_OR_EXPAND.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_CANCEL_LOAD_OR_EXPAND.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which asks any pending or running expander to
                // cancel.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes to disk before returning, so getStatus called right afterwards sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads status from the field, so callers set the status before calling this; the filename and
     * playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX +
            "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * A null playlist or an empty or null name fails at once with ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        try {
            // Replaces the loader field, so a cancel request during the save targets this save
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PREFIX +
                    "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so callers need only a context and no
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }
}
