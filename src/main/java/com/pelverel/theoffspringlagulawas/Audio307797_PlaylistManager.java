/*
 * Loads, expands and saves the app's current Playlist on the IntentService worker thread, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. A
 * load reads a saved file through a PlaylistLoader and checks its age. An expand builds a new
 * playlist from four string-array resources with a PlaylistExpander seeded from the current one. A
 * save writes the current playlist. Results go into the static currentPlaylist, and each status is
 * written both to a field and to private shared preferences, where readStatus and the is-methods
 * read it. A cancel intent is acted on in onStartCommand on the main thread, which flags whatever
 * loader or expander the worker may be using.
 */
package com.pelverel.theoffspringlagulawas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.pelverel.theoffspringlagulawas.Playlist.PlaylistExpander;
import com.pelverel.theoffspringlagulawas.Playlist.PlaylistLoader;
import com.pelverel.theoffspringlagulawas.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio307797_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the static accessors share it and it outlives this service instance. It is
	 * replaced only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. Written only through setStatus, which also mirrors it to
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared here. Once true, any later load or expand
	 * handled by this instance also reports a cancellation.
	 */
	private volatile boolean cancelled = false; 
	/**
	 * Holds the loader of the latest load or save, so that onStartCommand and onDestroy can mark
	 * it cancelled.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	/**
	 * Set in onCreate; every broadcast this class sends goes through it.
	 */
	private LocalBroadcastManager broadcastManager = null;
	
	public Audio307797_PlaylistManager() {
            super("Audio307797_PlaylistManager");
    }
	
	
	/**
	 * Used to build ACTION_LOAD; the other action strings write out the same prefix in full.
	 */
	public static String getPrefix(){
		return "com.pelverel.theoffspringlagulawas.Audio307797.PlaylistManager.";
	}
	
    /**
     * Handles one queued intent at a time on the worker thread; a long load or expand delays every
     * intent queued behind it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// When the extra is absent, the maximum age defaults to one day. createLoadIntent
            	// passes 0, which turns the age check off.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	if ( fileName != null && !"".equals(fileName) ){
            		Playlist playlist = loadPlaylist(fileName, maxAge);
            		// Cancellation is checked before the result, so a playlist read just before a
            		// cancel is dropped and currentPlaylist stays unchanged.
            		if (cancelled || (loader != null && loader.isCancelled()) || 
            				(expander != null && expander.isCancelled()) ){
            			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            			this.broadcastError(fileName, null);
            		}
            		else if ( playlist != null ){
            			Intent loadedIntent = new Intent();
            			loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
            			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			
            			// Assigned before the broadcast so receivers that call getCurrentPlaylist
            			// see the new playlist.
            			currentPlaylist = playlist;
            			
            			loadedIntent.putExtra(EXTRA_FILENAME, fileName);
            			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			broadcastManager.sendBroadcast(loadedIntent);
            		}
            		else {
            			Intent notLoadedIntent = new Intent();
            			notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            			notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            			broadcastManager.sendBroadcast(notLoadedIntent);
            		}
            	}
            	else {
            		// A missing or empty file name reports ERROR_LOADING without creating a
            		// loader.
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            		this.broadcastError(fileName, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)){
            	this.setStatus(PlaylistStatus.EXPANDING);
            	int filesResId = 0;
            	int titlesResId = 0;
            	int descsResId = 0;
            	int typesResId = 0;
            	String toPlayFileName = null;
            	String playlistId = null;
        		Playlist oldPlaylist = currentPlaylist;
        		Playlist newPlaylist = null;
        		boolean saveAfterwards = false;
            	
	            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	
	        	toPlayFileName = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null name passes this test, because "".equals(null) is false. savePlaylist
	        	// then rejects the null and broadcasts ERROR_SAVING instead of saving.
	        	saveAfterwards = 
	        			!"".equals(toPlayFileName)
	        			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            	// Without a current playlist there is nothing to expand, so the error carries no
            	// playlist id.
            	if ( oldPlaylist == null ){
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            	}
            	else {
            		playlistId = oldPlaylist.id;
            		// Checked before any resources are read, so a cancel that arrived earlier
            		// skips the whole expansion.
            		if (cancelled){
            			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			this.broadcastError(null, playlistId);
            			return;
            		}
            		else {
            			Resources res = this.getResources();
            			if ( res != null ){
                			// Kept in the field so onStartCommand and onDestroy can cancel it
                			// while expand and build run.
                			this.expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                			if ( this.expander != null ){
	        	            	String[] fileArray = null;
	        	            	String[] titleArray = null;
	        	            	String[] descArray = null;
	        	            	String[] typeArray = null;
	            
        	            		// All four arrays are read from the ids sent in the intent before
        	            		// expand runs.
        	            		fileArray = res.getStringArray(filesResId);
        	            		titleArray = res.getStringArray(titlesResId);
        	            		descArray = res.getStringArray(descsResId);
        	            		typeArray = res.getStringArray(typesResId);
        	            		// The expander takes the current playlist's owner, source and modes before the
        	            		// resource arrays are passed in.
        	            		expander.activityClassName = oldPlaylist.activityClassName;
        	            		expander.source = oldPlaylist.source;
        	            		expander.shuffleMode = oldPlaylist.shuffleMode;
        	            		expander.repeatMode = oldPlaylist.repeatMode;
                				newPlaylist =  expander.expand(fileArray, 
                												   titleArray, 
                												   descArray, 
                												   typeArray
                												  )
                								       .build();
                			}
            			}
            		}
        			// The expander's own flag is checked after build, so a result produced while a
        			// cancel arrived is discarded.
        			if ( this.expander != null && this.expander.isCancelled() ){
            			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			this.broadcastError(null, playlistId);
            		}
        			else if ( newPlaylist != null ){
            			this.setStatus(PlaylistStatus.EXPANDED);

                		// AudioService receives the old playlist, before currentPlaylist is
                		// replaced.
                		AudioService.onPlaylistExpanded(oldPlaylist);
                	
            			Intent expandedIntent = new Intent();
            			expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			
            			currentPlaylist = newPlaylist;
            			
            			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            			broadcastManager.sendBroadcast(expandedIntent);

                		// Saving runs after the expanded broadcast. Receivers therefore see
                		// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
                		if ( saveAfterwards ){
                			// Save the expanded playlist.
                			this.savePlaylist(newPlaylist, toPlayFileName);
                		}
        			}
        			else {
                		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            			this.broadcastError(null, playlistId);
        			}
            	}
            }
        	else if (ACTION_SAVE.equals(action)){
            	// SAVING is set even when currentPlaylist is null; savePlaylist then changes it to
            	// ERROR_SAVING.
            	this.setStatus(PlaylistStatus.SAVING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	this.savePlaylist(currentPlaylist, fileName);
            }
        	else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if ( loader != null ){
            		// The loader is cancelled by writing its state directly.
            		loader.state = LoadState.CANCELLED;
            	}
            	if ( this.expander != null ){
            		this.expander.cancel();
            	}
        		// Asks the system to stop the service, which leads to onDestroy.
        		stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, cancel intents included, where
        // they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// If we are saving, do not stop the loader.
    	if ( this.status != PlaylistStatus.SAVING )
    	if ( loader != null && (loader.isLoading() || loader.isSaving()) ){
    		loader.state = LoadState.CANCELLED;
    	}
    	// A pending expander is cancelled as well as a running one.
    	if ( this.expander != null && (this.expander.isRunning() || this.expander.isPending()) ){
    		this.expander.cancel();
    	}
    	// Called last, so the cancellations are set before IntentService shuts down its worker
    	// thread.
    	super.onDestroy();
    }

	/**
	 * This always means "load a previously saved playlist file."
	 */
    private final static String ACTION_LOAD = 
            getPrefix() + "action.LOAD";

    /**
     * Request actions, handled in onHandleIntent; ACTION_CANCEL is also handled in onStartCommand.
     */
    private final static String ACTION_EXPAND =
            "com.pelverel.theoffspringlagulawas.Audio307797.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE =
            "com.pelverel.theoffspringlagulawas.Audio307797.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL =
            "com.pelverel.theoffspringlagulawas.Audio307797.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions, sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private final static String ACTION_ERROR =
            "com.pelverel.theoffspringlagulawas.Audio307797.PlaylistManager.broadcast.ERROR";
    private final static String ACTION_PLAYLIST_LOADED =
            "com.pelverel.theoffspringlagulawas.Audio307797.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED =
            "com.pelverel.theoffspringlagulawas.Audio307797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED =
            "com.pelverel.theoffspringlagulawas.Audio307797.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_SAVED =
            "com.pelverel.theoffspringlagulawas.Audio307797.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys shared by the request intents and the broadcasts; EXTRA_FILENAME appears in both.
     */
    private final static String EXTRA_FILENAME =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file holding the status under the key STATUS.
     */
    private final static String PREFERENCES_NAME =
            "com.pelverel.theoffspringlagulawas.Audio307797.PlaylistManager";

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
    static Intent createLoadIntent(Context context, String fileName){
        // The explicit component makes this service the only receiver.
        Intent newIntent = new Intent(ACTION_LOAD, null, context, Audio307797_PlaylistManager.class);
        newIntent.putExtra(EXTRA_FILENAME, fileName);
        newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return newIntent;
    }

    /**
     * Creates a new loader on each call and stores it in the field so a cancel can reach it.
     * Returns null when the load is cancelled, failed, stale, not found or hits an IO error, with
     * status set to match.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
    	Playlist playlist = null;
    	this.loader = new PlaylistLoader();
    	if ( loader != null ){
	    	try {
				// Taken before open, so the time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if ( loader.isCancelled() || loader.hasFailed() ){
					// Nothing is read when the loader was cancelled or failed.
					if ( loader.hasFailed() ) this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// The loader's timestamp is read only after open succeeds.
					long age = now - loader.timestamp;
					// Checked only when maxAge > 0. A negative age, with the timestamp later than now,
					// also counts as stale. Example: maxAge 86,400,000 and a load 25 hours ago
					// give age 90,000,000, so STALE.
					if ( maxAge > 0 && (age < 0 || age > maxAge) ){
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						// FRESH is set only after read returns, then AudioService gets the result.
						playlist = loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);	
						AudioService.onPlaylistLoaded(playlist);
					}
				}
	    	}
	    	catch ( FileNotFoundException fnfe){
	    		this.setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch ( IOException ioe ){
	    		ioe.printStackTrace();
	    		this.setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
		return playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty name, and returns early after the
     * saved broadcast. A rejected input or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if ( playlist != null && fileName != null && !"".equals(fileName) ){
    		this.setStatus(PlaylistStatus.SAVING);
        	// Replaces the field with a loader wrapping this playlist. While status is SAVING,
        	// onDestroy leaves it running.
        	this.loader = new PlaylistLoader(playlist);
        	if ( loader != null ){
		    	try {
			    	loader.save(this, fileName);
					this.setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
				    intent.setAction(ACTION_PLAYLIST_SAVED);
				    intent.addCategory(Intent.CATEGORY_DEFAULT);
				    intent.putExtra(EXTRA_FILENAME, fileName);
			        broadcastManager.sendBroadcast(intent);         
			        return;
		    	}
		    	catch ( IOException ioe ){
		    		ioe.printStackTrace();
		    	}
        	}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
    }

    /**
     * The broadcast carries the current status name, so callers set the status before calling
     * this.
     */
    private void broadcastError(String fileName, String playlistId){
		Intent intent = new Intent();
	    intent.setAction(ACTION_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if ( fileName != null ){
	    	intent.putExtra(EXTRA_FILENAME, fileName);
	    }
	    if ( playlistId != null ){
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
        broadcastManager.sendBroadcast(intent);         
    }

    private void setStatus(PlaylistStatus newStatus){
		this.status = newStatus;
		// commit writes synchronously, so the new status is on disk before the next step.
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ( sharedPreferences != null ){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if ( editor != null ){
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
    }
	
    /**
     * Read by other components after a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
     */
    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }
    
	/**
	 * Replaces the playlist without a broadcast or a status change.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		com.pelverel.theoffspringlagulawas.Audio307797_PlaylistManager.currentPlaylist = playlist;
	}
	
	static private final String STATUS = "STATUS";
	
	/**
	 * Returns UNKNOWN when no status was ever written. Stored strings come from name() in
	 * setStatus, and valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				contextWrapper.getSharedPreferences(PREFERENCES_NAME,
						                Context.MODE_PRIVATE);
		if ( sharedPreferences != null 
		     && sharedPreferences.contains(STATUS) ){
		  status = PlaylistStatus.valueOf( 
				  sharedPreferences.getString(STATUS, 
						                      PlaylistStatus.UNKNOWN.name()
						                     ));
		}
		return status;
	}	

	/**
	 * Also true while expanding.
	 */
	static boolean isLoading(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING
				);
	}

	static boolean isExpanding(ContextWrapper contextWrapper){
		return  (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as saving too; SAVED and ERROR_SAVING count as not saving.
	 */
	static boolean isSaving(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING
				);
	}
	
}
