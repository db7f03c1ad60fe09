/*
 * Runs playlist work on the IntentService worker thread: load requests read a playlist file and
 * check its age, expand requests build a fuller playlist from four string-array resources, and
 * save requests write the current playlist to a file. The static currentPlaylist carries the
 * result of a load or expand into later expand and save requests. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers can
 * query progress from other components. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. Cancel intents are handled on the main thread in onStartCommand,
 * which flags the loader or expander that is already running.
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
 * Loads, expands and saves a playlist of audio tracks on a background thread and reports
 * the results through local broadcasts.
 */
public class Audio307789_PlaylistManager extends IntentService {

    // The current playlist
    private static Playlist currentPlaylist;

    /**
     * Also used as the SharedPreferences file name by updateStatus and readStatus, and as the root
     * of every action and broadcast action string, which is what getActionPrefix relies on.
     */
    private static final String BASE_ACTION =
            "com.pelverel.theoffspringlagulawas.Audio307789.PlaylistManager";
    /**
     * Actions that onHandleIntent and onStartCommand dispatch on; of these, only ACTION_LOAD has a
     * factory method here.
     */
    private static final String ACTION_LOAD = BASE_ACTION + ".action.LOAD";
    private static final String ACTION_EXPAND = BASE_ACTION + ".action.EXPAND";
    private static final String ACTION_SAVE = BASE_ACTION + ".action.SAVE";
    private static final String ACTION_CANCEL = BASE_ACTION + ".action.CANCEL";

    // Extras use a prefix of their own, without the "Audio307789" part
    private static final String EXTRA_PREFIX =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra";

    /**
     * Read by load, expand and save requests, and echoed back in the loaded, not-loaded, saved and
     * error broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist; a load intent without this
     * extra gets one day, 24*60*60*1000 = 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    /**
     * Resource ids of the string arrays that an expand request passes to getStringArray; they read
     * as 0 when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

    protected static final String BROADCAST_BASE_ACTION = BASE_ACTION + ".broadcast";
    protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_ACTION + ".PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_ACTION + ".PLAYLIST_SAVED";
    /**
     * Carries status.name() as it stands when the broadcast is built.
     */
    protected static final String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    protected static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_BASE_ACTION + ".PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_BASE_ACTION + ".PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_ERROR =
            BROADCAST_BASE_ACTION + ".ERROR";

    protected static final String BROADCAST_EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".PLAYLIST_ID";

