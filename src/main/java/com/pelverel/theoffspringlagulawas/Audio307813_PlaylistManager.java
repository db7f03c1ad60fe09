/*
 * Runs playlist jobs as an IntentService: it loads a playlist from a file, expands it with track
 * arrays from app resources, saves it to a file, or cancels the running job, handling one queued
 * intent at a time on a worker thread. Each job records its progress in a status field and in
 * private SharedPreferences, so other components can poll it through the static helpers. Each job
 * also reports its outcome as a local broadcast carrying the filename, playlist id or status. The
 * playlist being worked on lives in a static field: LOAD sets it, EXPAND reads and replaces it,
 * and SAVE writes it out. CANCEL is acted on in onStartCommand on the main thread, where it flags
 * and stops the running loader or expander.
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

public class Audio307813_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.pelverel.theoffspringlagulawas";
    /**
     * Every action and broadcast name starts with this prefix, and the preferences file name is
     * derived from it.
     */
    private static final String ACTION_PREFIX = PACKAGE + ".Audio307813.PlaylistManager.";
    private static final String
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys use PACKAGE plus ".PlaylistManager.extra." rather than ACTION_PREFIX, so senders
     * and receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
    private static final String
            PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Drops the trailing dot of ACTION_PREFIX; getStatus and setStatus must both open this same
     * file or pollers would never see the status.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFS_EXTRA_STATUS = "STATUS";
    /**
     * Resource ids of the string arrays that EXPAND passes to the expander; a missing extra reads
     * as 0.
     */
    private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a CANCEL intent in onStartCommand and read by the worker between steps, so a
     * cancel takes effect even while a long job holds the queue.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so that the result of one intent is visible to the next one and to other components
     * in the same process.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when nothing has been
     * stored yet; stored values are always enum names written by setStatus, so valueOf can parse
     * them.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref
                = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPref != null) && (sharedPref.contains(PREFS_EXTRA_STATUS))) {
            result = PlaylistStatus.valueOf(
                    sharedPref.getString(PREFS_EXTRA_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The three helpers below read the persisted status, so they answer correctly even when called
     * from outside this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this intent is accepted whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent =
                new Intent(ACTION_LOAD, null, context, Audio307813_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(
                EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio307813_PlaylistManager() {
        super(Audio307813_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // delivered, so it is ready for the first job.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load, a loader save while another status is
        // current, or a pending or running expansion is cancelled when the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && ((playlistLoader.isLoading()) || (playlistLoader.isSaving()))) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                String filename;
                long maxAge;
                // Set first so pollers see LOADING even while the extras are read and the file
                // opened.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day counts as stale, as do
                // timestamps in the future.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading so that a cancel arriving mid-load wins: a playlist
                    // already read is dropped, not made current, and no LOADED broadcast is sent,
                    // even though loadPlaylist may already have set FRESH.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // loadPlaylist has already set the status (STALE, NOT_FOUND or
                        // ERROR_LOADING), and receivers get it in EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename skips loading entirely; the error broadcast then
                    // carries no filename if it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND depends on an earlier LOAD or setCurrentPlaylist; with no current
                // playlist it reports ERROR_EXPANDING with neither filename nor id.
                final Playlist unexpanded = getCurrentPlaylist();
                if (unexpanded != null) {
                    String unexpandedPlaylistId = unexpanded.id;
                    Playlist expanded = null;
                    // All four arrays are read from resources by these ids, so the caller must
                    // supply an id for each.
                    int
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still reaches
                    // savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion started ends the job here, with the
                    // status and error broadcast sent first.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null){
                        Resources resources = this.getResources();
                        if (resources != null) {
                            playlistExpander
                                    = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                            if (playlistExpander != null) {
                                String[]
                                        files, titles, descriptions;
                                String[] trackTypes;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander inherits the owner, source and modes of the unexpanded
                                // playlist.
                                playlistExpander.activityClassName = unexpanded.activityClassName;
                                playlistExpander.source =
                                        unexpanded.source;
                                playlistExpander.shuffleMode =
                                        unexpanded.shuffleMode;
                                playlistExpander.repeatMode = unexpanded.repeatMode;
                                // The arrays are passed in this order to expand, whose result
                                // build turns into the new playlist.
                                expanded = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation during expand takes precedence over any result; the id captured
                    // earlier is used because the current playlist may be replaced.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the playlist as it was before expansion,
                        // before the expanded one becomes current.
                        AudioService.onPlaylistExpanded(unexpanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs in the same intent, so SAVED or ERROR_SAVING follows
                        // EXPANDED and the expanded broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist checks for a missing current playlist or filename and reports
                // ERROR_SAVING with the filename it was given.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // waits behind the job in progress; that is why cancellation is done here.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent later,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Stored in the field, not a local, so onStartCommand and onDestroy can cancel this
        // loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long loadStartTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A cancelled open leaves the status at LOADING; onHandleIntent then sees the
                // loader cancelled and sets CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // nothing is loaded; a failed open is an error
                    if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long playlistDateUpdatedMillisecs
                            = playlistLoader.timestamp;
                    // Age is measured from when loading began, not from after open, so time spent
                    // opening does not count against the limit.
                    long playlistAge = loadStartTime - playlistDateUpdatedMillisecs;
                    // Example: with the default 86400000 ms and a timestamp 172800000 ms before
                    // loadStartTime, the age exceeds the limit, the status becomes STALE and null
                    // is returned without reading.
                    if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than a generic load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename falls through to the ERROR_SAVING
        // branch below.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field so a CANCEL or onDestroy can reach this save as well.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // The early return keeps a successful save from reaching the error status and
                    // broadcast at the end.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name always comes from the field, so the caller sets the specific error or
        // cancel status first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preferences so code in this service reads the new value
        // even if the write fails.
        this.status = status;
        SharedPreferences sharedPref
                = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PREFS_EXTRA_STATUS, status.name());
                // commit writes synchronously, so a poller calling getStatus right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

}
