/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through a local broadcast, and a status is recorded both in a field and
 * in private shared preferences. Other components learn that stored status through readStatus and
 * the isXxx helpers. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * later EXPAND and SAVE requests take as their input, so a load or setCurrentPlaylist must come
 * first. CANCEL intents are caught in onStartCommand on the main thread, which sets the cancelled,
 * loader and expander flags that the worker checks after each step.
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

public class Audio307798_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.pelverel.theoffspringlagulawas";
	/**
	 * Also serves as the shared preferences file name used by setStatus and readStatus, and as the
	 * base of every action and broadcast name.
	 */
	private static final String MANAGER_PREFIX = PACKAGE_PREFIX + ".Audio307798.PlaylistManager";

	private static final String ACTIONS_PREFIX = MANAGER_PREFIX + ".action.";
	private static final String ACTION_LOAD = ACTIONS_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTIONS_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTIONS_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTIONS_PREFIX + "CANCEL";

	static final String EXTRA_FILENAME = PACKAGE_PREFIX + ".PlaylistManager.extra.FILENAME";
	/**
	 * When this extra is absent, onHandleIntent uses one day as the max age; newLoadIntent sets it
	 * to 0, which turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = PACKAGE_PREFIX + ".PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";

	static final String PLAYLIST_LOADED = MANAGER_PREFIX +  ".broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_ERROR = MANAGER_PREFIX + ".broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance. It is set by a successful load or expand and
	 * by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker; setStatus keeps it in step with the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only a CANCEL intent sets this, and nothing clears it. Later LOAD requests handled by the
	 * same instance then end as CANCELLED_LOADING, and later EXPAND requests that have a current
	 * playlist end as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio307798_PlaylistManager() {
		super("Audio307798_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, so the stored playlist is read however old it
	 * is.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio307798_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist read from filename, or null when the file is missing (NOT_FOUND),
	 * unreadable (ERROR_LOADING), older than maxAgeMillis (STALE), or the loader failed or was
	 * cancelled after opening (status left unchanged). The loader is stored in the field before
	 * open, so a CANCEL that arrives during open or read can mark it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.hasFailed() && !loader.isCancelled()) {
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// age exceeds the limit, giving STALE. A timestamp later than now gives a
					// negative age, which is also STALE.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, but currentPlaylist is only replaced
						// later, in broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist);						
						return playlist;
					}				
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so any component can query it without a service
	 * instance. Returns UNKNOWN when nothing has been stored; a stored name matching no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return MANAGER_PREFIX + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null
	 * playlist, a null or empty filename, or an IOException ends instead in ERROR_SAVING and a
	 * PLAYLIST_ERROR broadcast; the return after the success broadcast keeps the error path from
	 * also running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {			
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);				
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio307798_PlaylistManager.EXTRA_FILENAME, filename);															
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus in any component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(MANAGER_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}			
		}
	}
	
	/**
	 * Sends the current status name so receivers can tell which step failed; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(Audio307798_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio307798_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio307798_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like the other helpers, this reads preferences, so it reflects the last persisted status
	 * even after the service has been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast helpers rely on this, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// On teardown, an in-progress load is marked cancelled unless a save is under way, and a
		// running or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before any check, so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancelled loader is reported as CANCELLED_LOADING. An
					// expander left over from an earlier EXPAND in this instance can also cause
					// this.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// Only LOADING is overwritten; a more specific status set by
							// loadPlaylist, such as STALE or NOT_FOUND, is kept and sent with
							// PLAYLIST_NOT_LOADED.
							if (status == PlaylistStatus.LOADING) {
								setStatus(PlaylistStatus.ERROR_LOADING);
							}
							broadcastPlaylistNotLoaded(filename);
						}						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so AudioService receives the source playlist even
				// after broadcastPlaylistExpanded replaces currentPlaylist.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = sourcePlaylist;
				String playlistId;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each id should name a string array resource; the default 0 names none, and
					// getStringArray then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(Audio307798_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio307798_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio307798_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio307798_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio307798_PlaylistManager.EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a filename that is not the
					// empty string.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio307798_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false); 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;
						Resources resources;
						if ((playlist != null) && ((resources = getResources()) != null)) {
							// Stored in the field before expanding, so a CANCEL handled in
							// onStartCommand can reach it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source's activity class, source,
								// shuffle and repeat settings; only the track arrays come from
								// resources.
								expander.activityClassName = playlist.activityClassName;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Cancellation is checked before the result, so an expansion cancelled midway
					// reports CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						// Runs after the EXPANDED broadcast, so currentPlaylist already holds the
						// expanded playlist; on success the status moves on to SAVED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}									
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);			
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Publishes the playlist as currentPlaylist before sending its id, so receivers calling
	 * getCurrentPlaylist see it; with a null filename nothing is set or sent.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		
		if (filename != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);		
			currentPlaylist = playlist;
			intent.putExtra(Audio307798_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio307798_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);				
			broadcastManager.sendBroadcast(intent);							
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {

		if (filename != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);		
			intent.putExtra(Audio307798_PlaylistManager.EXTRA_STATUS, status.name());
			intent.putExtra(Audio307798_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);					
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {

		Intent intent = new Intent();
		intent.setAction(Audio307798_PlaylistManager.PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		currentPlaylist = playlist;
		intent.putExtra(Audio307798_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);										
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while an earlier request is still running. The CANCEL intent is still queued but does
	 * nothing in onHandleIntent, and onDestroy cancels remaining work after stopSelf.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