    /**
     * Key inside the BASE_ACTION preferences file that holds the enum name.
     */
    protected static final String STATUS_KEY =
            "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Stored in fields so that onStartCommand and onDestroy, on the main thread, can cancel work
     * running on the worker thread; each new load, save or expand replaces the previous object.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set by a cancel intent; load and expand requests on this instance check it and report
     * cancellation when it is true.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast in this class
     * goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio307789_PlaylistManager() {
        super("Audio307789_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * whatever the age of the file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this class, so onHandleIntent receives it with ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio307789_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist skip the age check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Load playlist.
     *
     * @param filename      the filename to load from
     * @param maxAgeMillisecs the maximum age of the file in milliseconds
     * @return the Playlist object or null if the file is not found or stale or any other error
     * occurs
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null on every failure, stale or cancelled path, so the caller then sends
        // PLAYLIST_NOT_LOADED or a cancellation error instead of PLAYLIST_LOADED.
        Playlist playlist = null;

        // Kept in the field so a cancel arriving mid-load can mark this loader CANCELLED.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Captured before open, so the age is measured from the start of the request.
                long currentMillis = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);
                // Returns null; a failed open sets ERROR_LOADING. onHandleIntent then reports
                // either CANCELLED_LOADING or PLAYLIST_NOT_LOADED.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    if (this.playlistLoader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives diff
                // 90,000,000, which is over the limit, so the status becomes STALE and null is
                // returned; a negative diff means a timestamp in the future and is also treated as
                // stale.
                long diff = currentMillis - this.playlistLoader.timestamp;
                if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    // Reached only when the age check passes or is turned off; FRESH is recorded
                    // and AudioService is told before onHandleIntent sends the loaded broadcast.
                    playlist = this.playlistLoader.read(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // Notify service of successful load
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnf) {
                // Caught ahead of IOException, of which it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so any component with a context
     * can query it without a service instance; the result is UNKNOWN when the key was never
     * written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Default status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(BASE_ACTION, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            String statusString = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf needs an exact enum name, which updateStatus writes via name().
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Every action and broadcast action string begins with this prefix; the extras use
     * EXTRA_PREFIX and do not.
     */
    public static String getActionPrefix() {
        return BASE_ACTION + '.';
    }

    /**
     * The playlist set here is the one later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Needs a non-null playlist and a non-empty filename; otherwise ERROR_SAVING is recorded
        // and an error broadcast is sent, with a null filename left out of it.
        if (playlist != null && filename != null && !"".equals(filename)) {

            updateStatus(PlaylistStatus.SAVING);

            // Stored in the field like the load loader; onDestroy leaves it alone while the status
            // is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }

            try {
                this.playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                // PLAYLIST_SAVED is sent only after save returns without an IOException.
                this.broadcastManager.sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field and the preference are updated together; commit writes synchronously, so
        // readStatus in another component sees the new value once this returns.
        this.status = newStatus;
        SharedPreferences sharedPreferences =
                getSharedPreferences(BASE_ACTION, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(STATUS_KEY, newStatus.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Includes the current status name so receivers can tell which stage failed; every caller sets
     * that status with updateStatus just before calling this. The filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio307789_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks work from the persisted status, so they answer from static context whether or
     * not the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when the status is not SAVING, so a save in progress
        // is allowed to finish, while a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; createLoadIntent always passes
                // 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);

                // A null or empty filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load returns and wins over the result, so a
                // playlist read just before the cancel is dropped and CANCELLED_LOADING is
                // broadcast. An expander left in the field from an earlier expand on this instance
                // also counts.
                if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent finishedIntent = new Intent();

                        finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers that call getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        finishedIntent.putExtra(EXTRA_FILENAME, filename);
                        finishedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcastManager.sendBroadcast(finishedIntent);
                    }

                } else {
                    Intent notLoadedIntent = new Intent();

                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                Playlist.PlaylistExpander currentExpander;
                Playlist expandedPlaylist = null;

                updateStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, so the expansion works on the playlist as
                // it stood when the request started.
                Playlist currentPlaylist = Audio307789_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                boolean saveAfterExpanding = false;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // A null filename passes the empty-string test below, so saveAfterExpanding can be
                // true with a null name, and savePlaylist then reports ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Checked before any resources are read, so a request cancelled earlier does no
                // work.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander takes the id and name, then the activity class, source,
                        // shuffle mode and repeat mode, so the expanded playlist keeps these
                        // settings.
                        this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.name);
                        if (this.playlistExpander != null) {
                            String[] urls = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            currentExpander = this.playlistExpander;
                            currentExpander.activityClassName = currentPlaylist.activityClassName;
                            currentExpander.source = currentPlaylist.source;
                            currentExpander.shuffleMode = currentPlaylist.shuffleMode;
                            currentExpander.repeatMode = currentPlaylist.repeatMode;
                            expandedPlaylist = currentExpander.expand(urls, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // Stop here if the playlist expander has been cancelled
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // AudioService is passed the local pre-expansion playlist, while the static
                    // field is switched to the expanded one just below.
                    updateStatus(PlaylistStatus.EXPANDED);
                    //Notify service that expanded playlist is available
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (expandedPlaylist != null) {
                        Intent finishedIntent = new Intent();

                        finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so later save and expand requests use the
                        // expanded playlist.
                        Audio307789_PlaylistManager.currentPlaylist = expandedPlaylist;
                        finishedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(finishedIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread after the expanded broadcast, and reports
                        // its own saved or error broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds from the last load, expand or
                // setCurrentPlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because the worker thread only takes the next intent
            // after the current one finishes; stopSelf leads to onDestroy, which cancels what is
            // still running. The intent is still handed to super, and onHandleIntent ignores it
            // when it comes up in the queue.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
