/*
 * Runs playlist work (loading, expanding from resource arrays, saving) on the IntentService worker
 * thread, one request at a time, and reports each outcome through local broadcasts. Each step
 * writes a PlaylistStatus both to a field and to private shared preferences, so the static
 * isLoading, isExpanding and isSaving checks can read progress without a reference to the service.
 * Successful loads and expansions replace the static current playlist, which later save and expand
 * requests act on. A cancel request is caught in onStartCommand on the calling thread and flags
 * the active loader and expander, while onHandleIntent checks those flags after the work returns.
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

public class Audio307788_PlaylistManager extends IntentService
{
	static final String PREFIX = "com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.";  
	static final String EXTRA_PREFIX = "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.";
	/**
	 * Preference file holding the last status under the key "STATUS", shared by setStatus and
	 * readStatus.
	 */
	static final String PREFERENCES_NAME = "com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager";

	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL= PREFIX + "action.CANCEL";
	
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Age limit for a loaded file, where a value of zero or less turns the age check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader or saver in use, so onStartCommand and onDestroy can mark it cancelled from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader worker;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it survives between service instances and is what getCurrentPlaylist returns and
	 * ACTION_SAVE and ACTION_EXPAND operate on.
	 */
	private static Playlist currentPlaylist;
	
	public Audio307788_PlaylistManager()
	{
		super("Audio307788_PlaylistManager");
	}

	/**
	 * Sends a maximum age of 0, so the file is read whatever its timestamp, unlike an intent
	 * without the extra, which gets the one-day default.
	 */
	static Intent createLoadIntent(Context context,String filename)
	{
		Intent intent = new Intent(ACTION_LOAD,null,context,Audio307788_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}
	
	/**
	 * Returns null on every failure and leaves the reason in the status: ERROR_LOADING, STALE or
	 * NOT_FOUND.
	 */
	private Playlist loadPlaylist(String relativePlaylistFile,long maxAgeMillis)
	{
		Playlist playlist = null;
		
		worker = new Playlist.PlaylistLoader();
		
		if(worker != null)
		{
			try
			{
				// Taken before the file is opened, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				
				// Load the playlist file
				worker.open(this,relativePlaylistFile);
				
				if(worker.isCancelled() || worker.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				long age = now - worker.timestamp;
				
				// With the one-day default, a file stamped 90,000,000 ms ago gives age >
				// 86,400,000 and is STALE. A timestamp in the future gives a negative age and is
				// also STALE.
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = worker.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException x)
			{
				// Caught ahead of the general IOException, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException x)
			{
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(Audio307788_PlaylistManager.PREFERENCES_NAME,Context.MODE_PRIVATE);

		if(preferences != null && preferences.contains("STATUS"))
		{			
			// A stored name that matches no enum constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio307788_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist,String filename)
	{	
		// A null or empty filename or no playlist fails at once, and the error broadcast then
		// carries no filename extra when the name is null.
		if((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Save the playlist
		worker = new Playlist.PlaylistLoader(playlist);
		
		if(worker != null)
		{
			try
			{
				worker.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast success
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME,filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch(IOException x)
			{
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}
		}	
	}
	
	/**
	 * Updates the field first, because broadcastError and the not-loaded broadcast read
	 * status.name() right after this call.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(Audio307788_PlaylistManager.PREFERENCES_NAME,Context.MODE_PRIVATE);

		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus that follows sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String relativePlaylistFile, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which operation failed and whether it
		// was cancelled.
		intent.putExtra(EXTRA_STATUS,status.name());
	
		if(relativePlaylistFile != null)
		{
			intent.putExtra(EXTRA_FILENAME,relativePlaylistFile);
		}
		
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio307788_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}
		
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		// Expansion counts as loading, and below as saving too, since an expansion may end with a
		// save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must run before any intent is handled, because every result path sends through
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader still running is marked cancelled unless the status is SAVING, so a save in
		// progress is left to finish.
		if(status != PlaylistStatus.SAVING)
		{
			if(worker != null && (worker.isLoading() || worker.isSaving()))
			{
				worker.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread. Each action first records a status, does its work,
	 * then chooses a single broadcast from the cancel flags and the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{		
		String action, relativePlaylistFile;
		int res_files_id, res_titles_id, res_descs_id, res_types_id;
		String[] mediaPrefNames, titles, descriptions, trackTypes;
		
		if(intent != null)
		{
			action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				relativePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
				
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if(relativePlaylistFile != null && !"".equals(relativePlaylistFile))
				{
					// Load the playlist, unless it is older than maxAgeMillis
					Playlist playlist = loadPlaylist(relativePlaylistFile,maxAgeMillis);
					
					// A cancel takes precedence: even a playlist that did load is discarded and
					// reported as CANCELLED_LOADING.
					if(cancelled || worker != null && worker.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(relativePlaylistFile,null);
					}
					else if(playlist != null)
					{
						// Broadcast playlist is ready
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME,relativePlaylistFile);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Failed to load playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);        				
						// Sends the status loadPlaylist left, for example STALE or NOT_FOUND, so
						// receivers learn why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS,status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,relativePlaylistFile);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{	
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(relativePlaylistFile,null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String originalId = null;
				
				if(currentPlaylist != null)
				{
					originalId = currentPlaylist.id;
	
					// Expand playlist
					res_files_id = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					res_titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					res_descs_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					res_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					relativePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);  
					
					// A null filename passes this test, so with the flag set savePlaylist is
					// reached and reports ERROR_SAVING.
					boolean saveAfterExpansion = (!"".equals(relativePlaylistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,currentPlaylist.id);
					}
					else if(currentPlaylist != null)
					{
						Resources resources = getResources();
						
						if(resources != null)
						{
							expander = new Playlist.PlaylistExpander(currentPlaylist.id,currentPlaylist.name);
	
							if(expander != null)
							{
								mediaPrefNames = resources.getStringArray(res_files_id);
								titles = resources.getStringArray(res_titles_id);
								descriptions = resources.getStringArray(res_descs_id);
								trackTypes = resources.getStringArray(res_types_id);
									
								// Copies the playback settings so the expanded playlist keeps
								// those of the one it replaces.
								expander.activityClassName = currentPlaylist.activityClassName;
								expander.source = currentPlaylist.source;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								
								playlist = expander.expand(mediaPrefNames,titles,descriptions,trackTypes).build();
							}
						}
					}
					
					// CANCELLED_EXPANDING at this point means the early branch already broadcast
					// the error. A cancel that arrived during expansion shows up instead in
					// expander.isCancelled.
					if(status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported when the request was cancelled before starting
					}
					else if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,originalId);
					}
					else if(playlist != null)
					{	
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						
						// Broadcast expanded playlist
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
											
						// Saving comes after the expanded broadcast, so receivers hear of the
						// expansion before the save result.
						if(saveAfterExpansion)
						{
							savePlaylist(playlist,relativePlaylistFile);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,originalId);
					}
				}
				else
				{	
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);				
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves whatever is current, which is null if nothing has been loaded, and
				// savePlaylist then reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				relativePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);  
				savePlaylist(currentPlaylist,relativePlaylistFile);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
	 * running request in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		if(intent != null)
		{
			String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if(worker != null)
				{
					worker.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if(expander != null)
				{					
					expander.cancel();
				}
				
				// The cancel intent is still passed to super below and queued, but onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent,flags,startId);
	}
}
