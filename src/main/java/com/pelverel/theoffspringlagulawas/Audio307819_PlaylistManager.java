/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. Callers start the service with a request Intent
 * (createLoadIntent builds the load one), and onHandleIntent picks a branch by action: loads and
 * saves go through a Playlist.PlaylistLoader in loadPlaylist and savePlaylist, while expansion
 * builds a new playlist with a Playlist.PlaylistExpander. Each step records a PlaylistStatus in a
 * field and in shared preferences through setStatus, so the static isLoading, isSaving and
 * isExpanding checks can read progress from any ContextWrapper. A playlist that loads or expands
 * successfully is kept in a static field that getCurrentPlaylist and setCurrentPlaylist share. A
 * cancel request is caught in onStartCommand and flags the running loader and expander.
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

/* Loads, saves, and expands Playlists. Operations are requested using Intents
 * and always run on a background thread managed by this service, we'll
 * let you know when they finish. */
public class Audio307819_PlaylistManager extends IntentService {

    /**
     * Shared preferences file that holds the last status under PREF_STATUS, written by setStatus
     * and read back by readSavedStatus.
     */
    private static final String PREFS_NAME =
            "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Request actions matched in onHandleIntent; CANCEL is also matched in onStartCommand, which
     * runs before the request is queued behind other work.
     */
    private static final String ACTION_LOAD =
            "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them; ERROR carries a STATUS extra naming the failure.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR =
            "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action strings, so a receiver matching
     * getActionPrefix matches actions only, not these keys.
     */
    private static final String FILENAME =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME";
    /**
     * Oldest saved file a load accepts. createLoadIntent puts 0, which turns the age check off,
     * while a load Intent without this extra gets 86400000 ms (one day) in onHandleIntent.
     */
    private static final String MAX_AGE_MILLISECS =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance; replaced only after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the stored status, used to fill the STATUS extra of NOT_LOADED and ERROR
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Loader and expander are kept in fields so onStartCommand and onDestroy can mark the running
     * one cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

////////////////////////////////////////////////////////////////////////////////
/// LOAD                                                                    ///
////////////////////////////////////////////////////////////////////////////////
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit Intent aimed at this service. Max age 0 means loadPlaylist accepts a file of
        // any age.
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio307819_PlaylistManager.class);
        i.putExtra(FILENAME, fileName);
        i.putExtra(MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the read playlist, or null with the status explaining why: NOT_FOUND, STALE or
     * ERROR_LOADING, or unchanged when the loader reports itself cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            if (loader != null) {
                // Time is taken before opening, so the age is measured from the start of the
                // request rather than after the file is read.
                long startTime = System.currentTimeMillis();
                loader.open(this, fileName);
                // Returns null. A failed load is marked ERROR_LOADING, and a cancelled loader is
                // then reported as cancelled by onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) { setStatus(PlaylistStatus.ERROR_LOADING); }
                    return playlist;
                }
                // Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before
                // startTime, age exceeds the limit and the load ends STALE without reading. A
                // negative age, a timestamp later than the start, is treated as stale as well.
                long age = startTime - loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE); return null;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent stores it and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException fnfe) {
            // FileNotFoundException extends IOException, so this handler has to come first for a
            // missing file to end as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe1) {
            ioe1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

////////////////////////////////////////////////////////////////////////////////
/// STATUS                                                                  ///
////////////////////////////////////////////////////////////////////////////////
    static PlaylistStatus readSavedStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when preferences are unavailable or hold no status yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;  //fail safe default
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // Enum valueOf throws IllegalArgumentException if the stored name matches no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of every request and broadcast action string above.
     */
    public static String getActionPrefix() {
        return "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips the save and falls through to
        // ERROR_SAVING with an error broadcast; an IOException from save ends the same way after
        // its stack trace.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) { return; }
            try {
                loader.save(this, fileName);
                // On success the method returns after broadcasting SAVED, so the error path below
                // is reached only on failure or bad input.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME, fileName);
                // Broadcasts the Intent to local receivers
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioe1) { ioe1.printStackTrace(); }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
        return;
    }

////////////////////////////////////////////////////////////////////////////////
/// HELPER FUNCTIONS                                                        ///
////////////////////////////////////////////////////////////////////////////////
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so a readSavedStatus call right after this sees the new
        // value; each status change therefore costs a disk write on the worker thread.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field at send time, so each caller sets the
     * failure status before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent to local receivers
        broadcastManager.sendBroadcast(errorIntent);
        return;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio307819_PlaylistManager.readSavedStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and as saving in isSaving below.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus prefs = Audio307819_PlaylistManager.readSavedStatus(
                contextWrapper);
        return prefs == PlaylistStatus.LOADING ||
                prefs == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus prefs = Audio307819_PlaylistManager.readSavedStatus(
                contextWrapper);
        return prefs == PlaylistStatus.SAVING ||
                prefs == PlaylistStatus.EXPANDING;
    }


