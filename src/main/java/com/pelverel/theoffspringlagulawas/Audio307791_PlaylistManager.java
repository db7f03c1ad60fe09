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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio307791_PlaylistManager extends IntentService {
	
	/* Static and final fields */
	private static final String ACTION_PREFIX = "com.pelverel.theoffspringlagulawas.Audio307791.PlaylistManager";
	/**
	 * PREFS_NAME reuses ACTION_PREFIX, so the stored status lives in a preferences file of its own
	 * that readStatus can open from any context.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	private static final String PREFS_NAME = ACTION_PREFIX;
	private static final String PREF_STATUS_KEY = "STATUS";
	// Default age for conditional load
	private static final long DEFAULT_MAX_AGE = 1000L * 60L * 60L * 24L;
	
	/* Extra constants */
	public final static String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + ".broadcast";
	/**
	 * EXTRA_PREFIX is built apart from ACTION_PREFIX and lacks the Audio307791 part, so callers
	 * and receivers must use these constants rather than rebuild the keys.
	 */
	public final static String EXTRA_PREFIX = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	/* Extra for PlaylistManager broadcast messages */
	public final static String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	
	/* Playlist manager status */
	/*
	 * UNKNOWN until the service sets a status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* Class members */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance within the process. A successful load
	 * or expansion replaces it, as does setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. Only onStartCommand sets it.
	 */
	private volatile boolean cancelled;

    /**
     * Friendly creator method for a load intent. They don't need to know
     * all of the details.
     * 
     * @param context the creating context
     * @param filename a String
     * @return an intent
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// Max age 0 makes loadPlaylist skip the age check, so these intents load a playlist of any
    	// age.
    	Intent cmdIntent = new Intent(ACTION_LOAD, null, context, Audio307791_PlaylistManager.class);
    	cmdIntent.putExtra(EXTRA_FILENAME, filename);
    	cmdIntent.putExtra(EXTRA_MAX_AGE, 0L);
    	return cmdIntent;
    }
    
    /**
     * Loads a playlist from local storage.
     * 
     * @param filename the name of the file containing the playlist.
     * @param maxAgeMillisecs the maximum age of the playlist, in milliseconds. If <=0, then
     * the age doesn't matter. Otherwise, load the list only if its age is less than
     * this. Otherwise, set the status to PlaylistStatus.STALE.
     * @return the loaded Playlist or null if anything went wrong.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist loadedList = null;
    	PlaylistStatus error_status;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			// Taken before the header is read, so the read time does not count toward the
    			// playlist's age.
    			long nowMillisecs = System.currentTimeMillis();
    			
				playlistLoader.open(this, filename);
				// Stop if the loader was cancelled or failed
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
				}
				// Age is now minus the header timestamp. With maxAge 86,400,000 (one day), an age
				// of 90,000,000 is STALE, and so is -1,000 (a timestamp in the future).
				long dHMillis = nowMillisecs - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0) {
					// Check max age. If negative or greater than max, too stale
					if ((dHMillis < 0) || dHMillis > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;					
					}
				}
				loadedList = playlistLoader.read(this);
				// FRESH is stored and AudioService is told before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedList);
			} catch (FileNotFoundException fnf) {
				error_status = PlaylistStatus.NOT_FOUND;
				setStatus(error_status);
			} catch (IOException e) {
				e.printStackTrace();
				error_status = PlaylistStatus.ERROR_LOADING;
				setStatus(error_status);
			}
    	}
    	// Null on any failure. The stored status says which failure it was.
    	return loadedList;
    }
    
    /**
     * Returns the status of the service. Can be called from
     * an instance or the static context.
     * 
     * @param context the context of the caller
     * @return the most recent status of the service
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The returned status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// Read values    	
    	SharedPreferences settings = 
    			context.getSharedPreferences(PREFS_NAME, 0);

        if (settings != null) {
            if (settings.contains(PREF_STATUS_KEY)) {
                // valueOf throws IllegalArgumentException if the stored string matches no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(
                        settings.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
		return status;
    }

    /**
     * The trailing dot matches the ".action..." and ".broadcast..." suffixes built on
     * ACTION_PREFIX.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setLoadedPlaylist(Playlist loadedList) {
        Audio307791_PlaylistManager.loadedPlaylist = loadedList;
    }
	
	/**
	 * Saves a playlist to local storage.
	 * 
	 * @param playlist the playlist to be saved
	 * @param filename the name (without the path, which is built in) of the file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts true so that every early exit (null playlist, null or empty filename, failed
		// write) ends in ERROR_SAVING and an error broadcast.
		boolean error = true;

		if (playlist != null) {
			if ((filename != null) && (!"".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null) {
					return;
				}
				try {
					playlistLoader.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver calling readStatus sees
					// it.
					setStatus(PlaylistStatus.SAVED);
					error = false;
					// Broadcast that the playlist has been saved.
                	Intent channel = new Intent();
                	channel.setAction(ACTION_PREFIX_BROADCAST + ".PLAYLIST_SAVED");
                	channel.addCategory(Intent.CATEGORY_DEFAULT);
                	channel.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(channel);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// filename may be null here. broadcastError then leaves out the filename extra.
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the playlist manager's status in memory and saves it to persistent storage.
	 */
    private void setStatus(PlaylistStatus newStatus) {
    	// The in-memory field is set first, then persisted. commit writes synchronously, so
    	// readStatus from another component sees the new value once this returns.
    	status = newStatus;
    	
    	// Write new values
    	SharedPreferences settings = 
    			getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}   
    
    private void broadcastError(String filename, String playlistId) {
    	// Broadcast that an error occurred.
    	Intent channel = new Intent();
    	// Carries the current status name so receivers can tell which failure happened. Filename
    	// and playlist ID are added only when they are non-null.
    	channel.setAction(ACTION_PREFIX_BROADCAST + ".ERROR");
    	channel.addCategory(Intent.CATEGORY_DEFAULT);
    	channel.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
        	channel.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
        	channel.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(channel);
	}

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
	
	/**
	 * EXPANDING counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
	
    /**
     * EXPANDING counts as saving too, because an expand with EXTRA_SAVE_AFTER_EXPANDING goes on to
     * call savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audio307791_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio307791_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Cancel the loading and/or expanding playlist
    	if (status != PlaylistStatus.SAVING) {
        	if ((playlistLoader != null) && 
        			(playlistLoader.isLoading() || playlistLoader.isSaving())) {
        		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
    	}
    	if (playlistExpander != null) {
    		if (playlistExpander.isPending() || playlistExpander.isRunning()) {
    			playlistExpander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to this method one at a time, in arrival order, on its
        // worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            // Load playlist
			if (ACTION_LOAD.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// DEFAULT_MAX_AGE is 1000*60*60*24 = 86,400,000 ms (24 hours). It applies only
				// when the extra is absent.
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				if ((filename != null) && (!"".equals(filename))) {
	            	Playlist loadedList = loadPlaylist(filename, max_age);
	            	// Cancellation is checked before the result, so a cancelled load reports
	            	// CANCELLED_LOADING even if a list was read.
	            	if (cancelled ||
	            			((playlistLoader != null) && playlistLoader.isCancelled()) ||
	            			((playlistExpander != null) && playlistExpander.isCancelled())) {
	            		// Update status if playlist was cancelled
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else if (loadedList != null) {
	            		// Successfully loaded playlist.
						if (loadedList != null) {
			            	// Broadcast that the playlist has been loaded.
		                	Intent channel = new Intent();
		                	channel.setAction(ACTION_PREFIX_BROADCAST + ".PLAYLIST_LOADED");
		                	channel.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers can fetch it with
                            // getLoadedPlaylist.
                            Audio307791_PlaylistManager.loadedPlaylist = loadedList;
		                	channel.putExtra(EXTRA_FILENAME, filename);
		                	channel.putExtra(EXTRA_PLAYLIST_ID, loadedList.id);
		                	broadcastManager.sendBroadcast(channel);
						} 
	            	} else {
	                	Intent channel = new Intent();
	                	channel.setAction(ACTION_PREFIX_BROADCAST + ".PLAYLIST_NOT_LOADED");
	                	channel.addCategory(Intent.CATEGORY_DEFAULT);
	                	// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
	                	// ERROR_LOADING.
	                	channel.putExtra(EXTRA_STATUS, status.name());
	                	channel.putExtra(EXTRA_FILENAME, filename);
	                	broadcastManager.sendBroadcast(channel);
	            	}
				} else {
					// Bad filename
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			// Expand playlist
			} else if (ACTION_EXPAND.equals(action)) {
				Resources resources = null;
				// Set status
				setStatus(PlaylistStatus.EXPANDING);
				// If there isn't a loaded playlist, expansion fails
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Get the extras
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both a non-empty filename and the flag. A null filename passes
					// this test, and savePlaylist then sets ERROR_SAVING.
					boolean save = (!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	Playlist expandedList = null;
	            	if (cancelled) {
						// Playlist expansion was canceled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
	            	} else if ((playlist == null) || 
		            		((resources = getResources()) == null)) {
		    			// Couldn't get the loaded playlist or resources
		    			expandedList = null;
		    		} else {
		    			playlistExpander = new Playlist.PlaylistExpander(
		    					playlist.id, playlist.name);
		    			if (playlistExpander != null) {
							String files[] = resources.getStringArray(files_res_id);
							String titles[] = resources.getStringArray(titles_res_id);
							String descriptions[] = resources.getStringArray(descriptions_res_id);
							String trackTypes[] = resources.getStringArray(track_types_res_id);
							// Hand the playlist's owner, source and modes to the expander
							playlistExpander.activityClassName = playlist.activityClassName;
							playlistExpander.source = playlist.source;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.repeatMode = playlist.repeatMode;
	                    	// Expand the playlist
		                	expandedList = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		    			} else {
		    				// Failed
		                	expandedList = null;
		    			}
            		}
	            	// A cancel during expansion takes precedence over any result.
	            	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
	            		// Playlist expansion was canceled
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	            	} else if (expandedList != null) {
						// Successfully expanded playlist
	            		setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service
						AudioService.onPlaylistExpanded(playlist);
			        	if (expandedList != null) {
			            	// Broadcast that the playlist has been expanded.
		                	Intent channel = new Intent();
		                	channel.setAction(ACTION_PREFIX_BROADCAST + ".PLAYLIST_EXPANDED");
		                	channel.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio307791_PlaylistManager.loadedPlaylist = expandedList;
		                	channel.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
		                	broadcastManager.sendBroadcast(channel);
			        	}
		                // Save the expanded list
		                if (save) {
		                	// Runs after the EXPANDED broadcast, so the status then moves on
		                	// through SAVING.
		                	savePlaylist(expandedList, filename);
		                }
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	            	}
            	} else {
            		// No playlist is loaded, so the error broadcast carries neither a filename nor
            		// an ID.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
			// Save the loaded playlist
			} else if (ACTION_SAVE.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist turns a null loadedPlaylist into ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Canceled
			}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    			// Runs on the main thread before the intent is queued, so a cancel takes effect at
    			// once instead of waiting behind a running load or expansion.
    			cancelled = true;
            	// Cancel the loader and the expander
            	if (playlistLoader != null) {
            		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
                // Quit
                stopSelf();
    		}
    	}
    	// super still queues the intent, so ACTION_CANCEL also reaches onHandleIntent, where
    	// nothing is done.
    	return super.onStartCommand(intent, flags, startId);
    }

}
