/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records each
 * step's status in a field and also in SharedPreferences, and reports results through
 * LocalBroadcastManager. Static helpers build a load intent and read the stored status, so other
 * components can check progress without binding to the service. A load reads a saved file and puts
 * the result in the static sharedPlaylist; an expand needs that playlist, builds a new one from
 * four resource string arrays, replaces it and can save it; a save writes it. A CANCEL intent is
 * acted on in onStartCommand by flagging the service and its current loader and expander.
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

public class Audio307786_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager.";
	private static final String PREFS_NAME = "com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager";
	// The IntentService actions that can be processed
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
	ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// The BroadcastReceiver actions that can be triggered
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
	BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// Intent extras
	private static final String EXTRA_FILENAME = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
	EXTRA_PLAYLIST_ID = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_MAX_AGE_MILLIS = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_FILES_RES_ID = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	EXTRA_STATUS = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.STATUS";
	/**
	 * Used only when a LOAD intent has no max-age extra; buildLoadIntent always supplies 0, so its
	 * intents skip the age check.
	 */
	private static final long
	DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status given to setStatus; broadcastError and the NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager; // LocalBroadcastManager
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, while EXPAND and
	 * SAVE read it.
	 */
	private static Playlist sharedPlaylist; // last loaded or expanded playlist
	public Audio307786_PlaylistManager() {
		super("Audio307786_PlaylistManager");
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static Intent buildLoadIntent(final Context context, String filename) {
		final Intent intent =
				new Intent(ACTION_LOAD, null, context, Audio307786_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// loadPlaylist applies the age check only when maxAgeMillis > 0, so 0 accepts the file
		// regardless of its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L); // 0L = accept a saved file of any age
		return intent;
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored text always comes from
	 * setStatus via name(), so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Every broadcast in this class goes through this manager, so it must be set before any intent
	 * is handled.
	 */
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	/**
	 * During SAVING a writing loader is left alone, so a save in progress is not marked
	 * cancelled.
	 */
	@Override public void onDestroy() {
		// Stop a loader or expander that is still at work
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // set state to cancelled
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel(); // set state to canceling
		}
		super.onDestroy();
	}
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * An empty or null filename or a null playlist sets ERROR_SAVING and sends an error broadcast
	 * carrying that status; a good write sets SAVED and then sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Load the playlist into the playlist loader and write it to a file
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			// The loader is kept in the field while it writes, so onStartCommand can reach it
			// during a CANCEL.
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent); // LocalBroadcastManager
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	// Load a playlist from a previously saved file
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return loaded;
		try {
			// The time is taken before open(), so a slow open does not make the file look older.
			long timeNow = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return null;
			// Example: maxAgeMillis 86400000 with a timestamp 25 hours old gives fileAge 90000000,
			// which is above the limit, so the status is STALE and nothing is read. A timestamp in
			// the future gives a negative age and is also treated as stale.
			long fileAge = timeNow - loader.timestamp;
			if (maxAgeMillis > 0
					&& (fileAge < 0
							|| fileAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				loaded = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loaded);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loaded;
	}
	/**
	 * Callers must call setStatus first, because the extra carries the current status name to
	 * explain the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent); // LocalBroadcastManager
	}
	@Override protected void onHandleIntent(Intent intent) {
		// Handle an intentService subclass' tasks in the order they are received
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a 24-hour limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loaded = loadPlaylist(filename, maxAgeMillis);
				// Checked even after a successful read, so a CANCEL that arrives during the load
				// discards the loaded playlist.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				String playlistId = null; // Playlist.id
				if (loaded != null) { // Loaded (from an previously saved file) successfully
					playlistId = loaded.id;
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before sending, so a receiver can fetch the playlist through
					// getSharedPlaylist.
					sharedPlaylist = loaded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast); // LocalBroadcastManager
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers can tell from this status whether the file was missing, stale or
					// unreadable.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast); // LocalBroadcastManager
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND works only on a playlist already put in sharedPlaylist by a LOAD or by
				// setSharedPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null; // Playlist.id
				// Must have a sharedPlaylist first
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing, and getStringArray
					// rejects 0 with Resources.NotFoundException, so the caller must supply all
					// four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still counts
					// as a save; savePlaylist then rejects it with ERROR_SAVING.
					boolean shouldSave = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the playlist's owner, source and modes so the expanded playlist
								// keeps them.
								expander.activityClassName = playlist.activityClassName;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A CANCEL that arrives during expand or build shows up here. Returning
					// also skips the save.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// On success the broadcast goes out before any save, so receivers see EXPANDED
					// and then, if saving was asked for, SAVED or an error.
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE or
							// EXPAND works on it.
							sharedPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast); // LocalBroadcastManager
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (shouldSave) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null sharedPlaylist becomes ERROR_SAVING
				// there.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		} // end if (intent != null)
	}
	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued. A CANCEL
	 * therefore reaches a loader or expander that is busy with an earlier intent instead of
	 * waiting behind it. The CANCEL itself is still queued by super.onStartCommand.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Lets other components read or replace the playlist that EXPAND and SAVE work on.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	static void setSharedPlaylist(Playlist newSharedPlaylist) {
		sharedPlaylist = newSharedPlaylist;
	}
}
