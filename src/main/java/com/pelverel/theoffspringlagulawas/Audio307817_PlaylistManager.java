/*
 * Runs playlist loading, expanding and saving as queued background work in an IntentService, one
 * intent at a time on its worker thread, and reports each outcome by local broadcast. A LOAD
 * intent reads a playlist file and, if it is fresh enough, makes it the shared static current
 * playlist; an EXPAND intent builds a fuller playlist from that current playlist plus four
 * string-array resources and can then save it; a SAVE intent writes the current playlist to a
 * file. Every step records a PlaylistStatus in both a field and SharedPreferences, so other
 * components can poll it through the static is* helpers. A CANCEL intent is handled at once in
 * onStartCommand on the calling thread, flagging the loader, the expander and the service so the
 * running work stops early.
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

public class Audio307817_PlaylistManager extends IntentService {
    // Playlist file loading/parsing
    private volatile Playlist.PlaylistLoader loader = null;
    // Playlist expander
    private volatile  Playlist.PlaylistExpander expander = null;
    // Status of loader/expander
    private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Local broadcaster
    private LocalBroadcastManager broadcaster = null;
    // Signal to cancel processing
    private   volatile boolean cancelled = false;

    // the current playlist
    private static Playlist currentPlaylist = null;

    /**
     * Also used as the SharedPreferences file name, and as the prefix of every broadcast and
     * action string below.
     */
    static final String PLAYLIST_NAME = "com.pelverel.theoffspringlagulawas.Audio307817.PlaylistManager";
    // Key of the status in SharedPreferences
    private static final String STATUS_PREF = "STATUS";
    // Broadcast events
    private static final String PLAYLIST_MANAGER_BROADCAST = PLAYLIST_NAME + ".broadcast.";
    private static final String PLAYLIST_LOADED_BROADCAST =
            PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_SAVED";
    /**
     * Sent for failures and cancellations; it always carries STATUS_EXTRA and adds the filename or
     * playlist id only when they are non-null.
     */
    private static final String ERROR_BROADCAST = PLAYLIST_MANAGER_BROADCAST + "ERROR";
    // Intent actions
    private static final String PLAYLIST_MANAGER_ACTION = PLAYLIST_NAME + ".action.";

    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION + "LOAD";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION + "SAVE";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION + "EXPAND";
    /**
     * Never reaches onHandleIntent as a real task: onStartCommand acts on it first, and the queued
     * copy matches no branch there.
     */
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION + "CANCEL";
    // Intent extras
    private static final String PLAYLIST_MANAGER_EXTRA = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.";
    /**
     * Resource ids of string arrays, read by EXPAND with a default of 0 when absent.
     */
    public static final String FILES_RES_ID_EXTRA = PLAYLIST_MANAGER_EXTRA + "FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = PLAYLIST_MANAGER_EXTRA + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA =
            PLAYLIST_MANAGER_EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA =
            PLAYLIST_MANAGER_EXTRA + "TRACK_TYPES_RES_ID";
    public static final String FILENAME_EXTRA = PLAYLIST_MANAGER_EXTRA + "FILENAME";
    public static final String PLAYLIST_ID_EXTRA = PLAYLIST_MANAGER_EXTRA + "PLAYLIST_ID";
    /**
     * Private, so only createLoadIntent can set it; any other LOAD intent gets the one-day default
     * in onHandleIntent.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA =
            PLAYLIST_MANAGER_EXTRA + "MAX_AGE_MILLISECS";
    public static final String STATUS_EXTRA = PLAYLIST_MANAGER_EXTRA + "STATUS";

    /**
     * Honoured only when the EXPAND intent's filename is not the empty string.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA =
            PLAYLIST_MANAGER_EXTRA + "SAVE_AFTER_EXPANDING";

    public Audio307817_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super(Audio307817_PlaylistManager.class.getSimpleName());
    }

    // Creates an intent for loading the playlist
    static Intent createLoadIntent(final Context ctx, final String filename) {
        // Targets this service explicitly, so startService with this intent queues an ACTION_LOAD
        // for onHandleIntent.
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio307817_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 loads the playlist even if it's stale
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    // Loads the playlist from the specified filename
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Runs on the worker thread and returns null on cancel, staleness, a missing file or an IO
        // error, leaving the reason in status; on success it also notifies AudioService before
        // returning.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long callTime = System.currentTimeMillis();
                loader.open(this, filename);
                // On cancel or failure null is returned; a failure sets ERROR_LOADING.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // If the loader reports cancellation, status is left at LOADING here and
                // onHandleIntent later turns it into CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Ensure freshness
                    final long lastModified = loader.timestamp;
                    final long age = callTime - lastModified;
                    // A max age of 0 or less skips the check; otherwise the age must fall in
                    // 0..maxAge, e.g. callTime 10000 and timestamp 4000 give age 6000, which is
                    // STALE for maxAge 5000 but FRESH for 7000, and a timestamp later than
                    // callTime gives a negative age and is also STALE.
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file is told
                // apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Reads the status of the PlaylistManager from SharedPreferences
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        // Returns UNKNOWN when the key has never been written, e.g. before the service has handled
        // any intent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                final String statusName = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                // Maps the stored enum name, as written by setStatus, back to its constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        // Both the broadcast and the action strings start with this prefix; the extra keys use a
        // different one.
        return PLAYLIST_NAME + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets other code set the playlist that EXPAND and SAVE work on without going through a
        // LOAD.
        currentPlaylist = playlist;
    }

    // Saves the playlist to the specified file
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist (no prior load) or a missing or empty filename ends as ERROR_SAVING
        // without touching the disk.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader from an earlier load, so a CANCEL now flags this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast locally
                    final Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME_EXTRA, filename);
                    // Sent only after save returns without an exception, so receivers can take the
                    // file as written.
                    broadcaster.sendBroadcast(intent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Sets the status of this PlaylistManager in SharedPreferences
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // commit writes synchronously, so a readStatus call made right after a setStatus sees the
        // new value.
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(STATUS_PREF, playlistStatus.name());
                ed.commit();
            }
        }
    }

    // Broadcasts an error
    private void broadcastError(final String filename, final String playlistId) {
        // Takes status from the field, so callers set the failure status first; for example a
        // failed save sends ERROR_SAVING with the filename.
        final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    // Returns the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Is the PlaylistManager expanding?
    static boolean isExpanding(final ContextWrapper cw) {
        // Reads SharedPreferences rather than the field, so it can be called with any
        // ContextWrapper, not just this service.
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    // Is the PlaylistManager loading or expanding?
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // Is the PlaylistManager saving or expanding?
    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because broadcasts need a Context; every send in this class relies on this
        // having run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active save is not flagged as cancelled here; other active loader work, and any
        // pending or running expansion, is.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            // Intents arrive one at a time on the worker thread, so a LOAD, EXPAND and SAVE never
            // overlap inside one service instance.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Only intents that lack the extra use the one-day default; createLoadIntent
                // always passes 0, which disables the age check.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000L * 60L * 60L * 24L); // Default to 1 day
                Playlist playlist = null;
                if ((filename != null) && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel is checked first, so a playlist read just before the cancel is
                    // still thrown away and reported as CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast locally
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist only on this
                        // success path.
                        currentPlaylist = playlist;
                        localIntent.putExtra(FILENAME_EXTRA, filename);
                        localIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    } else {
                        // Broadcast locally
                        final Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status holds the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra(STATUS_EXTRA, status.name());
                        localIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local copy so the whole expansion works on one playlist even if the
                // static field is replaced meanwhile.
                Playlist currentPl = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                String filename = null;
                boolean save = false;
                if (currentPl != null) {
                    playlistId = currentPl.id;
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this check, so save may be true; savePlaylist then
                    // ends as ERROR_SAVING for the null name.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }
                    // A cancel that arrived before expansion starts ends here without reading any
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.id);
                        return;
                    } else {
                        if (currentPl != null) {
                            final Resources r = getResources();
                            if (r != null) {
                                // The new expander inherits the id, name and the playback settings
                                // copied below, so the expanded playlist keeps them.
                                expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.name);
                                if (expander != null) {
                                    // The four arrays are read by index-matched position inside
                                    // expand; a missing extra leaves the id at 0 for
                                    // getStringArray.
                                    final String[] files = r.getStringArray(filesResId);
                                    final String[] titles = r.getStringArray(titlesResId);
                                    final String[] descriptions = r.getStringArray(descriptionsResId);
                                    final String[] trackTypes = r.getStringArray(trackTypesResId);
                                    expander.activityClassName = currentPl.activityClassName;
                                    expander.source = currentPl.source;
                                    expander.shuffleMode = currentPl.shuffleMode;
                                    expander.repeatMode = currentPl.repeatMode;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                }

                // Checked after build(), so a cancel during expand discards the result.
                if ((currentPl != null) && (expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPl);
                    if (playlist != null) {
                        // Broadcast locally
                        final Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later SAVE or
                        // EXPAND works on the expanded version.
                        currentPlaylist = playlist;
                        localIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    if (save) {
                        // Saving runs only after the EXPANDED broadcast, and its own status (SAVED
                        // or ERROR_SAVING) then overwrites EXPANDED.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist so isSavingOrExpanding reports true while the write is
                // in progress.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread while the worker may be busy, so cancellation
        // takes effect on the running task instead of waiting behind it in the queue.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop after the current work; onDestroy then cancels whatever is
            // still active.
            stopSelf();
        }
        // Still passes the intent on, so a CANCEL is also queued and then ignored by
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
