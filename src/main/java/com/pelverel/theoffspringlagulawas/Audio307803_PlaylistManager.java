/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the in-memory playlist with tracks listed in string-array resources, and saving
 * it. The intent's action picks the branch in onHandleIntent, and results go out as
 * LocalBroadcastManager broadcasts that carry filename, playlist id or status extras. Each status
 * change is kept in a volatile field and committed to SharedPreferences, so the static
 * isLoading-style helpers can read it without a service instance. The loaded or expanded playlist
 * lives in a static field, and a cancel intent is caught in onStartCommand to flag the running
 * loader and expander.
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

public class Audio307803_PlaylistManager extends IntentService {

	private static final String ACTION_FLAVOR_STRING = "com.pelverel.theoffspringlagulawas.Audio307803.PlaylistManager";
	private static final String EXTRA_FLAVOR_STRING = "com.pelverel.theoffspringlagulawas.PlaylistManager";
	
	// Intent actions
    private static final String ACTION_LOAD = ACTION_FLAVOR_STRING + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_FLAVOR_STRING + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_FLAVOR_STRING + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_FLAVOR_STRING + ".action.CANCEL";
    
    // Intent extras
    public static final String EXTRA_STATUS = EXTRA_FLAVOR_STRING + ".extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_FLAVOR_STRING + ".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_FLAVOR_STRING + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_FLAVOR_STRING + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_FLAVOR_STRING + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_FLAVOR_STRING + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_FLAVOR_STRING + ".extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_FLAVOR_STRING + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_FLAVOR_STRING + ".extra.SAVE_AFTER_EXPANDING";
    
    // Broadcasts
    public static final String ACTION_PLAYLIST_LOADED = ACTION_FLAVOR_STRING + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_FLAVOR_STRING + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_FLAVOR_STRING + ".broadcast.PLAYLIST_EXPANDED";    
    public static final String ACTION_PLAYLIST_SAVED = ACTION_FLAVOR_STRING + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = ACTION_FLAVOR_STRING + ".broadcast.ERROR";
    
    // SharedPreferences
    private static final String PREFERENCES_FILENAME = ACTION_FLAVOR_STRING;
    private static final String PREFS_KEY_PLAYLIST_MANAGER_STATUS = "STATUS";
    
	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile. broadcastError and the NOT_LOADED broadcast send its name, so callers set it
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so any later LOAD or EXPAND handled by the
	 * same instance takes its cancelled branch.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives this instance, which IntentService destroys once its queue
	 * is empty. It is set by a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio307803_PlaylistManager() {
		super("Audio307803_PlaylistManager");		
	}

    /**
	 * Creates an intent that makes this service load the playlist from the
	 * given file, whatever its age.
	 */
    static Intent createLoadIntent(Context context, String filename) {
    	// 0 means no age limit
		long maxAgeMillisecs = 0L;

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio307803_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);						
		return intent;
    }

	/**
	 * Opens the file, then reads the body only if the stored timestamp is within maxAgeMillisecs.
	 * It returns null when the file is missing, stale, failed or cancelled, and leaves the reason
	 * in status. Example: with a one-day limit of 86400000 and a timestamp 90000000 ms old, age
	 * exceeds the limit, so the status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Sampled before open, so age is measured from when this request started.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A limit of 0 or less turns off the age check. With a limit set, a timestamp
					// in the future gives a negative age and counts as stale.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(result);						
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the status from preferences, not the field, so any component can call it. It gives
	 * UNKNOWN when nothing was stored; stored names come only from setStatus, so valueOf matches a
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_PLAYLIST_MANAGER_STATUS)) {
				String statusName = prefs.getString(PREFS_KEY_PLAYLIST_MANAGER_STATUS,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	/**
	 * Every action and broadcast constant begins with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_FLAVOR_STRING + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio307803_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
	 * plus an error broadcast, as an IOException does. The return after the SAVED broadcast is
	 * what keeps success from reaching that error tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously on the worker thread, so a readStatus call made right after
		// this returns already sees the new value.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * playlistIn is a playlist id and goes out as EXTRA_PLAYLIST_ID. Each extra is added only when
	 * it is non-null.
	 */
	private void broadcastError(String filename, String playlistIn) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistIn != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistIn);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, so this is true while either job runs.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent and the save and error paths need this manager, and onCreate runs before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loader reads and expansions are cancelled on
		// destroy.
		if (status != PlaylistStatus.SAVING) {
			// Saving is never cancelled.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// An empty or missing filename is rejected before any file access, with LOADING
				// replaced by ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);				
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The result is broadcast only if none of the three cancel markers is set;
					// otherwise status becomes CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so receivers that call getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);				
							}
						}
						else {
							// EXTRA_STATUS tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);				
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);				
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist is in memory, so a LOAD or
				// setCurrentPlaylist must come first; without one the error goes out with no
				// extras.
				Playlist playlistInMemory = getCurrentPlaylist();
				if (playlistInMemory != null) {
					Playlist playlist = null;
					String playlistIn = playlistInMemory.id;
					// Get album filenames and details, always from resources.
					int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean shouldSave = false;
					// A null filename passes this test, and if saving is requested savePlaylist
					// then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistInMemory.id);				
						return;
					}
					else if (playlistInMemory != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the in-memory id, name, activity class,
							// source and shuffle and repeat modes, and only the tracks come from
							// the four arrays.
							this.expander = new Playlist.PlaylistExpander(playlistInMemory.id, playlistInMemory.name);
							if (this.expander != null) {
								String[] paths = resources.getStringArray(fileResourceId);
								String[] titles = resources.getStringArray(titleResourceId);
								String[] descriptions = resources.getStringArray(descResourceId);
								String[] types = resources.getStringArray(typeResourceId);
								expander.activityClassName = playlistInMemory.activityClassName;
								expander.source = playlistInMemory.source;
								expander.shuffleMode = playlistInMemory.shuffleMode;
								expander.repeatMode = playlistInMemory.repeatMode;
								playlist = expander
										.expand(paths, titles, descriptions, types)
										.build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIn);				
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion;
						// currentPlaylist is replaced just below.
						AudioService.onPlaylistExpanded(playlistInMemory);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIn);				
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set here so readers see SAVING before savePlaylist validates its input.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each start request, before super queues the intent, so a
		// cancel reaches a job already running on the worker thread. The cancel intent is still
		// queued and then ignored by onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
