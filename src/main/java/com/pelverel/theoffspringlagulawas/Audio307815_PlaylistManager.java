/*
 * Runs playlist loading, expanding and saving off the main thread as an IntentService, one queued
 * intent at a time. onHandleIntent dispatches on the intent action. Each phase is recorded through
 * setStatus, both in a volatile field and in private SharedPreferences, so other components can
 * poll it with the static getStatus. Results go out as local broadcasts. LOAD and EXPAND store
 * their result in the static lastPlaylist, which EXPAND and SAVE then read, so those two need an
 * earlier successful LOAD or a setLastPlaylist call. CANCEL is intercepted in onStartCommand on
 * the main thread and reaches the worker through the volatile loader, expander and cancelled
 * fields.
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

public class Audio307815_PlaylistManager extends IntentService {
/**
 * <p>
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists.
 * </p>
 * <p>
 * All actions begin with the prefix in {@link #getActionPrefix()}.
 * <ul>
 * <li><em>LOAD</em> as an action followed by the filename to load and an
 * optional max age param</li>
 * <li><em>EXPAND</em> as an action followed by four string array res IDs that
 * are used to expand the last playlist. Optionally, a filename and boolean
 * param can be added to specify whether the expanded playlist should be saved
 * to the specified file name after expanding</li>
 * <li><em>SAVE</em> as an action followed by the filename to save the last
 * playlist to</li>
 * <li><em>CANCEL</em>, handled in {@link #onStartCommand(Intent, int, int)},
 * interrupts the current load or expand</li>
 * </ul>
 * Results are sent as local broadcasts and the status is kept in the shared
 * preferences.
 * </p>
 */

	private static final String ACTION_PREFIX = "com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager.";
	/**
	 * Actions are matched by exact string equality in onHandleIntent and onStartCommand, so
	 * senders must build them from ACTION_PREFIX exactly.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Extras use a different prefix from the actions, so broadcast receivers must read them with
	 * these exact keys.
	 */
	private static final String EXTRA_BASE_PREFIX = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_BASE_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_PREFIX + "PLAYLIST_ID";
	/**
	 * Name of the private SharedPreferences file that both setStatus and the static getStatus use.
	 */
	private static final String STATE_PREFIX = "com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager";
	private static final String STATE_STATUS = "STATUS";
	
	/**
	 * Static so it outlives each service instance and hands a playlist from one action to the
	 * next; it is written from the worker thread and from setLastPlaylist without synchronization.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read these to cancel work
	 * running on the worker thread; savePlaylist also reassigns loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by CANCEL and never cleared, so any later LOAD or EXPAND handled by this same
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the latest status; broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus must run before they are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	
	public Audio307815_PlaylistManager() {
		super(Audio307815_PlaylistManager.class.getSimpleName());
	}
	
	
	/**
	 * A max age of zero turns off the staleness check in loadPlaylist, so the file is read
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audio307815_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadPlaylistIntent;
	}
	
	
	/**
	 * Returns null on cancel, failure, missing file, I/O error or staleness, and leaves the reason
	 * in status for the caller's NOT_LOADED broadcast; only a fresh read returns a playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before opening, so time spent in open does not count toward the file's
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// Example: with maxAgeMillis 1000 and a timestamp 1500 ms before now, the age is
				// 1500, above 1000, so the status becomes STALE and nothing is read; a max age of
				// zero or less skips the check.
				long ageMillis = currentTimeMillis - loader.timestamp;
				// A negative age also counts as stale
				if (maxAgeMillis > 0l && (ageMillis < 0l || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// Only the fresh path notifies AudioService.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				 setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				 setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	
	/**
	 * These read the persisted status rather than the field, so they work from any context, even
	 * when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * An empty or null filename or a null playlist is rejected up front; success broadcasts SAVED
	 * with the filename, and an IOException falls through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Save
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(playlistSavedIntent);
			return;
		}
		catch (IOException e) {	e.printStackTrace(); }
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * The field is set first so broadcasts built afterwards carry the new value; commit writes
	 * synchronously, so a getStatus call right after sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Update shared preference var
		SharedPreferences sharedPreferences = getSharedPreferences(STATE_PREFIX, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * A null filename or id is left out, so receivers see a missing extra rather than a null
	 * value.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATE_PREFIX, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATE_STATUS))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sent in this class goes through this manager, so it must be set before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// A running save is left to finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Only a pending or running expander is cancelled.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent; createLoadIntent always
				// supplies zero.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three signals counts as cancellation, including a cancelled expander
					// left over from an earlier EXPAND on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);	// Send this instead of PLAYLIST_NOT_LOADED
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on a successful load, so a failed load leaves the
							// previous playlist in place for EXPAND and SAVE.
							lastPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
					else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio307815_PlaylistManager.lastPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Missing resource IDs default to 0, which getStringArray cannot resolve and
				// answers with Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves only when the flag is true and the filename is not the empty string.
				boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the id and name of the last playlist plus the
							// four copied settings, so the expanded playlist keeps them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.activityClassName = playlist.activityClassName;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
					
				// Checked after expand returns, because a CANCEL can arrive while expand is
				// running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here on, SAVE writes the expanded playlist rather than the loaded
						// one.
						lastPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					// savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING,
					// so EXPANDED is visible only briefly in that case.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again once its checks pass; a null lastPlaylist or an
				// empty filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			// ACTION_CANCEL is handled in onStartCommand
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so cancellation reaches work
		// already in progress. The CANCEL intent is still passed to super, and onHandleIntent
		// ignores it. stopSelf leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
				expander.cancel();
			stopSelf();
		}		
		return super.onStartCommand(intent, flags, startId);
	}	
}