////////////////////////////////////////////////////////////////////////////////
/// BASIC SERVICE METHODS                                                   ///
////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any Intent is handled, since every branch of onHandleIntent broadcasts
        // through it.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    public Audio307819_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super("Audio307819_PlaylistManager");
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to run; otherwise a loader still loading or saving is marked
        // cancelled. A pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                // Cancel a load that is still in progress
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

////////////////////////////////////////////////////////////////////////////////
/// MAIN MESSAGE LOOP: each Intent is handled in turn on the worker thread  ////
////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!= null) {
            final String action = intent.getAction();
            //EXPAND a filtered version of the current Playlist
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistA = null;
                Playlist playlist;
                String fileName;
                boolean saveAfterExpanding;
                int filesId,titlesId,descId,trackTypesId;
                // Expansion works from the static current playlist; with none loaded it ends at
                // once as ERROR_EXPANDING.
                playlistA = currentPlaylist;
                if (playlistA == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The source id is kept so cancel and failure broadcasts below can still name the
                // playlist.
                String id = playlistA.id;
                // Each resource id defaults to 0 when its extra is missing.
                filesId =  intent.getIntExtra(FILES_RES_ID, 0);
                titlesId =  intent.getIntExtra(TITLES_RES_ID, 0);
                descId =  intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                trackTypesId =  intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                fileName = intent.getStringExtra(FILENAME);
                // Needs the flag and a file name that is not empty. A missing name gives null,
                // which passes this check; savePlaylist then rejects it and reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
                        SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived earlier stops the expand before any resource arrays are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistA.id);
                    return;
                }
                else if (playlistA == null) {
                    playlist = null;
                }
                else {
                    Resources res = getResources();
                    if (res == null) {
                        playlist = null;
                    }
                    else {
                        // The expander keeps the source playlist's id and name.
                        expander = new Playlist.PlaylistExpander(
                                playlistA.id, playlistA.name);
                        if (expander == null) {
                            playlist = null;
                        }
                        else {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            // The expander takes the current playlist's owner, source and modes; expand()
                            // turns the resource arrays into rows.
                            expander.activityClassName = playlistA.activityClassName;
                            expander.source = playlistA.source;
                            expander.shuffleMode = playlistA.shuffleMode;
                            expander.repeatMode = playlistA.repeatMode;
                            playlist =
                                    expander.expand(files,titles,descriptions,trackTypes).build();
                        }
                    }
                }
                // Cancellation during the expand wins over the result: it reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if (expander != null) {
                    if (expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the source playlist playlistA, while currentPlaylist and
                // the broadcast use the expanded one.
                AudioService.onPlaylistExpanded(playlistA);
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
                // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                // then SAVED or an ERROR.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, fileName);
                }
            } // ACTION_EXPAND

            // LOAD a playlist based on its known filename
            else if (ACTION_LOAD.equals(action)) {
                // Stored at once so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(FILENAME);
                // The one-day default applies only when the Intent has no max age extra.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

                // Validation
                if (fileName == null || "".equals(fileName)) {
                    // An empty or missing name ends as ERROR_LOADING without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the null result, so a cancelled load sends ERROR
                // with CANCELLED_LOADING rather than NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist == null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    i.putExtra(STATUS, status.name());
                    i.putExtra(FILENAME, fileName);
                    broadcastManager.sendBroadcast(i);
                    return;
                }
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The stored playlist changes only on success; a failed load leaves the
                    // previous one in place.
                    currentPlaylist = playlist;
                    i.putExtra(FILENAME, fileName);
                    i.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            } //ACTION_LOAD

            // SAVE a copy of the current Playlist to a file
            else if (ACTION_SAVE.equals(action)) {
                // Marks the request as SAVING before savePlaylist runs, so isSaving reports it;
                // savePlaylist sets the status again if it accepts the input.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            }
            // CANCEL is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {}
        }
        return;
    }

////////////////////////////////////////////////////////////////////////////////
/// SERVICE LIFECYCLE METHODS                                               ////
////////////////////////////////////////////////////////////////////////////////
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each Intent arrives, so the cancel flags and stopSelf act
        // right away instead of waiting behind the Intent being handled. The cancel Intent is
        // still handed to super and later reaches the CANCEL branch of onHandleIntent, which does
        // nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
