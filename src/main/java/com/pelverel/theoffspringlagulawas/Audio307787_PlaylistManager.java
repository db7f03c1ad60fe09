package com.pelverel.theoffspringlagulawas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An IntentService used to load, expand and save playlists. */
public class Audio307787_PlaylistManager extends IntentService {

    /**
     * Broadcast actions are built from this prefix too, so receivers that match them depend on it
     * staying the same.
     */
    private static final String ACTION_PREFIX = "com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager.";

    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX. Senders and receivers
     * must use these exact strings.
     */
    private static final String EXTRA_PREFIX = "com.pelverel.theoffspringlagulawas.PlaylistManager.";

    /** Name of the shared preferences file holding the manager's status. */
    private static final String PREFERENCES_NAME = "com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /** Intent action sent on successful completion of a load action. */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Intent action sent when a load action did not produce a playlist. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Intent action sent on successful completion of an expand action. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** Intent action sent on successful completion of an save action,
     * with the target file specified by the <code>EXTRA_FILENAME</code> extra. */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** Intent action sent after a failed or cancelled load, expand or save action. */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Extra used with the <code>ACTION_LOAD</code>, <code>ACTION_EXPAND</code> and
     * <code>ACTION_SAVE</code> actions to specify the filename of the playlist resource. */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX +  "extra.FILENAME";

    /** Extra used with the <code>ACTION_LOAD</code> action to specify the maximum age in
     * milliseconds for a loaded playlist to be considered fresh. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +  "extra.MAX_AGE_MILLISECS";

    /** Extra used with the <code>ACTION_EXPAND</code> action to specify its resource ID for
     * an array of strings representing the collection of files that comprise the given
     * loaded playlist. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /** Extra used with the <code>ACTION_EXPAND</code> action to specify its resource ID for
     * an array of strings representing the titles of the files that comprise the given
     * loaded playlist. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /** Extra used with the <code>ACTION_EXPAND</code> action to specify its resource ID for
     * an array of strings representing the descriptions of the files that comprise the given
     * loaded playlist. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /** Extra used with the <code>ACTION_EXPAND</code> action to specify its resource ID for
     * an array of strings representing the track type names of the files that comprise the given
     * loaded playlist. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /** Extra used with the <code>ACTION_EXPAND</code> action to specify whether an expanded
     * playlist should be saved immediately after expansion, in a location specified by the
     * EXTRA_FILENAME extra. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** Extra sent with the <code>BROADCAST_PLAYLIST_NOT_LOADED</code> and
     * <code>BROADCAST_ERROR</code> intents to specify the value of the manager's
     * current <code>PlaylistStatus</code> enum field at the time the broadcast
     * was sent. */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /** Extra sent with the <code>BROADCAST_PLAYLIST_LOADED</code>, <code>BROADCAST_PLAYLIST_EXPANDED</code>
     * and <code>BROADCAST_ERROR</code> intents to specify the playlist's ID. */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /** Variable referencing the last loaded playlist. */
    private static Playlist loadedPlaylist;

    /** Whether the service was cancelled by user interaction. */
    private volatile boolean cancelled;

    /**
     * setStatus mirrors this into shared preferences. Broadcasts from this instance read this
     * field, while the static query methods read the stored copy.
     */
    private volatile PlaylistStatus status;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread to
     * cancel work in progress, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Same cross-thread access as playlistLoader. Only an expand action sets it, and it is kept
     * after the expand finishes.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Creates an Audio307787_PlaylistManager. */
    public Audio307787_PlaylistManager() {
        // The name is given to the IntentService worker thread, which handles intents one at a
        // time.
        super("Audio307787_PlaylistManager");
        // Held only in memory. Nothing is stored until the first setStatus call, so
        // getStoredStatus keeps returning the previously stored value until then.
        status = PlaylistStatus.UNKNOWN;
    }

