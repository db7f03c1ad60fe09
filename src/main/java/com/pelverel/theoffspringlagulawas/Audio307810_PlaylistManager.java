/*
 * An IntentService that loads a playlist from a file, expands it from string-array resources, or
 * saves it, handling one request at a time on its worker thread. Each step writes a status to
 * shared preferences, so static helpers such as getStatus and isExpanding can read progress from
 * any context, and every outcome is reported as a local broadcast. The static lastPlaylist links
 * the actions: a load stores its result there, while expand and save work on whatever it holds, so
 * they need a prior load or a call to setLastPlaylist. A cancel request is handled in
 * onStartCommand, which sets a volatile flag and stops the current loader or expander.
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

public class Audio307810_PlaylistManager extends IntentService {

    /**
     * Broadcast intent to report that a playlist was loaded.
     */
    public final static String ACTION_PLAYLIST_LOADED = "com.pelverel.theoffspringlagulawas.Audio307810.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast intent to report that a playlist was expanded.
     */
    public final static String ACTION_PLAYLIST_EXPANDED = "com.pelverel.theoffspringlagulawas.Audio307810.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast intent to report that a playlist was saved.
     */
    public final static String ACTION_PLAYLIST_SAVED = "com.pelverel.theoffspringlagulawas.Audio307810.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast intent to report error.
     */
    public final static String ACTION_ERROR = "com.pelverel.theoffspringlagulawas.Audio307810.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast intent to report that the playlist could not be loaded.
     */
    public final static String ACTION_PLAYLIST_NOT_LOADED = "com.pelverel.theoffspringlagulawas.Audio307810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Ends with a dot so that action names can be appended. PREFS_PLAYLIST_MANAGER reuses this
     * value minus that trailing dot as the preferences file name.
     */
    private final static String ACTION_PREFIX = "com.pelverel.theoffspringlagulawas.Audio307810.PlaylistManager.";

    // prefix of the intent extra keys
    private final static String EXTRA_PREFIX = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.";

    /**
     * Intent action for loading a playlist.
     */
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Intent action for saving a playlist.
     */
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Intent action for cancelling the current work.
     */
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent action for expanding a playlist.
     */
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Extra key for filename.
     */
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Extra key for the maximum playlist age in milliseconds.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Extra key for files array resource ID.
     */
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Extra key for titles array resource ID.
     */
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Extra key for playlist ID.
     */
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Extra key for save after expanding flag.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Extra key for descriptions array resource ID.
     */
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Extra key for track types array resource ID.
     */
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Extra key for manager status.
     */
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // shared preferences ID
    private final static String PREFS_PLAYLIST_MANAGER = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    // key of the manager status in shared preferences
    private final static String PREFS_KEY_STATUS = "STATUS";

    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status last written by setStatus. broadcastError and onDestroy read
     * it, while the static helpers read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader for the current load or save. onStartCommand and onDestroy mark it cancelled from
     * another thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander from the latest expand request. The load branch also checks it for cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    public Audio307810_PlaylistManager() {
        super("Audio307810_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist. Omitting the extra would
     * instead give the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Audio307810_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or finds no file, leaving the
     * reason in status for the caller's broadcast. On a cancel that is not a failure, the status
     * stays LOADING, and onHandleIntent then reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open, so the time spent opening the file does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();

                loader.open(this, filename);

                // stop early if the loader was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return p;
                }

                // check file age if specified
                final long age = now - loader.timestamp;
                // A negative age, meaning a timestamp in the future, also counts as stale.
                // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age
                // exceeds the limit and STALE is returned with no read.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return p;
                }

                // read the playlist
                p = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(p);
            } catch (final FileNotFoundException fnfe) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is its subclass, so a missing file is reported as NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Reads the persisted status, so it reflects the last status written by any instance, and
     * returns UNKNOWN if none was stored. valueOf would throw for a string that is not a constant
     * name, but setStatus stores only name() values.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus ss = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            ss = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return ss;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * ok becomes true only after save returns without an IOException. A null playlist, a null or
     * empty filename, or an I/O failure all lead to ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean ok = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    ok = true;

                    // broadcast that the playlist was saved
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and the preferences. commit writes synchronously, so the new status
     * is stored before the broadcast that usually follows.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Puts the current status in the extras, so callers must call setStatus first. A null filename
     * or playlist ID is simply left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other is-helpers below, this reads the persisted status, not the field of a running
     * instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it is ready before any intent reaches onHandleIntent, which uses it for
        // every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted on destroy. Only a load or save that is still
        // running while the status is something other than SAVING gets marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // request the loader to cancel
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;;
            }
        }

        // A running or pending expansion is always cancelled, whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();;
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, in the order they arrived.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the
                // intent has no max-age extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist p = loadPlaylist(filename, maxAgeMillis);

                    // if cancelled
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null) && expander.isCancelled()) {
                        // Checks the flag, the loader state, and any expander left by an earlier
                        // expand in this instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            // broadcast that the playlist was loaded
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that calls getLastPlaylist
                            // already sees the new playlist.
                            lastPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // broadcast that the playlist was not loaded
                        final Intent i = new Intent();
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename ends here. The error broadcast then has no filename
                    // extra when the filename was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the last loaded or set playlist. With none, the request ends with
                // ERROR_EXPANDING and an error broadcast without a playlist ID.
                Playlist p = lastPlaylist;
                String playlistID = null;
                Playlist expandedPlaylist = null;

                if (p != null) {
                    playlistID = p.id;

                    // Each missing resource-ID extra defaults to 0, so callers must supply all
                    // four array IDs.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string check. If the save flag is set,
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends the request here, without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);

                                // Carries over settings from the source playlist that the expander
                                // constructor does not take.
                                expander.activityClassName = p.activityClassName;
                                expander.source = p.source;
                                expander.shuffleMode = p.shuffleMode;
                                expander.repeatMode = p.repeatMode;

                                final Playlist playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                expandedPlaylist = playlist;
                            }
                        }
                    }

                    // if expander was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify audio service
                        AudioService.onPlaylistExpanded(p);

                        if (expandedPlaylist != null) {
                            // broadcast that the playlist was expanded
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            p = expandedPlaylist;
                            // Later save and expand requests will act on the expanded playlist.
                            lastPlaylist = p;
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // The save runs on this same worker thread after the expanded broadcast.
                        // Its own status and broadcast follow the EXPANDED ones.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only if its arguments are valid. Otherwise it
                // moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist p = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // ask loader and expander to stop
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // force finish
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