    /** Return an <code>Intent</code> for executing a "load" action
     * on the given file without a maximum age. */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio307787_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 means no age limit, so a playlist loaded through this intent is
        // always treated as fresh.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Load the specified playlist resource and return it, or <code>null</code> if the load failed. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;
        Playlist playlist = null;
        try {
            // Sampled before load, so the time load itself takes is not added to the playlist's
            // age.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);

            // These cases return null; a failed open sets ERROR_LOADING. onHandleIntent then
            // chooses between CANCELLED_LOADING and a not-loaded broadcast.
            if (playlistLoader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                return null;

            // Example: with timestamp 1,000,000 and now 1,500,000 the age is 500,000 ms, which is
            // fresh under the default limit of 86,400,000 ms.
            long ageMillis = now - playlistLoader.timestamp;
            // A limit of 0 or less accepts any age. With a positive limit, a negative age (a
            // timestamp later than now) counts as stale.
            if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before onHandleIntent checks for cancellation, so it
                // can receive a playlist that the manager then reports as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException fnfe) {
            // This catch must stay before the IOException one because FileNotFoundException is a
            // subclass; swapping them would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /** Return the manager's stored status. */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        // Returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null) {
            // The stored string must be a PlaylistStatus constant name, since valueOf throws
            // IllegalArgumentException for anything else.
            if (preferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** Set the loadedPlaylist variable to the given playlist. */
    static void setLoadedPlaylist(Playlist playlist) {
        // The field is static, so every service instance shares the playlist and it outlives this
        // instance while the process lives.
        loadedPlaylist = playlist;
    }

    /** Save the playlist to the given destination file. */
    private void savePlaylist(Playlist playlist, String filename) {
        // The do/while(false) block lets each invalid input break out to the shared ERROR_SAVING
        // path below.
        do {
            if (playlist == null)
                break;
            if (filename == null)
                break;
            if ("".equals(filename))
                break;
            // SAVING is set before the save starts so that onDestroy leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left by an earlier load, so onDestroy and ACTION_CANCEL act on
            // this one.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } while (false);
        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Set the current status of the manager. */
    private void setStatus(PlaylistStatus newStatus) {
        // The field changes before the preference write, so an error broadcast sent right after
        // carries the new status.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so getStoredStatus called after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /** Broadcast an intent to signal the current status as part of the processing of the
     * given filename or playlist ID. */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The constructor sets status and setStatus dereferences its argument, so status is never
        // null here.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /** Return the manager's current loaded playlist, or <code>null</code> if none has been loaded. */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /** Return whether the manager is currently expanding a playlist. */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Return whether the manager is currently loading or expanding a playlist. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /** Return whether the manager is currently saving or expanding a playlist. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, and every broadcast in this class goes
        // through broadcastManager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the load and expand tasks,
        // but not a save in progress.
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by writing its state directly. A save in progress is left
            // running.
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving())
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled even while status is SAVING.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents carry no action and are ignored.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Load a playlist resource.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, playlists older than 86,400,000 ms (24 hours) are reported as
            // stale.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            do {
                if (filename == null) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    break;
                }
                if ("".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    break;
                }

                // Blocks the worker thread until loading ends. A cancel that arrives meanwhile is
                // picked up by the check below.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation overrides whatever status loadPlaylist set, including FRESH, and
                // leaves loadedPlaylist unchanged.
                if ((cancelled)
                ||  ((playlistLoader != null) && (playlistLoader.isCancelled()))
                ||  ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    break;
                }

                if (playlist == null) {
                    // Could not load playlist, stop action.
                    final Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    messageIntent.putExtra(EXTRA_STATUS, status.name());
                    messageIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(messageIntent);
                    return;
                }

                final Intent messageIntent = new Intent();
                messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Only a successful, uncancelled load replaces the shared loaded playlist.
                loadedPlaylist = playlist;
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(messageIntent);
                // All done.
                return;
            } while (false);
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand the collection of the loaded playlist.
            // This requires having a loaded playlist.
            setStatus(PlaylistStatus.EXPANDING);

            // Get the loaded playlist to expand along with the expansion resource IDs
            // and save file location, in case it's required.
            Playlist playlistToExpand = loadedPlaylist;
            // Expand works only on the playlist left by an earlier load or expand. It never reads
            // the filename extra to load one.
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // All four IDs must name string-array resources. A missing extra defaults to 0,
            // getStringArray throws Resources.NotFoundException for it, and nothing here catches
            // that exception.
            final int filesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename      = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename disables saving. A null filename still requests a save, which
            // savePlaylist reports as ERROR_SAVING.
            boolean SaveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            do {
                // Initiate the expansion process, checking for cancellation.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                Resources resources = getResources();
                if (resources == null)
                    break;
                // Only id and name go to the constructor; the other metadata is copied field by
                // field below.
                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                if (playlistExpander == null)
                    break;
                String[] files   = resources.getStringArray(filesResId);
                String[] titles  = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes   = resources.getStringArray(trackTypesResId);

                // Copy the loaded playlist's owner, source and modes into the PlaylistExpander object.
                playlistExpander.activityClassName = playlistToExpand.activityClassName;
                playlistExpander.source = playlistToExpand.source;
                playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                playlistExpander.repeatMode = playlistToExpand.repeatMode;

                // onStartCommand or onDestroy may call cancel() while this runs; the check after
                // the block handles that case.
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            } while (false);

            // Cancellation is checked before the result, so a cancelled expander reports
            // CANCELLED_EXPANDING even if a playlist was built.
            if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlistToExpand);
                final Intent messageIntent = new Intent();
                messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Later actions such as ACTION_SAVE act on the expanded playlist.
                loadedPlaylist = expandedPlaylist;
                messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(messageIntent);
                // The save runs after the EXPANDED broadcast, so receivers see EXPANDED before any
                // save result.
                if (SaveAfter) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistToExpand.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Save the loaded playlist to the specified filename.
            setStatus(PlaylistStatus.SAVING);
            // A null loadedPlaylist or a missing filename ends in ERROR_SAVING from savePlaylist.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // another intent is still being handled on the worker thread.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Never reset on this instance, so every later check sees true until the service
                // is created again.
                cancelled = true;
                // Unlike onDestroy, this cancels the loader even while a save is running.
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
