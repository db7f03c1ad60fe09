/*
 * Runs a playlist screen: it lists audio tracks in a RecyclerView and drives a separately running
 * AudioService and AudioCacheService through bindings and intents. On creation it either builds
 * the playlist directly from resource arrays, or asks Audio307786_PlaylistManager to load or
 * expand it. The reply arrives as a local broadcast, and PlaylistManagerReceiver then installs the
 * new playlist and hands it to the audio service. AudioServiceReceiver turns playback broadcasts
 * into seek bar, title and button updates, but only while the service holds a playlist matching
 * this one. Shuffle and repeat modes persist in shared preferences, and context menu actions set
 * ringtones after permission checks, share tracks, fetch track info in background tasks or manage
 * the cache. Services are bound and receivers registered in onStart, and both are released in
 * onStop.
 */
package com.pelverel.theoffspringlagulawas;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverel.theoffspringlagulawas.AudioService.PlaybackState;
import com.pelverel.theoffspringlagulawas.CacheItem.CacheState;
import com.pelverel.theoffspringlagulawas.Playlist.AdvanceReason;
import com.pelverel.theoffspringlagulawas.Playlist.PlaylistSource;
import com.pelverel.theoffspringlagulawas.Playlist.RepeatMode;
import com.pelverel.theoffspringlagulawas.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the music control buttons, and it also receives row
 * clicks and context menu creation from AudioListAdapter. Those adapter callbacks pass a row
 * index, which is used directly as a playlist index.
 */
public class Audio307786 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    // ======================================================
	// Static data
	// ======================================================	
	
	/** The partial class name for event names. */
	private static final String EVENT = "Audio";

	/** Dialog id of the track info dialog. */
	private static final int DIALOG_TRACK_INFO = 2;

	/** Dialog id of the progress dialog shown while track info is fetched. */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/** Request code used when returning from the write settings page. */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /** True if action activity should not be visible. */
    private static boolean m_invisibleActionActivity = true;

    /** The themes checker. */
    private static AndromoActivity.NavigationHelper m_themeChecker = new AndromoActivity.NavigationHelper();	
	    
	// ======================================================
	// Member data
	// ======================================================	
	
	/** Index passed to AppInfo when building the fallback share text. */
	int m_defaultColor = -1;
	
	/** The toolbar swatch color. */
	private int m_toolbarColor;
	
	/** The pending ringtone type. */
	private int m_pendingRingtoneType = -1;
	
	/** The pending track index. */
	private int m_pendingTrackIndex = -1;
	
	/** The player type. */
	private PlayerType m_playerType = PlayerType.STREAM;
	
	/** The audio service. */
	private AudioService m_audioService;

	/** Toast for displaying messages. */
	private Toast toast     = null;
	
	/** The button colors. */
	private int accentColor      = -536870913;
	
	/** The inactive color for shuffle and repeat buttons. */
	private int inactiveColor    = -536870913;
	
	/** True if playlist is expandable. */
	private boolean playlistExpandable;
		
	/** True if the first track should be autoplayed. */
	private boolean m_autoPlayFirst;
	
	/** The track to autoplay, or -1. */
	private int m_autoPlayTrack = -1;
	
	/** True if retaining instance (screen rotated). */
	private boolean m_retainingInstance;

	// Cache service variables
	/** The audio cache service. */
	private AudioCacheService cacheService;
	
	/** True if service is bound. */
	private boolean cacheBound;
	
	/** The cache entry, cleared when the cache service disconnects. */
	private CacheEntry cacheEntry;

	// Task variables
	/** The current metadata task. */
	MetadataTask metadataTask;
	
	/** The pending audio track item for track info. */
	AudioItem pendingItem;
	
	/** For detecting duplicate html callbacks */
	volatile String lastHtml;
	
	// Track info variables
	/** True while the track information dialog is shown. */
	boolean showingTrackInfo;
		
	/** The track title. */
	String trackInfoTitle;
	
	/** The track album. */
	String trackInfoAlbum;
	
	/** The track artist. */
	String trackInfoArtist;
	
	/** The track year. */
	String trackInfoYear;
	
	/** The track shoutcast data. */
	String trackInfoShoutcast;
	
	/** The track description. */
	String trackInfoDescription;
	
	/** The track info scroll position, if any. */
	int trackInfoScrollY;
		
	/** The track info view. */
	private View trackInfoView;

	// Broadcast variables
	/** The broadcast manager. */
	private LocalBroadcastManager m_broadcastManager;
	
	/** The playlist manager broadcast receiver. */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/** The audio service broadcast receiver. */
	private AudioServiceReceiver audioServiceReceiver;
	
	/** The set ringtone service broadcast receiver. */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	// Cache sync variables
	/** The background task for syncing cache info */
	private CacheSyncTask cacheSyncTask;
	
	// Playlist and list view 
	/** The list view. */
	protected RecyclerView recyclerView;
	
	/** The layout manager. */
	protected LinearLayoutManager layoutManager;
	
	// Options menu item
	/** Refresh button menu item, if any. */
	private MenuItem refreshMenuItem;
	
	/** True if refresh progress should be shown once the menu item exists. */
	private boolean refreshInProgress;
	
	/** True if options menu should include a refresh button. */
	private boolean refreshNeeded; 
	
	/** The playlist. */
	private Playlist playlist;

    /** True if service has been bound. */
    private boolean serviceBound = false;
    
    /** True if service is being bound (so we don't bind again). */
    private boolean serviceBinding = false;
	
    /** True to enable ringtone context menu. */
    private boolean ringtoneMenuEnabled = true;
	
    /** True to enable notification sound context menu. */
    private boolean notificationMenuEnabled = true;
	
    /** True to enable alarm sound context menu. */
    private boolean alarmMenuEnabled = true;

	/** True to enable share context menu. */
	private boolean shareMenuEnabled = true;

	/** True to enable share menu item. */
	private boolean shareOptionEnabled = true;
	
    /** The seek bar. */
    private SeekBar seekBar;
    
    /** The current time per seekbar. */
    private TextView currentTimeView;
    
    /** The total time per seekbar. */
    private TextView totalTimeView;
    
    /** The track title per seekbar. */
    private TextView trackTitleView;

    /** Field to remember status text so it is restored on configuration change */
    private String statusText;
    
    /** The play button. */
    private ImageButton playButton;
    
    /** The pause button. */
    private ImageButton pauseButton;
    
    /** Toggles the visibility of the current time view. */
    private boolean blinkVisible = false;
		
    /** The blink controller for making the current time view "blink" */
    private BlinkController blinkController = new BlinkController(new Runnable() {
    	
		// Each run flips blinkVisible after applying it, so successive runs alternate between
		// shown and hidden. Because the flag starts false, the first run hides the current time
		// view.
		@Override
		public void run() {
			// currentTimeView is looked up lazily by setCurrentTimeText and set back to null
			// nowhere in this class. Until that first lookup, a run does nothing and also leaves
			// the flag unchanged.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
    });

    /** Used to post track info updates to the UI thread. */
    private final Handler handler = new Handler();
    
    /** The display rotation at startup. */
    private int rotation = -1;

    // ======================================================
    // Getters mapped to properties
    // ======================================================    

	/**
	 * Gets the event name.
	 *
	 * @return the eventname
	 */
	private static String getEventName() {
		// EVENT is "Audio", so this returns "audio_event".
		return EVENT.toLowerCase() + "_event";
	}
	
	// ======================================================
	// Private methods
	// ======================================================

	/**
	 * Builds the now playing text.
	 *
	 * @param item the item
	 * @return the now playing text
	 */
	private String buildNowPlayingText(AudioItem item) {
		
		// Starts empty, so a null item, or an item with neither a title nor a uri, produces the
		// listening_to format with an empty argument.
		String nowPlayingText = "";
		
		if (item != null) {
			
			String title = item.title;
			
			// The optional fields go in brackets after the title. For example, title "Song", no
			// album, artist "Band" and year "1999" give "Song (Band, 1999)". With only a year it
			// gives "Song (1999)", and with none of the three the title stands alone.
			if (title != null && title.length() > 0) {
				
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				nowPlayingText = title;
				
				if (hasAlbum || hasArtist || hasYear) {
					
					nowPlayingText += " (";
					
					// Album, artist and year keep that order. Commas go only between the fields
					// that are present, so a missing album never leaves a leading comma.
					if (hasAlbum) {
						
						nowPlayingText += album;
						
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasArtist){
						
						nowPlayingText += artist;
						
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}				
				
				// Remote items get their uri appended after a space, so a shared text points to
				// the stream or file. For example, "Song (Band)" becomes "Song (Band) " followed
				// by the uri.
				if (item.isRemote()) {
					
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					
					nowPlayingText += item.uri;
				}
			}
			else {
				
				// Items without a title fall back to their uri. They skip the bracket and remote
				// suffix logic, so the uri appears only once.
				String fileSource = item.uri;
				
				if (fileSource != null && fileSource.length() > 0) {
					
					nowPlayingText = item.uri;
				}
			}
		}
		
		// The assembled text is wrapped in the listening_to string resource as its single format
		// argument.
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Sets the specified track as ringtone, notification or alarm sound,
	 * asking for the storage permission first if needed.
	 *
	 * @param soundType the sound type (1 ringtone, 2 notification, 3 alarm)
	 * @param itemId the track index
	 */
	private void setAsSound(int soundType, int itemId) {
		
		// The request is stored before the permission check because the grant can arrive later in
		// onRequestPermissionsResult. That method only knows the request code and reads the track
		// index from here.
		m_pendingRingtoneType = soundType;
		m_pendingTrackIndex = itemId;
		
		// Make sure we have permission to write to external storage
		int permissionCheck = ContextCompat.checkSelfPermission(this, 
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		// The storage permission is needed before SetRingtoneService is started, so without it the
		// work is deferred until the user answers the system prompt.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			
	        // When the system says a rationale should be shown, a confirm dialog explains the
	        // request first, and the prompt appears only after the user presses OK.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
	        	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	
	    		// Show rationale dialog and request permission when dialog is dismissed
	        	
	    		showConfirmDialog(getString(R.string.file_save_permission_request), 
	    			new DialogInterface.OnClickListener() {
	    		
	    			@Override
	        		public void onClick(DialogInterface dialog, int which) {
	
	    				// showConfirmDialog registers this one listener for both buttons, so the
	    				// button is told apart by which. Only the positive button keeps the
	    				// pending request alive.
	    				switch (which) {
	    				
	    					case DialogInterface.BUTTON_NEGATIVE:
	    						
	    						m_pendingRingtoneType = -1;
	    						m_pendingTrackIndex = -1;
	    						break;
	    						
	    					case DialogInterface.BUTTON_POSITIVE:
	    						
	    						// The request code is the sound type (1, 2 or 3), which is also
	    						// the case value onRequestPermissionsResult switches on to choose
	    						// the RingtoneManager type.
	    						ActivityCompat.requestPermissions(Audio307786.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									m_pendingRingtoneType);								
	    						break;
	    						
							default:
								
								m_pendingRingtoneType = -1;
								m_pendingTrackIndex = -1;
								
							break;
	    				}	    					 
	        		}
	    		},
	    			
	    		new DialogInterface.OnCancelListener() {
	    			
	    			// Dismissing the dialog with back or an outside touch goes to this listener
	    			// rather than the button listener, so the pending request is dropped here too.
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				
	    				m_pendingRingtoneType = -1;
						m_pendingTrackIndex = -1;
	    			}
	    		});
	                
	        }	        
	        else {
	        	
	            // No explanation needed, we can request the permission
	            ActivityCompat.requestPermissions(this, 
	                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
	                soundType);
	        }
	    }	    
	    else {
    	
	    	// Permission has already been granted
	    	
	    	switch (soundType) {
	    	
	    		// Codes 1, 2 and 3 map to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and
	    		// TYPE_ALARM. Any other code does nothing, but the pending fields are still
	    		// cleared below.
	    		case 1:
	    			
	    			setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
	    			break;
	    			
	    		case 2:
	    	
	    			setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
	    			break;
	    			
	    		case 3:
	    			
	    			setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
	    			break;
	    	}
	    	
			// Once permission is already granted the request completes right here, so the pending
			// values are reset and a later permission result cannot replay it.
			m_pendingRingtoneType = -1;
			m_pendingTrackIndex = -1;
	    }
	}
	
    /**
     * Tell PlaylistManager to load the saved playlist.
     * 
     * @param maxAgeMillis the maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis) {
    	
        // Sends a LOAD request to the playlist manager service. The outcome comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver registered in onStart installs
        // the loaded list or falls back to expanding from resources.
        Intent playlistIntent = new Intent("com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager.action.LOAD",
			null,
        	this,
        	Audio307786_PlaylistManager.class);
    	
        playlistIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
        	"Audio307786_playlist.json");
    	
        // Callers pass 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 from onCreate when track
        // info is being shown or fetched across a restart.
        playlistIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        	maxAgeMillis);
       
        startService(playlistIntent);
    }
    
	/**
	 * Shows the track info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
				
		// These are cleared at once, so if the activity is saved before the posted runnable runs,
		// onSaveInstanceState stores no GettingTrackInfo item and onCreate does not treat the
		// fetch as still active.
		metadataTask = null;
		pendingItem = null;
		
		if (handler != null) {
			// The dialog work is posted through the handler created with the activity. It
			// therefore runs on the main looper whichever thread the metadata callback arrives on,
			// after the current call has returned.
			handler.post(new Runnable() {
				
				@Override
				public void run() {

					// The progress dialog is removed rather than dismissed, so the next showDialog
					// for it goes through onCreateDialog again and gets a fresh instance.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
		
					// The shared empty metadata instance is compared by reference. A non-empty
					// stream title is stacked under the item title with a blank line between, for
					// example "My Radio", blank line, "Artist - Song".
					if (metadata != null && metadata != TrackMetadata.empty()) {
						
						String lineSeparator = System.getProperty("line.separator");
						
						trackInfoTitle = (metadata.getStreamTitle().length() > 0 ? item.title + 
							lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title);
					
						// A non-zero status selects the online text, and the block joins status,
						// current and unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = getString((metadata.status != 0 ? 
							R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator +  
			    			getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + 
			    			getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + 
			   				getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + 
			   				getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
		    			
						trackInfoTitle = item.title;
			    		trackInfoShoutcast = "";
					}
					
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// and only title, shoutcast block and description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					// The flag must be true before showDialog, because onPrepareDialog only fills
					// the views while showingTrackInfo is set.
					showingTrackInfo = true;
			    	showDialog(DIALOG_TRACK_INFO);
			    	
			    	hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Result entry of Audio307786_MetadataResultCallback: shows the fetched metadata.
	 */
	static void showFetchedTrackInfo(Audio307786 activity, AudioItem item, TrackMetadata metadata) {
		// A package-level static entry, so the metadata result callback class can reach the
		// private showTrackInfo on a given activity.
		activity.showTrackInfo(item, metadata);
	}

	/**
	 * Ends the fetch for Audio307786_TrackInfoCallback and Audio307786_TrackInfoFallback: task and
	 * pending item are cleared.
	 */
	static void endTrackInfoFetch(Audio307786 activity) {
		// Used when a fetch ends without a result to show. It only drops the task and pending item
		// and leaves the dialogs alone.
		activity.metadataTask = null;
		activity.pendingItem = null;
	}

	/**
	 * New info opens scrolled to the top.
	 */
	static void scrollTrackInfoToTop(Audio307786 activity) {
		// Zeroes the saved scroll offset, which onPrepareDialog restores by scrolling the
		// description view to it.
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Sets the shuffle mode.
	 *
	 * @param shuffleMode the shuffle mode
	 * @param toastText the toast text
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
		
		// The activity's own playlist takes the mode first. Switching to SHUFFLE also reorders it
		// immediately instead of waiting for the next track.
		if (playlist != null) {
			
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		
		if (m_audioService != null) {
			
			servicePlaylist = m_audioService.getPlaylist();
		}
		
		// The service may hold a different Playlist object, so the mode is copied there too,
		// keeping the next-track choice in the service consistent with the indicator.
		if (servicePlaylist != null) {
			
			servicePlaylist.shuffleMode = shuffleMode;
			
			// Shuffle the service playlist too unless it is the same as this playlist
			
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
			
				servicePlaylist.shuffle();
			}
		}
		
		// Update indicator buttons
		
		updateShuffleIndicator(shuffleMode);

		// Save mode to preferences so it is reused next session.
		
		SharedPreferences prefs = getPreferences2();
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				// Stored under PLAYLIST_MODE as the enum name, which getShuffleMode later turns
				// back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after, such as from
				// onPrepareOptionsMenu, already sees the new value.
				editor.commit();
			}
		}
		
		// Menu selections pass null here, so only the indicator-button path shows a toast.
		if (toastText != null && toastText.length() > 0) {
		
			showToast(toastText);
		}
	}

	/**
	 * Updates the shuffle indicator.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {

		ImageButton shuffleIcon = ((ImageButton)findViewById(R.id.indicator_shuffle));
		
		if (shuffleIcon != null) {
			
			// SHUFFLE only recolors the icon with the accent colour and keeps the current
			// drawable. SEQUENTIAL and any other value reset the shuffle drawable and use the
			// inactive colour.
			switch(shuffleMode) {
			
				case SEQUENTIAL:
					
					shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case SHUFFLE:
					
					shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					
					shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			} 
		}
	}
	
	/**
	 * Updates the repeat indicator.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		
		ImageView repeatIcon = ((ImageView)findViewById(R.id.indicator_repeat));
		
		if (repeatIcon != null) {
			
			// ONE_TRACK swaps in the repeat-one drawable with the accent colour, ALL_TRACKS uses
			// the plain repeat drawable with the accent colour, and OFF uses the plain drawable
			// with the inactive colour. Only the colour tells ALL_TRACKS from OFF.
			switch(repeatMode) {
			
				case OFF:
					
					repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					
					repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					
					repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					
					repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the repeat mode.
	 *
	 * @param repeatMode the repeat mode
	 * @param toastText the toast text
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {

		// Update service repeat mode
		
		if (m_audioService != null) {

			// The service gets the mode directly, since it may be playing a different Playlist
			// object than the one held here.
			m_audioService.setRepeatMode(repeatMode);
		}
		
		// Update playlist repeat mode
		
		if (playlist != null) {
			
			playlist.repeatMode = repeatMode;
		}
		
		// Update indicator buttons 
		
		updateRepeatIndicator(repeatMode);

		// Save mode to preferences
		
		SharedPreferences prefs = getPreferences2();
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				// Stored under REPEAT_MODE as the enum name, which is read back with
				// RepeatMode.valueOf in getRepeatMode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Update toast
		
		if (toastText != null && toastText.length() > 0) {
		
			showToast(toastText);
		}
	}
	
	/**
	 * Shows a dialog with ok and cancel buttons.
	 *
	 * @param message the dialog message
	 * @param okListener the listener for both buttons
	 * @param cancelListener the cancel listener
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {

	 	// Both buttons share okListener, so callers must switch on which (BUTTON_POSITIVE or
	 	// BUTTON_NEGATIVE). Back or an outside touch reaches cancelListener instead.
	 	new android.support.v7.app.AlertDialog.Builder(this)
 			.setMessage(message)
	 		.setPositiveButton(android.R.string.ok, okListener)
	 		.setNegativeButton(android.R.string.cancel, okListener)
	 		.setOnCancelListener(cancelListener)
 			.create().show();
	}
	
	/**
	 * Shows either the play or the pause button.
	 *
	 * @param isPlaying the is playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		// Pause is shown only when playing and the service's playlist is this one. While another
		// screen's list plays, this screen still shows play.
		boolean showPauseButton = isPlaying && isServiceOnCurrentPlaylist();
		
		// Both buttons are cached after the first lookup, and exactly one of the two is VISIBLE at
		// any time, the other GONE.
		if (playButton == null) {

			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			
			pauseButton = (ImageButton)findViewById(R.id.pause);			
		}
		
		if (pauseButton != null) {
			
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns true if the cached file exists.
	 *
	 * @param fileName the cached file name
	 * @return true, if the file exists
	 */
	private boolean cachedFileExists(String fileName) {
		
		// Returns false when the cache service is not bound yet or the name is null or empty.
		// Otherwise it checks the file at the path the cache service reports.
		return cacheService != null && fileName != null && fileName.length() > 0 && 
			new File(cacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Return true if the html is not null and different from the last html.
	 *
	 * @param html the html
	 * @return true, if successful
	 */
	private boolean hasNewHtml(String html) {
		
		// For example, with lastHtml null a uri "x" gives true, and a null argument always gives
		// false. The result decides whether a live stream gets a new metadata fetch or empty
		// metadata.
		return (html != null && !html.equals(lastHtml));
	}
	
	/**
	 * Asks the user to allow writing system settings.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		
		// Saved before leaving for the system settings page, so onActivityResult can resume the
		// same set-as-sound request on return.
		m_pendingRingtoneType = ringtoneType;
		m_pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
			
			@Override
    		public void onClick(DialogInterface dialog, int which) {
	
				switch (which) {
				
					case DialogInterface.BUTTON_NEGATIVE:
						
						m_pendingRingtoneType = -1;
						m_pendingTrackIndex = -1;
						break;
						
					case DialogInterface.BUTTON_POSITIVE:
						
						// Opens the system page that grants write-settings access for this
						// package. Its result comes back in onActivityResult with
						// REQUEST_CODE_WRITE_SETTINGS (50), where access is checked again and the
						// result code is not used.
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						
						intent.setData(Uri.parse("package:com.pelverel.theoffspringlagulawas"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);										
						break;
						
					default:
						
						m_pendingRingtoneType = -1;
						m_pendingTrackIndex = -1;
						
					break;	
    			}
    		}
		},
			
		new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
				m_pendingRingtoneType = -1;
				m_pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Syncs the service playlist with the given playlist.
	 *
	 * @param newPlaylist the new playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		
		// Hands newPlaylist to the service while keeping the service on the track it was on.
		// Nothing happens without a bound service or a new playlist.
		if (m_audioService != null && newPlaylist != null) {
			
			Playlist servicePlaylist = m_audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				
				Playlist.resetIds();
				
				// When the service still holds a list matching the activity's current one, the
				// index search is skipped and only the state and playlist are handed over.
				if (!servicePlaylist.matches(playlist)) {
					
					// A service busy with an unrelated list keeps it. The method returns before
					// setPlaylist, so another screen's playback is not hijacked.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					// Find the index of the item the service is on
					
					int pendingIndex = servicePlaylist.getCurrentIndex();
					
					if (pendingIndex == -1 || 
						!AudioItem.areSame(servicePlaylist.getItem(pendingIndex), m_audioService.getCurrentItem())) {
						
						AudioItem servicePendingItem = m_audioService.getCurrentItem();
						
						if (servicePendingItem != null) {
							
							pendingIndex = newPlaylist.indexOf(servicePendingItem);
							
							if (pendingIndex == -1) {
								pendingIndex = newPlaylist.indexOfUri(servicePendingItem.uri);
							}
						}
						else {
							pendingIndex = -1;
						}
					}
					
					// A -1 or out-of-range result leaves newPlaylist at its own current index.
					if (newPlaylist.isValidIndex(pendingIndex)) {
						newPlaylist.setCurrentIndex(pendingIndex);
					}
				}
				
				// Carries over playing, paused or stopped, so the adapter can mark rows correctly
				// after the swap.
				newPlaylist.playbackState = m_audioService.getPlaybackState();
			}
			
			// Reached also when the service had no playlist yet. It receives the new one with a
			// zeroed retry counter.
			m_audioService.setPlaylist(newPlaylist);
			m_audioService.retryCount = 0;
		}
	}

	/**
	 * Shows a toast.
	 *
	 * @param toastText the toast text
	 */
	private void showToast(String toastText) {
		
		// One Toast is reused, so rapid taps update the text of the visible toast instead of
		// queuing several.
		if (toastText != null && toastText.length() > 0) {
			
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Sets the total time text.
	 *
	 * @param totalTime the new total time text
	 */
	private void setTotalTimeText(String totalTime) {

		// Looked up once and cached. Later calls reuse the view and skip the lookup.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	/**
	 * Applies the toolbar and swatch colors to the music controls.
	 *
	 * @param swatchColor the swatch color, or -1 to use the toolbar theme
	 */
	private void applyToolbarColors(int swatchColor) {
		
		// -1 means no palette swatch, so the accent comes from the text colour of the toolbar
		// theme. If that theme attribute is missing, accentColor keeps the value it already has.
		if (swatchColor == -1) {
			
			// Swatch color not available, use toolbar theme color
			int attr = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
			
			if (attr != 0) {
				
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		}
		else {
			
			accentColor = swatchColor;
		}

		// Without a toolbar theme, inactive equals accent. Otherwise ThemeUtils derives the
		// inactive colour from the themed context and the accent.
		inactiveColor = accentColor;

		int attr = ThemeUtils.getAttrResourceId(this,
			R.attr.toolbar_theme);
			
		if (attr != 0) {
				
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), accentColor);
		}
		
		// Locals shadow the cached fields, so this method recolors views without filling those
		// caches.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Update shuffle and repeat buttons
		
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		
		// Shuffle and repeat start in the inactive colour here. updateShuffleIndicator and
		// updateRepeatIndicator re-tint them according to the actual modes.
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}		
	}

	/**
	 * Sets the specified track as the specified type of device sound.
	 *
	 * @param itemId the track index
	 * @param soundType the RingtoneManager sound type
	 */
	private void setAsRingtone(int itemId, int soundType) {
		
		// External storage must be mounted read-write. Any other state ends in the toast at the
		// bottom, naming the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			
			if (playlist != null) {
				
				AudioItem item = null;
				
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
					
				if (item != null) {
				
					// Live streams have no fixed file to use as a sound, so they are refused with
					// a toast naming the sound type.
					if (item.type.isLiveStream()) {
										
						Toast.makeText(Audio307786.this, 
							Audio307786.this
								.getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG)
								.show();
					}	
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						
						Toast.makeText(Audio307786.this, 
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();						
					}
					else {
						
						// SetRingtoneService does the work from the parcelled item, the playlist
						// folder and the RingtoneManager type. It reports back with RINGTONE_SET
						// or ERROR broadcasts to SetRingtoneReceiver.
						Intent intent = new Intent(Audio307786.this, SetRingtoneService.class);
						
						intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(Audio307786.this, 
						R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG)
						.show();
				}
			}
    		else {
				Toast.makeText(Audio307786.this, 
					R.string.error_no_playlist, 
					Toast.LENGTH_LONG)
					.show();
    		}		

    	}
    	else {
    		
    		// External storage is mounted read-only or not at all
    		Toast.makeText(Audio307786.this, Audio307786.this
				.getString(R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(soundType)),
					Toast.LENGTH_LONG)
					.show();
    	}
	}
	
	/**
	 * Play track at the specified list index.
	 *
	 * @param itemId the list index
	 */
	private void playTrackAt(int itemId) {
		
		// The index is set first, so the playlist handed to the service already points at the
		// chosen track.
		if (playlist != null) {
			
			playlist.setCurrentIndex(itemId);		
		}
		
		// recyclerView is assigned in onCreate. The adapter item lookup acts as the bounds check:
		// an index without an item starts nothing.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		
		if (adapter != null) {

			AudioItem temp = (AudioItem)adapter.getItem(itemId);
			
			if (temp != null) {
				
				if (m_audioService != null) {
					
					// The whole playlist goes to the service together with the index, with the
					// retry counter zeroed and resume turned off, so playback starts from the
					// track's beginning.
					m_audioService.setPlaylist(playlist);
					m_audioService.retryCount = 0;
					m_audioService.setResumePlayback(false);
					
					Intent intent = new Intent(
						m_audioService.getPlayAction(),
						null,
						Audio307786.this,
						m_audioService.getClass());
	
					intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", itemId);
					
					startService(intent);
					
					// updateSeekBarAndControls rewrites the title only while trackTitleView is
					// null, statusText is null or the text is no_track, so clearing the cache here
					// makes the new track's title show.
					trackTitleView = null; // force set in update
		
					// When the service is not bound yet, the play intent also binds it, and
					// onServiceConnected refreshes the controls. A bound service refreshes them
					// now.
					if (!serviceBound) {
						serviceBinding = true;
						this.bindService(intent, this.m_playerConnection, Context.BIND_AUTO_CREATE);
					} else {
						updateSeekBarAndControls();
					}
				}
			}	
		}
	}
	
	/**
	 * Sets the current time text.
	 *
	 * @param currentTime the new current time text
	 */
	private void setCurrentTimeText(String currentTime) {
			
		// The cached view is also what blinkController toggles, so after this lookup blinking can
		// affect it.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	/**
	 * Gets the sound type name.
	 * 
	 * @param soundType the sound type
	 * @return the sound type name
	 */
	private String getSoundTypeName(int soundType) {
		
		int resId = -1;
		
		// Only the three RingtoneManager types have names, and any other value throws
		// IllegalArgumentException. The callers in this class pass only those three constants.
		switch (soundType) {

			case RingtoneManager.TYPE_RINGTONE:
				
				resId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				
				resId = R.string.alarm_sound;
				break;
				
			default:
				
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return getString(resId);	
	}
	
	/**
	 * Sets the track title.
	 *
	 * @param text the new track title
	 */
	private void setTrackTitle(String text) {
		
		// Save status so we can restore in case of configuration change
		
		statusText = text;
		
		// statusText is written even when the view is missing, so the text survives rotation
		// through onSaveInstanceState.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Expand playlist.
	 */
	private void expandPlaylist() {
		
		// Sends EXPAND to the playlist manager. The reply is PLAYLIST_EXPANDED, or ERROR with
		// status ERROR_EXPANDING, and both hide the refresh progress in PlaylistManagerReceiver.
		Intent playlistIntent = new Intent("com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager.action.EXPAND",
			null,
        	getApplicationContext(),
        	Audio307786_PlaylistManager.class);            	

		// The expander builds an empty playlist carrying the path, source, current modes and
		// activity class. It is passed through the manager's static shared slot, not the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Audio307786/playlist_790759_495624_307786";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();			
		expander.activityClassName = getClass().getName();
		
		Audio307786_PlaylistManager.setSharedPlaylist(expander.build());
		
    	// The four resource arrays (files, titles, descriptions, types) are given as ids, and the
    	// manager reads their contents.
    	playlistIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILES_RES_ID", 
    		R.array.Audio307786_track_files); // track files

    	playlistIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TITLES_RES_ID", 
    		R.array.Audio307786_track_titles); // track titles
		
    	playlistIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
    		R.array.Audio307786_track_descriptions); // track descriptions
		
    	playlistIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
    		R.array.Audio307786_track_types); // track types		
    	        	
    	playlistIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME", 
    		"Audio307786_playlist.json");
    	
    	// Asks the manager to write the expanded list to the JSON file itself. The EXPANDED
    	// handler in the receiver therefore does not call savePlaylist.
    	playlistIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
    		true);
    	
    	startService(playlistIntent);

    	// The progress is shown at once, or deferred via refreshInProgress until the menu exists.
    	showRefreshProgress();
	}
	
	/**
	 * Refresh views to reflect new playlist and autoplay if first refresh.
	 */
	private void refreshPlaylistAdapter() {
		
		// Called from onCreate and from the playlist broadcasts. Before onCreate has found the
		// RecyclerView there is nothing to fill.
		if (recyclerView == null) {
			
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			
			// The first call creates the adapter with this activity for its first three arguments.
			// Later calls only swap the playlist into the existing adapter.
			recyclerView.setAdapter(new AudioListAdapter(
				this,
				this,
				this,
            	playlist,
            	R.layout.audio_list_row_audio307786));
		}
		else {
			
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			
			if (adapter != null) {
				
				adapter.setPlaylist(playlist);
			}
		}
        
        // listIndex is the first fully visible row stored by savePlaybackState in this activity's
        // private preferences. It defaults to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        
        if (prefs != null) {
        	
        	int index = prefs.getInt("listIndex", 0);
        	
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(index);
        	}
        }
        
    	// Start playing if autoplay requested and the service isn't busy with this playlist
        
		if (playlist != null && m_audioService != null) {
			
			// Both autoplay paths need a playlist and a bound service. Otherwise the flags stay as
			// they are, so onServiceConnected can act on them once binding completes.
			if (m_autoPlayTrack >= 0) {
				
				boolean servicePlaying = playlist.isSameAs(m_audioService.getPlaylist());
				
				// Playback starts only if the service is stopped, or paused on another list. A
				// service paused on this same list is left alone, so the user's paused position is
				// not overwritten.
				if (m_audioService.isStopped() || (m_audioService.isPaused() && !servicePlaying)) {
	
					playTrackAt(m_autoPlayTrack);
				}
				// Reset autoplay track
				m_autoPlayTrack = -1;				
			}
			else if (m_autoPlayFirst) {
				
				boolean servicePlaying = playlist.isSameAs(m_audioService.getPlaylist());
				
				if (m_audioService.isStopped() || (m_audioService.isPaused() && !servicePlaying)) {
	
					playTrackAt(0);
				}
			}
			else {
				// With no autoplay requested there is nothing to reset, so the method ends here.
				return;
			}
			
			// Reset autoplay first
			m_autoPlayFirst = false;
		}
	}
	
	/** The Audio Service connection. */
	private ServiceConnection m_playerConnection = new ServiceConnection(){
		 
		// Binding is asynchronous, so the screen may have been drawn in the no-track state.
		// Everything here brings it in line with the now-reachable service.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			
			// The binder is assumed to be a ServiceBinder. The service is taken from its
			// reference, and the result is checked for null in the steps below.
			m_audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			// serviceBinding is left true here. onStop resets both flags after unbinding.
			serviceBound = true;
		
			// Since bindService can take a while to complete, make sure gui is up to date
			
			updateSeekBarAndControls();
			
			// A service paused on this list makes the current time blink, as the Paused broadcast
			// does.
			if (m_audioService != null && isServiceOnCurrentPlaylist() 
					&& m_audioService.getPlaybackState() == PlaybackState.Paused) {
				
				startBlinking();
			}
			
			if (playlist != null && m_audioService != null) {
	
				// Make sure service is on the same playlist
				
				Playlist servicePlaylist = m_audioService.getPlaylist();

				// A service with a non-empty list either keeps it or shares it with this screen.
				// An empty or missing list is replaced by this screen's playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					
					// When the service already holds the same playlist, the activity adopts the
					// service's instance so both work on one object. That shared object is what
					// the hasSameOrder check in setShuffleMode relies on to avoid shuffling it
					// twice.
					if (playlist.isSameAs(servicePlaylist)) {
						
						playlist = servicePlaylist;
						// Reset play position
						m_audioService.retryCount = 0;
						m_audioService.setResumePlayback(false);
						// Make sure playlist set in adapter (so shuffling works as expected)
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		
						if (adapter != null) {						
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					
					// The service playlist has not yet been assigned
					m_audioService.setPlaylist(playlist);						
					// Reset play position
					m_audioService.retryCount = 0;
					m_audioService.setResumePlayback(false);
				}
				
				// A track requested through the launching intent wins over autoplay of the first
				// track. Both flags are cleared so a reconnect does not start playback again. As in
				// refreshPlaylistAdapter, playback starts only when the service is stopped, or paused on
				// another list.
				boolean canAutoPlay = m_audioService.isStopped() ||
						(m_audioService.isPaused() && !playlist.isSameAs(m_audioService.getPlaylist()));
				if (m_autoPlayTrack >= 0) {
					
					if (canAutoPlay) playTrackAt(m_autoPlayTrack);				
					// Reset autoplay track
					m_autoPlayTrack = -1;
					// Reset autoplay
					m_autoPlayFirst = false;
				}
				else if (m_autoPlayFirst) {
					
					if (canAutoPlay) playTrackAt(0);
					// Reset autoplay
					m_autoPlayFirst = false;
				}
			}
			
			// Indicators are painted from the stored preferences, not from the service's modes.
			updateIndicators();
		}
	 
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			// Only the flag is cleared, and m_audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Connection for the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	    	
	    	// Once connected, the cache service is called directly instead of through DOWNLOAD and
	    	// DELETE intents, as several context menu actions check.
	    	cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
	    	cacheBound = true;

	    	// Names the cache data files this screen uses, and preloads the screen's own cache
	    	// file before the first sync reads entries.
	    	cacheService.setCurrentFile("audio_cache.dat");	    	
	    	cacheService.preloadCache("Audio307786_cache.dat");

	    	// Any previous sync task is cancelled, so only one sync at a time updates cache states
	    	// and repaints the list.
	    	if (cacheSyncTask != null) {
	    		cacheSyncTask.cancel(true);
	    	}
	    	cacheSyncTask = new CacheSyncTask();
	    	cacheSyncTask.activity = Audio307786.this;
	    	cacheSyncTask.execute();
	    }

	    @Override
		public void onServiceDisconnected(ComponentName arg0) {
	    	
	    	// cacheService is kept, but the sync task and context menu only read it, and
	    	// cacheEntry is dropped.
	    	cacheBound = false;
	    	cacheEntry = null;
	    }
	};
	
    /** Update the current progress every second. */
    private Runnable progressUpdater = new Runnable() {
    	
    	@Override
    	public void run() {
    		
    		// Needs both a service and a seek bar. onStop clears seekBar, which stops further
    		// updates after the screen goes away.
    		if (m_audioService != null && seekBar != null) {
    			
    	    	int currentPosition = m_audioService.getCurrentPosition();
    			
    	    	// -1 means the service has no position, shown as "0:00". A real position is
    	    	// formatted by TimeFormatter.
    	    	if (currentPosition != -1) {
    	    		
    				seekBar.setProgress(currentPosition);    				
    				Audio307786.this.setCurrentTimeText(TimeFormatter.format(currentPosition));    				   			
    	    	} else {
    				seekBar.setProgress(currentPosition);
    				Audio307786.this.setCurrentTimeText("0:00");
    	    	}
    	    	
    	    	// Repeat process while playing
    	    	
    	    	if (m_audioService.isPlaying()) {
    	    		
    				// The runnable reposts itself every 1000 ms only while the service is playing,
    				// so pausing or stopping ends the loop on its own.
    				seekBar.postDelayed(progressUpdater, 1000); // Update progress every second    				
    	    	}
    		}
    	}
    };
    
	/**
	 * Show refresh progress, or remember to show it once the menu item exists.
	 */
	private void showRefreshProgress() {
		
		// Before onCreateOptionsMenu has found the refresh item, the request is only remembered.
		// onCreateOptionsMenu calls back here when the flag is set, and onSaveInstanceState
		// carries it across rotation.
		if (refreshMenuItem != null) {
		
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else {
			refreshInProgress = true;
		}
	}
	
	/**
	 * Hide refresh progress and show refresh icon.
	 */
	private void hideRefreshProgress() {
		
		// The flag is cleared even without a menu item, so a later menu creation does not show
		// stale progress.
		if (refreshMenuItem != null) {
		
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		refreshInProgress = false;
	}
	
	/**
	 * Resets the seek bar and current time.
	 */
	private void resetSeekBar() {
		
		// The seek bar may have been cleared by onStop, so it is looked up again before the reset.
		if (seekBar == null) {
        	seekBar = (SeekBar)findViewById(R.id.seekbar);				        	
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}
	
	/**
	 * Updates the seek bar and control buttons.
	 */
	private void updateSeekBarAndControls() {
		
		// seekBar is looked up again on every call because onStop nulls it. The field here is what
		// progressUpdater and the receivers use.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {

			// Only reflect the service state if it is playing this playlist

			if (m_audioService != null && isServiceOnCurrentPlaylist()) {

				seekBar.setEnabled(true);
				
				// Before the player is prepared, duration and position are not read. The seek bar
				// sits at 0, but it stays enabled.
				if (m_audioService.isPrepared()) {
					
					seekBar.setMax(m_audioService.getDuration());
	
					// The service's now-playing text replaces the title only if nothing meaningful
					// is shown, so an error message shown earlier by the ERROR broadcast is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						
						this.setTrackTitle(m_audioService.getNowPlayingText());
					}
					
			    	int currentPosition = m_audioService.getCurrentPosition();
			    	
			    	if (currentPosition != -1) {
			    		
						seekBar.setProgress(currentPosition);
						this.setCurrentTimeText(TimeFormatter.format(currentPosition));
			    	}
			    	else {
			    		
				    	seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
			    	}
			    	
			    	int totalDuration = m_audioService.getDuration();
			    	
			    	if (totalDuration != -1) {
			    	
			    		this.setTotalTimeText(TimeFormatter.format(totalDuration));
			    	}
			    	else {
			    		
			    		this.setTotalTimeText("0:00");
			    	}
			    	
			    	// Starts the once-per-second progress loop while playing. The loop stops
			    	// itself when playback stops.
			    	if (m_audioService.isPlaying()) {
	
			    		seekBar.postDelayed(progressUpdater, 1000); // Update progress every second			    		
			    	}
				}
		    	else {
		    		
			    	seekBar.setProgress(0);			    	
		    	}
	
				// Add the music controls listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {	
		
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						
						if (fromUser && m_audioService != null) {
				    		
				    		if (Audio307786.this.isServiceOnCurrentPlaylist()) {
				    				    			
				    			m_audioService.seekTo(position);
				    		}
				    		
				    		Audio307786.this.setCurrentTimeText(TimeFormatter.format(position));
				    	}
					}
		
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
		
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				// Update play and pause buttons
				this.updatePlayPauseButtons(m_audioService.isPlaying());
			}
			else {

				// Idle state: seek bar disabled and zeroed, play button shown, both times "0:00",
				// no_track title, blinking stopped, and rows redrawn so no row stays marked as
				// playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
			    this.updatePlayPauseButtons(false);

			    this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
	
			    this.setTrackTitle(getString(R.string.no_track));    
			    
				this.showTimeCurrent();
			    
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {					
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Save the playlist to its file.
	 */
	private void savePlaylist() {

        // Sends SAVE with the current playlist placed in the manager's static shared slot. The
        // PLAYLIST_SAVED reply is ignored by the receiver.
        Intent saveIntent = new Intent("com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager.action.SAVE",
        	null,
        	this,
            Audio307786_PlaylistManager.class);
                
        saveIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
        	"Audio307786_playlist.json");
        
        Audio307786_PlaylistManager.setSharedPlaylist(playlist);
        
        startService(saveIntent);
	}

	/**
	 * Starts blinking the current time.
	 */
	private void startBlinking() {
		
		if (blinkController != null) {	
			blinkController.start();
		}
	}

	/**
	 * Updates the shuffle and repeat indicators from the saved modes.
	 */
	private void updateIndicators() {
		
		// Both modes come from the shared preferences, so indicators show the stored choice even
		// before a playlist exists.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Gets the preferences holding shuffle and repeat modes.
	 */
	private SharedPreferences getPreferences2() {
		// A named preferences file shared by any code that opens the same name. getPreferences,
		// used for list position and track, is private to this activity class.
		return getSharedPreferences("com.pelverel.theoffspringlagulawas.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Gets the repeat mode.
	 */
	private RepeatMode getRepeatMode() {
		
		// The stored enum name is parsed with valueOf, which throws IllegalArgumentException for a
		// string that is not a RepeatMode name. The default passed to getString is OFF.
		SharedPreferences prefs = getPreferences2();
		
		RepeatMode repeatMode = null;
		
		if (prefs != null) {
			
			repeatMode = RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));			
		}
		
		// Only when no mode could be read does the lookup fall back to the playlist, then the
		// service, then OFF.
		if (repeatMode == null) {
			
			if (playlist != null) {
				
				return playlist.repeatMode;
			}
			
			if (m_audioService != null) {
				
				return m_audioService.getRepeatMode();
			}

			repeatMode = RepeatMode.OFF;
		}
		
		return repeatMode;
	}	
	
	/**
	 * Gets the shuffle mode.
	 */
	private ShuffleMode getShuffleMode() {

		// Same pattern as getRepeatMode with the key PLAYLIST_MODE and SEQUENTIAL as default. An
		// unknown stored name makes valueOf throw.
		SharedPreferences prefs = getPreferences2();
		
		ShuffleMode shuffleMode = null;
		
		if (prefs != null) {
			
			shuffleMode = ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null) {
			
			if (playlist != null) {
				
				return playlist.shuffleMode;
			}
			
			if (m_audioService != null) {
				
				return m_audioService.getShuffleMode();
			}
			
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}	
	
	/**
	 * Save playback state.
	 */
	private void savePlaybackState() {
		
		// Without a layout manager nothing is saved, not even the playlist state.
		if (layoutManager != null) {
    		
    		int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    		
    		// -1 means no row is fully visible, for example when one tall row fills the screen, so
    		// row 0 is stored instead.
    		if (findFirstCompletelyVisibleItemPosition == -1) {
    			
    			findFirstCompletelyVisibleItemPosition = 0;
    		}
    		
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            
            if (prefs != null) {
            	
            	SharedPreferences.Editor editor = prefs.edit();
            	
            	if (editor != null) {
            	
            		editor.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
            		
            		if (playlist != null) {
            			
            			// playerState and currentTrack are saved to the same private preferences.
            			// playerState is stored as the enum name.
            			editor.putString("playerState", playlist.playbackState.name());
            			editor.putInt("currentTrack", playlist.getCurrentIndex());
            		}
        
            		// commit is synchronous, so the values are on disk before onPause returns.
            		editor.commit();
            	}
            }    		
    	}		
	}
	
	/**
	 * The gate used by the receivers, the prev and next buttons, seeking and the play and pause
	 * buttons. It is true only when a service is bound and its playlist is the same as this one.
	 */
	private boolean isServiceOnCurrentPlaylist() {
		
		// Is there a service and is it playing this playlist?
		return m_audioService != null && playlist != null && playlist.isSameAs(m_audioService.getPlaylist());
	}

	/**
	 * Stops blinking and shows the current time.
	 */
	private void showTimeCurrent() {
		
		// Blinking may have left the view invisible, so it is forced visible after stopping.
		// Nothing happens before the view has been cached.
		if (blinkController != null && currentTimeView != null) {
			
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Settings.System.canWrite exists from API 23. Earlier versions grant write-settings access at
	 * install, so the check passes.
	 */
	private boolean canWriteSettings() {
		
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);		
	}

	/**
	 * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE, as on Wi-Fi-only
	 * tablets, disables the ringtone option.
	 */
	private boolean hasTelephony() {
		
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	// ======================================================
	// Public methods
	// ======================================================
	
	/** Called when user selects an item in the list. */
	@Override
	public void onItemClick(int itemId) {
		
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (itemId < 0) {
			return;
		}

		playTrackAt(itemId);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/** Called to fill the context menu of a list item. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemId) {
				
		// Each item's group id names the action and its item id carries the track index.
		// onContextItemSelected switches on the group and uses the item id as the playlist index.
		if (playlist != null && playlist.isValidIndex(itemId)) {
			
			AudioItem item = playlist.getItem(itemId);
			
			if (item != null) {
				
				menu.setHeaderTitle(item.title);
				// Track info (group 6) is offered only when the row resolves to an item. The
				// ringtone, notification, alarm and share entries are added either way.
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry needs both the enabled flag and a phone radio, matching the wifi
			// check in setAsRingtone.
			if (ringtoneMenuEnabled && hasTelephony()) {
				
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled) {
				
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
				
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}			
		}
	}
	
    // ======================================================
	// Protected methods
	// ======================================================	
	
	@Override
    protected String getActivityTitleForAnalytics() {
    	
        return getString(R.string.Audio307786_activity_title);
    }
	
	/**
	 * Gets the activity type for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Returns the array resource for parent class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability is delegated to the static NavigationHelper with the theme name "material".
		return m_themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Returning from the system settings page resumes the saved request through setAsSound,
		// which next checks the storage permission. If access is still missing, the request is
		// dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			
			// User returned from write settings page
			
			if (canWriteSettings()) {
				
				if (m_pendingRingtoneType != -1 && m_pendingTrackIndex != -1) {
					this.setAsSound(m_pendingRingtoneType, m_pendingTrackIndex);
				}
			}
			else {
				
				// Write settings permission denied
				
				m_pendingRingtoneType = -1;
				m_pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
	public void onBackPressed() {
    	
		super.onBackPressed();
    }

	/**
	 * Called when a view has been clicked.
	 */
	@Override
	public void onClick(View v) {

		RecyclerView.Adapter adapter = null;

		if (v != null) {
			// One handler serves every control, dispatched on the clicked view's id.
			int viewId = v.getId();

			switch (viewId) {
			
				// Play hands the current playlist to the service and starts it at the playlist's
				// current index, or 0 without a playlist, with player type 0.
				case R.id.play:

					if (m_audioService != null) {
						
		        		m_audioService.setPlaylist(playlist);

		        		// Reset play position
		        		m_audioService.retryCount = 0;

		        		Intent intent = new Intent(
		        			m_audioService.getPlayAction(),
		        			null,
		        			Audio307786.this,
		        			m_audioService.getClass());		

			    		intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", 
			    			playlist != null ? playlist.getCurrentIndex() : 0);
		    			intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);

		    			this.startService(intent);
			    		
			    		getEventName();
			    		getActivityTitleForAnalytics();
					}
					break;
					
				// Pause and stop send their action only when a service is bound, regardless of
				// which playlist it holds.
				case R.id.pause:
					
					if (m_audioService != null) {
						
		        		this.startService(new Intent(
		        			m_audioService.getPauseAction(),
		        			null,
		        			Audio307786.this,
		        			m_audioService.getClass()));
					}
					break;		
					
				case R.id.stop:
					
					if (m_audioService != null) {

		        		this.startService(new Intent(
		        			m_audioService.getStopAction(),
		        			null,
		        			Audio307786.this,
		        			m_audioService.getClass()));
					}
					break;
	
				// If the service plays this list it steps back itself. Otherwise only the list's
				// current index moves and rows are redrawn, without starting playback.
				case R.id.prev:
					if (Audio307786.this.isServiceOnCurrentPlaylist()) {
						
		        		this.startService(new Intent(
		        			m_audioService.getPrevAction(),
		        			null,
		        			Audio307786.this,
		        			m_audioService.getClass()));
					}
					else if (playlist != null) {
						
						playlist.previous();
						adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
					break;
	
				// Next mirrors prev: the service advances when it is on this list, else the
				// playlist advances with reason MANUAL and only the rows are redrawn.
				case R.id.next:
					if (Audio307786.this.isServiceOnCurrentPlaylist()) {	
						
		        		this.startService(new Intent(
		        			m_audioService.getNextAction(),
		        			null,
		        			Audio307786.this,
		        			m_audioService.getClass()));	
					}
					else if (playlist != null) {
						
						playlist.advance(AdvanceReason.MANUAL);
						adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}					
					else {
						
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
					break;
	
				case R.id.indicator_shuffle:
					
					// Toggles between the two shuffle modes using the stored preference, with a
					// toast naming the new state.
					if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else { // ShuffleMode.SHUFFLE
						this.setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;
					
				case R.id.indicator_repeat:
					
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, two taps
					// from OFF end at ALL_TRACKS with the "repeating all songs" toast.
					RepeatMode repeatMode = getRepeatMode();
					
					switch (repeatMode) {
					
						case OFF:
							this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
							
						case ONE_TRACK:
							this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						
						case ALL_TRACKS:
							this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	/** Called when an item in the context menu is selected. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
        // The menu item id is the track index set in onCreateContextMenu. An id of -1 goes
        // straight to the superclass.
        int itemId = item.getItemId();
        
		if (itemId == -1) {
			
			return super.onContextItemSelected(item);
		}
		
        Intent intent = null;
        RecyclerView.Adapter adapter = null;
        
		switch(item.getGroupId()) {

			// showDialog leads to onPrepareDialog for the progress dialog, which starts the fetch
			// from pendingItem, so the item must be stored before the call.
			case 6: // Track info

				if (playlist != null) {

					AudioItem item1 = playlist.getItem(itemId);
					
					if (item1 != null) {
						
						item1.type.isLiveStream();
						pendingItem = item1;
		
			        	this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
				
			// Groups 1 to 3 are ringtone, notification and alarm. Without write-settings access
			// the request detours through the system settings page, and both paths end in
			// setAsSound with the same code.
			case 1: // Ringtone
				
				if (ringtoneMenuEnabled) {
				
					if (this.canWriteSettings()) {
				
						this.setAsSound(1, itemId);
					}
					else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
				return true;
				
			case 2: // Notification sound
				
				if (notificationMenuEnabled) {
				
					if (this.canWriteSettings()) {

						this.setAsSound(2, itemId);
					}
					else {
						this.requestWriteSettingsPermission(2, itemId);
					}
				}
				return true;	

			case 3: // Alarm sound
				
				if (alarmMenuEnabled) {

					if (this.canWriteSettings()) {

						this.setAsSound(3, itemId);
					}
					else {
						this.requestWriteSettingsPermission(3, itemId);
					}
				}
				return true;

			// Shares the selected row's text via ACTION_SEND. An unresolvable row or a missing
			// playlist gives a toast and no chooser.
			case 4: // Share
				
				if (shareMenuEnabled) {
					
					if (playlist != null) {
						
						AudioItem item1 = playlist.getItem(itemId);
		
						if (item1 != null) {
							
							String nowPlayingText = this.buildNowPlayingText(item1);
							
							if (nowPlayingText.length() == 0) {
								// m_defaultColor holds the app name resource id resolved in
								// onCreate, used here for the fallback share text.
								nowPlayingText = this.getString(R.string.listening_to, AppInfoUtils.getAppName(this, m_defaultColor));             
							}
							
			                intent = new Intent(Intent.ACTION_SEND);
			                intent.setType("text/plain");
			                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else {
							Toast.makeText(Audio307786.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
					}
					else {
						Toast.makeText(Audio307786.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
					
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				return true;

			case 11: // Download to cache, then play

				if (playlist != null) {
					
					AudioItem item1 = playlist.getItem(itemId);
					
					// Only cacheable, non-live items can be downloaded. Other rows fall through
					// and the selection still counts as handled.
					if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
						
		        		// Two fresh request codes keep this play PendingIntent and the load
		        		// PendingIntent from matching any earlier PendingIntent for the same
		        		// service, since getService with flag 0 returns an existing one when
		        		// intent and code match.
		        		int requestCode = RequestCodes.next();
		        		
						String title = item1.title;
	
						// The play intent carries track index, player type 0, playlist id, the
						// manager's action prefix and the title, so the service can start the
						// right track once the cache fires it.
						Intent playIntent = new Intent("com.pelverel.theoffspringlagulawas.audio.action.PLAY",
	    					null,
	    					this,
	    					AudioService.class);
						
						playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
						
						if (playlist != null) {
							playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_ID", playlist.id);
						}
						
						playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_MANAGER_PREFIX",
	            			Audio307786_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TITLE", title);
						}
						
						// Lets the service load the playlist if it is not running
						Intent loadIntent = Audio307786_PlaylistManager.buildLoadIntent(this,
							"Audio307786_playlist.json");
						
						playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_LOAD_INTENT", 
		                	PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
						// toStartPlayer is fired by the cache when the download finishes. A null
						// result leads to the error toast below.
						PendingIntent toStartPlayer = PendingIntent.getService(this, requestCode, playIntent, 0);
						
						// Play as soon as the track is cached
						if (toStartPlayer != null) { 
							
							// A bound cache service is asked directly. Otherwise a DOWNLOAD intent
							// starts the service with the same autoplay PendingIntent.
							if (cacheService != null) { 

								cacheService.download(item1.uri, false, true, toStartPlayer);
							}
							else {
								
								intent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
								
								intent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", item1.uri);
								intent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", true);
								intent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT", toStartPlayer);
								startService(intent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG)
							.show();
							
						return true;
					}
				}
				return true;

			case 12: // Download to cache without playing

				if (playlist != null) {
					
					AudioItem item1 = playlist.getItem(itemId);
					
					if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
							
						// Queues a download without autoplay, directly when bound or through a
						// DOWNLOAD intent with AUTOPLAY false.
						if (cacheService != null) {
							
							cacheService.queueDownload(item1.uri);
							return true;
						}
						
						intent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD",
							null,
							this.getApplicationContext(),
							AudioCacheService.class);
								
						intent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", item1.uri);    
						intent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", false);
						this.startService(intent);
						return true;
					}
				}
				return true;

			case 13:
				
				// Cancelling needs a bound cache service. There is no intent fallback for this
				// action.
				if (playlist != null && cacheService != null) {
					
					AudioItem item1 = playlist.getItem(itemId);
					
					if (item1 != null) {

						cacheService.cancelDownload(item1.uri);
					}
				}
				return true;
				
			case 14:
			// Groups 14 and 15 both play the row, like a plain row click.
			case 15: // Play
				
				playTrackAt(itemId);
				
				getEventName();
				getActivityTitleForAnalytics();
				return true;
				
			case 16: // Pause

				// Pause and stop act only if the service holds this list and the row is its
				// current track. A menu on another row does nothing.
				if (m_audioService != null && playlist != null
						&& playlist.isSameAs(m_audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

					m_audioService.retryCount = 0;
					m_audioService.setResumePlayback(false);
					
	        		intent = new Intent(
	        			m_audioService.getPauseAction(),
	        			null,
	        			Audio307786.this,
	        			m_audioService.getClass());

	        		this.startService(intent);
				}
				return true;
					
			case 17: // Stop

				if (m_audioService != null && playlist != null
						&& playlist.isSameAs(m_audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

					m_audioService.retryCount = 0;
					m_audioService.setResumePlayback(false);
					
	        		intent = new Intent(
	        			m_audioService.getStopAction(),
	        			null,
	        			Audio307786.this,
	        			m_audioService.getClass());

	        		this.startService(intent);
				}
				return true;
				
			case 18: // Reset play position
				
				if (m_audioService != null && playlist != null) {

					boolean reset = false;

					// For the service's current row, the reset seeks the player to 0 and zeroes
					// the cached progress. For any other row only the cached progress is zeroed,
					// and that needs the cache service.
					if (playlist.isSameAs(m_audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {							

						m_audioService.retryCount = 0;
						m_audioService.setResumePlayback(false);
						m_audioService.seekTo(0);
						
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						
						reset = true;
					}
					else if (cacheService != null) {
						
						cacheService.setProgress2(playlist.getUri(itemId), 0);
						reset = true;
					}

					// Rows are redrawn only when something was reset, so progress indicators
					// update.
					if (reset) {
						
						adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}					
					}
				}
				return true;
				
			case 19: // Delete from cache
				
				if (playlist != null) {
					
					AudioItem item1 = playlist.getItem(itemId);
					
					if (item1 != null) {
						
						// Deletion goes through the bound cache service when available, otherwise
						// through a DELETE intent carrying the uri.
						if (cacheService != null) {
							
							cacheService.deleteFromCache(item1.uri);
							return true;
						}
						
						intent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DELETE",
							null,
							this.getApplicationContext(),
							AudioCacheService.class);
								
						intent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", item1.uri);    
						this.startService(intent);
					}
				}
				return true;
				
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Called when the activity is first created. 
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);

		// The local broadcast manager must exist before onStart registers the receivers with it.
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio307786_activity_title);
		
		// Set music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		
		// The music controls layout is inflated into the stub. NO_ID leaves the inflated root with
		// its own layout id instead of the stub's.
		if (stub != null) {
			
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
        
		// Play, pause, prev, next, shuffle and repeat all route to onClick. Any of them may be
		// absent from the layout.
		if (playButton == null) {
			
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {	
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {					
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		
		if (prevButton != null) {	
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		
		if (nextButton != null) {	
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null) {					
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null) {					
			repeatIndicator.setOnClickListener(this);
		}

		// The RecyclerView is required, since it is dereferenced without a null check here and in
		// later handlers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		// Set layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once, this resource id is used for the app name in the share fallback texts.
		if (m_defaultColor == -1) {
			m_defaultColor = AppInfoUtils.getAppNameResId(this);
		}
		
		// True if track info is shown or still being fetched
		boolean trackInfoActive = false;
		
		if (savedInstanceState != null) {
        	
			// Track info counts as active if the info dialog was open, or a fetch was pending
			// (GettingTrackInfo saved). That later keeps the saved playlist from being reloaded
			// with the one-day age.
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoActive;
			
			// lastHtml is restored under the key LastBad7Html, matching onSaveInstanceState.
			lastHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null) {
				trackInfoActive = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");				
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null) {
				// A restored title is shown at once, before the service reconnects.
				this.setTrackTitle(statusText);
			}
			
			// Restores whether refresh progress was pending and whether the menu needs a refresh
			// item. It also restores whether the playlist is expandable, in case the manager is
			// still busy and the branch below skips recomputing it.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
        		
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
		boolean cameFromNotification = false;
		
		Intent intent = getIntent();
		
		if (intent != null) {

			// AutoPlayTrack picks a specific row to play on launch. The default -1 means none.
			m_autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);			
			cameFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// If screen rotated or opened from the notification, don't autoplay
		m_autoPlayFirst = savedInstanceState == null && !cameFromNotification;
		
        // When isLoadingOrExpanding reports false, this screen starts the work itself. Otherwise
        // it waits for the broadcasts that the running operation will send.
        if (!Audio307786_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio307786_track_types,
				R.array.Audio307786_track_files);				
			
			if (playlistExpandable) {

	        	refreshNeeded = true;  
		        // Expandable playlists load their saved JSON with a 24 hour limit (86400000 ms).
		        // While track info is active, 0 is passed instead.
		        loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			}
			else {
				
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Audio307786/playlist_790759_495624_307786";
				
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, 
					R.array.Audio307786_track_files,
					R.array.Audio307786_track_titles,
					R.array.Audio307786_track_descriptions,
					R.array.Audio307786_track_types);
				
				resourceExpander.source =
					PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode =
					getShuffleMode();
				resourceExpander.repeatMode =
					getRepeatMode();			
				resourceExpander.activityClassName =
					getClass().getName();
				
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the stored modes, so it is ready without the manager.
				playlist = resourceExpander.build();

        		// The service is usually not bound yet here, so any autoplay waits for
        		// onServiceConnected.
        		this.refreshPlaylistAdapter();
			}
        }
        else {

        	// On a fresh start with the manager busy, the expandable flag is computed from
        	// resources. After a restart it was restored from the bundle.
        	if (savedInstanceState == null) {

    			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio307786_track_types,
				R.array.Audio307786_track_files);
    			
        		refreshNeeded = playlistExpandable;
        	}

        	if (Audio307786_PlaylistManager.isExpanding(this)) {

        		this.showRefreshProgress();
        	}
	    }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
        // The rotation at creation is stored, and getDefaultDisplay may be null.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null) {
        	rotation = display.getRotation();
        }
        
        // Theme-based colours are applied now. onToolbarSwatchReady re-applies them once a palette
        // colour is known.
        applyToolbarColors(-1);
	}

    @Override
    protected Dialog onCreateDialog(int id) {

		// Dialogs here use the managed showDialog API. Creation happens once per id and
		// onPrepareDialog runs on every show, so content must be filled there.
		Dialog dialog = null;
		
    	switch (id) {
    	
    		case DIALOG_TRACK_INFO:
    			
    			LayoutInflater inflater = LayoutInflater.from(this);
    			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
    			// can read its scroll position.
    			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    			
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
	        		.setView(trackInfoView)
	        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
		    	    		// OK and cancel both clear the flag, so onSaveInstanceState stops
		    	    		// recording the dialog as shown and onPrepareDialog stops refilling
		    	    		// it.
		    	    		showingTrackInfo = false;
						}	                			
	        		})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
		    	    		showingTrackInfo = false;
						}
					})
					
					.create();
    			break;

    		case DIALOG_GETTING_TRACK_INFO:
    			
            	ProgressDialog progressDialog = new ProgressDialog(this);

        		progressDialog.setMessage(getString(R.string.getting_track_info));
        		progressDialog.setIndeterminate(true);
        		
        		// Cancelling the progress dialog stops the running task and drops the pending
        		// item. The dialog is removed so the next request builds a fresh one. Nothing
        		// happens when no task is running.
        		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
					@Override
					public void onCancel(DialogInterface dialog) {

						if (metadataTask != null) {
							
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
            	
            	dialog = progressDialog;
            	break;
            	
            default:
            	dialog = super.onCreateDialog(id);
            	break;
    	}
        return dialog;
    }
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
        
	    // When sharing is enabled the share item is always shown in the bar with the share icon,
	    // otherwise it is removed.
	    if (shareOptionEnabled) {
	    
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				
	        	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
	    }
	    else {
	    	menu.removeItem(R.id.share);
	    }
	    
		// Link refresh item to toggle flag
	    
		if (refreshNeeded) {
		
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				
				showRefreshProgress();
	    	}
		}
		else {
			
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
      	
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		
		// After the superclass's delayed ad handling, the banner is loaded into the content ad
		// layout again.
		super.onDelayedAdLoad();
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
    protected void onDestroy() {
    	
		// The metadata task is cancelled and the service reference dropped when the activity is
		// destroyed.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		
        m_audioService = null;

        super.onDestroy();
    }

    /**
     * Handle action bar or overflow item selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
    	boolean consumed = false;
    	
    	switch (item.getItemId()) {
    	
        	case R.id.goto_current_track: {
            	
            	// The list scrolls to the playlist's current track; a toast tells when there is none.
            	if (playlist != null && playlist.getCurrentIndex() != -1) {
            		// Scrolls to the playlist's current index. It does not start playback.
            		layoutManager.scrollToPosition(playlist.getCurrentIndex());
            	}
            	else {
            		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	}
            	consumed = true;
            	break;      		
        	}
        	
        	case R.id.refresh:
        	{
        		// Remember playback position
        		this.savePlaybackState();
        		
				this.expandPlaylist();			

				getEventName();
				getActivityTitleForAnalytics();
				
				consumed = true;
				break;
        	}
        	
        	case R.id.repeat_mode_all: {
        		
        		// Repeat choices need a playlist and are only consumed then. Without one they fall
        		// to the superclass.
        		if (this.playlist != null) {
        			
        			this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
        			consumed = true;
        		}
        		break;
        	}
 
        	case R.id.repeat_mode_off: {
        		
        		if (this.playlist != null) {
        			
        			this.setRepeatMode(RepeatMode.OFF, null);
        			consumed = true;
        		}
        		break;
        	}
 
        	case R.id.repeat_mode_single: {

        		if (this.playlist != null) {
        			
        			this.setRepeatMode(RepeatMode.ONE_TRACK, null);
        			consumed = true;
        		}
        		break;
        	}

        	case R.id.share: {

        		String nowPlayingText = "";
        		
        		// A prepared service supplies the text, excluding the no_track placeholder, and a
        		// remote current item adds its uri. Without one, the playlist's current item is
        		// formatted by buildNowPlayingText.
        		if (m_audioService != null && m_audioService.isPrepared()) {
        			
        			String trackDescription = m_audioService.getNowPlayingText();
        			
        			if (trackDescription != null && trackDescription.length() > 0 && 
        					!trackDescription.equals(getString(R.string.no_track))) {
        				
        				nowPlayingText = this.getString(R.string.listening_to, trackDescription);                
        			}
        			
        			AudioItem currentItem = m_audioService.getCurrentItem();
        			
        			if (currentItem != null && currentItem.isRemote()) {
        				
        				if (nowPlayingText.length() > 0) {
        					nowPlayingText += " ";
        				}
        				
        				nowPlayingText += currentItem.uri;
        			}
        		}
        		else if (playlist != null && playlist.getCurrentIndex() != -1) {
        			
        			nowPlayingText = this.buildNowPlayingText(playlist.getCurrentItem());
        		}
        		
        		// With nothing to share, the text falls back to listening_to with the app name.
        		if (nowPlayingText.length() == 0) {
        			nowPlayingText = this.getString(R.string.listening_to, AppInfoUtils.getAppName(this, m_defaultColor));             
        		}
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				
                this.startActivity(intent);
				consumed = true;
				break;
        	}
 
        	case R.id.shuffle_mode_off: {

        		// The shuffle items apply the mode silently, and their toast text is null.
        		this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        		break;
        	}
 
        	case R.id.shuffle_mode_on: {

        		this.setShuffleMode(ShuffleMode.SHUFFLE, null);
        		break;
        	}
        	
        	case R.id.stop: {
        		
				if (m_audioService != null) {

	        		this.startService(new Intent(
	        			m_audioService.getStopAction(),
	        			null,
	        			Audio307786.this,
	        			m_audioService.getClass()));
				}
				
				consumed = true;
				break;
        	}
 	    }

    	return (consumed ? true : super.onOptionsItemSelected(item));
    }
    
    @Override
    protected void onPause() {

    	super.onPause();

		// Saves list position, playback state and current track on every pause, which covers
		// leaving and rotation.
		this.savePlaybackState();

        m_retainingInstance = false;
	}
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	
		super.onPrepareDialog(id, dialog);

		// Runs on each showDialog. Every section is refilled from the trackInfo fields, so
		// restored values appear after rotation too.
		switch (id) {
		
			case DIALOG_TRACK_INFO:
				
				// Only an active info dialog with an inflated view is filled.
				if (showingTrackInfo && trackInfoView != null) {
			
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					
					if (textView != null) {
						// An empty title shows the track_has_no_title text instead.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					
					// Each optional section has a heading, a divider line and a text view that are
					// shown or hidden together. Empty sections take no space (GONE).
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}				
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}				
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}				
					}
		
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}				
					}
		
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							// The scroll is posted so it runs after the dialog's views have been
							// laid out, when scrollTo can take effect.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							
						    if (scrollView != null) {
						        scrollView.post(new Runnable() { 
						        	
						            @Override
									public void run() { 
						            	
						            	// Restore the saved scroll position
						            	scrollView.scrollTo(0, trackInfoScrollY); 
						            }
						        });
						    }
						}
					}
					else {
						
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}				
					}
				}
				break;
				
			case DIALOG_GETTING_TRACK_INFO:
				
				// The pending item set by the context menu, or restored after rotation, decides
				// what is fetched.
				final AudioItem item = pendingItem;
				
				if (item != null) {
					
					// Live streams fetch server metadata only for a uri that differs from
					// lastHtml. Otherwise the dialog opens at once with empty metadata.
					if (item.type.isLiveStream()) {

						if (hasNewHtml(item.uri)) {
							
							pendingItem = item;
							
							MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio307786_MetadataResultCallback(this, item));
							
							metadataTask = fetchTask;
							fetchTask.execute(item.uri);
						}
						else {

							this.showTrackInfo(item, TrackMetadata.empty());
						}
					}
		        	else {

						pendingItem = item;
						
						// Non-live items share one callback class. Only the task type and its
						// input differ between assets and other uris.
						InfoCallback listener = new Audio307786_TrackInfoCallback(this, item);
		        		
		        		if (item.isAsset()) {

		        			AssetMetadataTask assetTask = new AssetMetadataTask(listener);
		        			metadataTask = assetTask;
		        			
							try {
			            		String assetName = item.uri;
			            		
	    		            	// Asset names are prefixed with the playlist folder when one is
	    		            	// set. For example, folder "songs" and uri "a.mp3" open
	    		            	// "songs/a.mp3".
	    		            	String folder = playlist != null ? playlist.folder : null;
	    		            	
	    		            	if (folder != null && !"".equals(folder)) {
	    		            		
	    		            		assetName = folder + "/" + assetName;
	    		            	}
	    		            	
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								
			    				assetTask.execute(afd);
							}
							catch (IOException ioe) {

								ioe.printStackTrace();
								
								metadataTask = null;
								pendingItem = null;
								
								if (handler != null) {
								    handler.post(new Audio307786_TrackInfoFallback(this, item));
								}
							}
		        		}
		        		else {
		        			
		        			// Any other uri is read by StreamMetadataTask, which takes the uri
		        			// string.
		        			StreamMetadataTask streamTask = new StreamMetadataTask(listener);
		        			metadataTask = streamTask;
		        			streamTask.execute(item.uri);
		        		}
		        	}
				}
				else if (handler != null) {

				    // With no pending item the progress dialog is removed and a failure toast shown
				    // through a post, so it happens after this prepare call has returned.
				    handler.post(new Audio307786_TrackInfoErrorToast(this));
				}
				break;
		}
	}
    
	/**
	 * Updates options menu items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Check marks are refreshed from the stored modes each time the menu is prepared, so they
		// match changes made with the indicator buttons.
		MenuItem sub = menu.findItem(R.id.shuffle_mode);
		
		if (sub != null) {
			
			SubMenu subMenu = sub.getSubMenu();
			
			if (subMenu != null) {

				int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem menuItem = subMenu.findItem(id);
				
				if (menuItem != null) {
					
					menuItem.setChecked(true);
				}
			}		
		}

		sub = menu.findItem(R.id.repeat_mode);
		
		if (sub != null) {
			
			SubMenu subMenu = sub.getSubMenu();
			
			if (subMenu != null) {

				int id = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
						
					case OFF:
						
						id = R.id.repeat_mode_off;
						break;
															
					case ONE_TRACK:

						id = R.id.repeat_mode_single;
						break; 

					case ALL_TRACKS:
						
						id = R.id.repeat_mode_all;
						break;		
				}
				
				MenuItem menuItem = subMenu.findItem(id);
				
				if (menuItem != null) {
					
					menuItem.setChecked(true);
				}
			}		
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override 
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
	    
		// Request codes 1, 2 and 3 come from setAsSound and match the sound types. When the prompt
		// is cancelled, grantResults is empty and nothing is set.
		switch (requestCode) {
	    	
        	case 1: {
	    		
        		// If request is cancelled, the result arrays are empty.
	        
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	
	            	this.setAsRingtone(m_pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);	            	
	            }
	            break;
	        }
        	case 2: {
	        
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	
	            	this.setAsRingtone(m_pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);	            	
	            }
	            break;
	        }

        	case 3: {
	        
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	
	            	this.setAsRingtone(m_pendingTrackIndex, RingtoneManager.TYPE_ALARM);	            	
	            }
	            break;
	        }
	        
	        default: {
	        	
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }
        
		// The pending request is cleared for every outcome, including codes passed to the
		// superclass.
		m_pendingRingtoneType = -1;
		m_pendingTrackIndex = -1;
	}
	
    @Override
    protected void onRestart() {

    	super.onRestart(); 

		// Only expandable playlists are refreshed on restart. An EXPANDED status re-runs the
		// expansion, and SAVED reloads the file with the one-day limit.
		if (playlistExpandable) {
			
	    	AdManager.refresh();
	    	
			PlaylistStatus playlistStatus = Audio307786_PlaylistManager.readStatus(this);
			
			if (playlistStatus == PlaylistStatus.EXPANDED) {

				this.expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				
				this.loadPlaylist(86400000L);
			}
		}
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override 
    protected void onResume() {

		super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        
    	// Set when the activity is kept across a configuration change. onPause resets it to false.
    	m_retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
	@Override	
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	
        super.onSaveInstanceState(savedInstanceState);
        
        // A fetch in flight is saved as GettingTrackInfo, so onCreate treats track info as active
        // and onPrepareDialog can restart the fetch.
        if (pendingItem != null) {

        	savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
		savedInstanceState.putString("LastBad7Html", lastHtml);
        		
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The description scroll offset is read from the live view only while the dialog is
        // showing. Otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
        	
            View sv = trackInfoView.findViewById(R.id.scrollview);
            
            if (sv != null) {
            	
            	trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
    }
    
	/** Connect broadcast receivers and bind the service, as needed. */
    @Override
    protected void onStart() {
    	
 	   	super.onStart();
 	   	
 	   	// The player type preference is re-read on each start.
 	   	m_playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens once per start. serviceBinding prevents a second bind while the first is
		// in progress, and onStop resets both flags after unbinding.
		if (!serviceBound && !serviceBinding) { // only bind once!

			serviceBinding = true;

			Intent intent = new Intent(
				"com.pelverel.theoffspringlagulawas.audio.action.START",
				null,
				this,
				AudioService.class);
			
			intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
			
			Audio307786.this.bindService(intent, this.m_playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Started as well as bound, so that a running download outlives the screen
		Intent cacheIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.START", null, this, AudioCacheService.class);
		startService(cacheIntent);
		// The cache binding is released in onStop and delivers cacheConnection, which starts the
		// first cache sync.
		bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

		// Setup receivers

		if (audioServiceReceiver == null) {

			// Audio service broadcast receiver
	    	
			IntentFilter intentFilter = new IntentFilter("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null) {
				
				m_broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
	    	
			// Set ringtone broadcast receiver
	    	
			IntentFilter intentFilter = new IntentFilter("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				
				m_broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}	
		
		if (playlistManagerReceiver == null) {
	    	
	    	// Playlist broadcast receiver
	    	
			IntentFilter intentFilter = new IntentFilter("com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");			
			intentFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager.broadcast.PLAYLIST_SAVED");			
			intentFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			intentFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				
				m_broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// The service is usually not connected yet, so this first shows the idle state.
		// onServiceConnected then updates it.
		updateSeekBarAndControls();
	}
    
    /**
     * The activity is no longer visible. Saves the playlist, unbinds the service and receivers.
     */
    @Override
    protected void onStop() {

    	super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding, where a second write would overlap.
		if (playlistExpandable && !Audio307786_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// The sync task is cancelled so it stops touching the list after the screen goes away.
		if (cacheSyncTask != null) {
			
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
        	
        	unbindService(m_playerConnection);
        	serviceBound = false; // ok to bind again
        	serviceBinding = false;
        }

        if (cacheBound) {

        	unbindService(cacheConnection);
        	cacheBound = false;
        }

        if (audioServiceReceiver != null) { 
        	
    		m_broadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) { 
        	
    		m_broadcastManager.unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) { 
        	
    		m_broadcastManager.unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again on return. A null seekBar also ends
        // the progress loop.
        trackTitleView = null;
        
        seekBar = null;
        
        hideRefreshProgress();
    }  
    
	@Override
	protected void onToolbarSwatchReady(int mutedFirstColor, int mutedFirstAltColor) {
	
		// -1 means no muted swatch colour, so the controls keep their background. The alternate
		// colour goes to applyToolbarColors, where -1 selects the theme colours.
		if (mutedFirstColor != -1) {

			m_toolbarColor = mutedFirstColor;
			
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(m_toolbarColor);
			}
		}
		
		applyToolbarColors(mutedFirstAltColor);
	}
	
	@Override
    protected void onUserLeaveHint() {
	}

	/**
	 * Sets the content view.
	 */
	@Override
	protected void setContentView() {
		
		setContentView(R.layout.audio_main);	
	}
	
	// ======================================================
	// Private classes
	// ======================================================
	
    /**
     * The audio service broadcast receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	    
			// Every broadcast is ignored unless the service plays this screen's playlist, so
			// another screen's playback never changes these controls.
			String intentAction = intent.getAction();
			
			if (!isServiceOnCurrentPlaylist()) {
				
				// Do nothing
				return;
			}
    
			if ("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED".equals(intentAction)) {
				
				String state = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.STATE");
				intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
								
				// The STATE extra must be a PlaybackState name. valueOf throws for a null or
				// unknown string.
				switch (PlaybackState.valueOf(state)) {

					// While preparing, the pause button and title appear at once and the position
					// resets to 0.
					case Preparing: {
						
	        			if (m_audioService != null) {

		    				setTrackTitle(m_audioService.getNowPlayingText());
		    			}
	        			
	        			updatePlayPauseButtons(true);
	        			showTimeCurrent();
	        			
						if (seekBar != null) {
							
							seekBar.setProgress(0);
						}
						
			    		setCurrentTimeText("0:00");
	        			
			    		break;
					}
					case Stopped: {
						
						resetSeekBar();
	        			updatePlayPauseButtons(false);
	        			showTimeCurrent();

	        			// On stop the title is cleared, unless it already shows the no_track text.
	        			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	        				setTrackTitle("");
	            		}
			    		
						break;
					}
					case Playing: {

						updateSeekBarAndControls();
						updatePlayPauseButtons(true);
						showTimeCurrent();

						break;
					}
					// Paused keeps the time but starts blinking it, and Playing stops the blinking
					// via showTimeCurrent.
					case Paused: {
						
			    		updatePlayPauseButtons(false);
			    		startBlinking();
			    		
						break;
					}
					default:
						break;
				}
			
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {					
					adapter.notifyDataSetChanged();
				}

				// Every state change restarts the cache sync, so row states such as PLAYING or
				// PAUSED follow the service.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio307786.this;
				cacheSyncTask.execute();
			}
			else if ("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED".equals(intentAction)) {

				if (seekBar != null) { 
					
					// Moves the seek bar and time text to the reported position, without starting
					// the per-second loop.
					int position = intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(position);
        			Audio307786.this.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				
				String nowPlayingText = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track. A real text is replaced by an empty one while the
				// service is stopped and a title is still shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					
					nowPlayingText = getString(R.string.no_track); 
				}
				else {
					
					// If stopped, clear the text
					
					if (m_audioService != null && 
						m_audioService.getPlaybackState() == PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
	
						nowPlayingText = "";
					}
				}
						
	    		setTrackTitle(nowPlayingText);
			}
			else if ("com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED".equals(intentAction)) {
				// Nothing to do
			}  
			else if ("com.pelverel.theoffspringlagulawas.broadcast.ERROR".equals(intentAction)) {
				
				// Error messages replace the title, and updateSeekBarAndControls then leaves them
				// in place.
				String error = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.ERROR_MESSAGE");
				
				if (error != null) {
					setTrackTitle(error);
				}
			}    			
        }
    }
    
	/**
	 * The AudioCacheService broadcast receiver. 
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	
		@Override
		public void onReceive(Context context, final Intent intent) {
		}
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
    	
		@Override
		public void onReceive(Context context, final Intent intent) {
	    				
			String intentAction = intent.getAction();

			// Both results are ignored
			if ("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			}
			else if ("com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}	
    }

	/**
	 * The playlist broadcast receiver.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
		@Override
		public void onReceive(Context context, final Intent intent) {
	    				
			String intentAction = intent.getAction();
	    	
			// servicePlaying is computed before the playlist is replaced. It compares the service
			// with the old playlist, or is true when the service has none yet.
			if ("com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

				boolean servicePlaying = m_audioService != null && 
					(m_audioService.getPlaylist() == null || 
					m_audioService.getPlaylist().isSameAs(playlist));
				
				// Stored modes are read first and then applied to the loaded list, overriding
				// whatever modes the file held.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist managerPlaylist = Audio307786_PlaylistManager.getSharedPlaylist();

				if (managerPlaylist != null) {

					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// The service keeps its track through syncServicePlaylist. Then the adapter is
					// filled (which may autoplay), the indicators are repainted and the list is
					// saved again.
					syncServicePlaylist(playlist);
     
					refreshPlaylistAdapter();
		            updateIndicators();
		            
		            savePlaylist();
		            
		            // A service that had no list, or was on the old copy of this one, is switched
		            // to the new object.
		            if (servicePlaying) {

						m_audioService.setPlaylist(playlist);
						m_audioService.retryCount = 0;						
		            }
		            
		            updateSeekBarAndControls();
		            
		    	  	// The list just adopted may be the one the service is paused on, so blinking
		    	  	// is resumed.
		    	  	if (m_audioService != null && isServiceOnCurrentPlaylist()
		    	  			&& m_audioService.getPlaybackState() == PlaybackState.Paused) {
				    			
		    	  		startBlinking();
		    		}
				}		         
			}
			else if ("com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {

				// No saved playlist was usable, so it is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				
				// Same handling as LOADED, except the list is not saved here because expansion was
				// requested with SAVE_AFTER_EXPANDING.
				boolean servicePlaying = m_audioService != null && 
					(m_audioService.getPlaylist() == null || 
					m_audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist managerPlaylist = Audio307786_PlaylistManager.getSharedPlaylist();

				if (managerPlaylist != null) {

					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
		            updateIndicators();
		            
		            if (servicePlaying) {

						m_audioService.setPlaylist(playlist);
						m_audioService.retryCount = 0;
		            }
				}
				
				// The refresh progress is hidden even when the manager shared no playlist.
				hideRefreshProgress();
			}				
			else if ("com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
				// Nothing to do
			}
			else if ("com.pelverel.theoffspringlagulawas.Audio307786.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				
				// The status extra is parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING
				// needs action, hiding the refresh progress, and load or save errors are ignored.
				String status = intent.getStringExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.STATUS");

				if (status != null) {
											
					PlaylistStatus loadStatus = 
						PlaylistStatus.valueOf(status);
					
					switch (loadStatus) {

						case ERROR_SAVING:
						case ERROR_LOADING:
	                    	break;
	
	                    case ERROR_EXPANDING:
							
    		            	Audio307786.this.hideRefreshProgress();
							break;

	                    default:
	                    	break;
	                }
            	}
			}	
    	}
    }
    
	/**
	 * Syncs the cache status of the playlist items in the background.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		
		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio307786 activity;
		
		@Override
		protected final Boolean doInBackground(Object... params) {
			
			// Runs only with a playlist and a bound cache service. Otherwise nothing is checked
			// and the result is false.
			Playlist pl = activity.playlist;
			
			boolean updateView = false;
			
			if (pl != null && activity.cacheService != null) {

			    // The two policy flags are read once per sync. Caching decides whether downloaded
			    // files still count, and downloading decides whether queued items may start.
			    boolean cacheAvailable = NetworkPolicy.isCachingAllowed();
			    boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

				if (activity.m_audioService != null) {
					
					boolean servicePlaying = activity.playlist.isSameAs(activity.m_audioService.getPlaylist()); 
					// With the service on this list, its current item is the pending one.
					// Otherwise the empty item stands in, and no row counts as pending.
					AudioItem pendingItem = servicePlaying ? activity.m_audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					
					for (int i = 0; i < size && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {

							String link = item.uri;
							boolean isPending = item.isSameAs(pendingItem);
							
							if (activity.cacheService.isLoaded(link)) {
								
								CacheItem entry = activity.cacheService.getItem(link);
								
								// A row marked downloaded whose file is gone, or whose cache is
								// unavailable, loses the flag.
								if (entry.downloaded) {

									if (!(cacheAvailable && activity.cachedFileExists(entry.fileName))) {
										activity.cacheService.setDownloadedFlag(link, false); // Deleted or overwritten
										updateView = true;
									}
								}
								else if (entry.state == CacheState.DOWNLOADED) {
									
									if (cacheAvailable && activity.cachedFileExists(entry.fileName)) {
										activity.cacheService.setDownloadedFlag(link, true);
									}
									else {
										activity.cacheService.setStatus(link, CacheState.NONE); // Deleted or overwritten
									}
									
									updateView = true;
								}
								
								CacheState status = entry.state;
								
								// Queued entries are handed to the download queue when downloads
								// are allowed and the item is cacheable and not live.
								if (downloadAllowed && status == CacheState.QUEUED) {
									
									if (item.isCacheable() && !item.type.isLiveStream()) {
										
										activity.cacheService.queueDownload(item.uri);							
									}
								}
								else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!servicePlaying || !isPending)) {
									
									activity.cacheService.setStatus(link, CacheState.STOPPED);
									updateView = true;
								}
							}
							
							// The service's current row gets STREAMING, PLAYING or PAUSED from the
							// player. Any other state leaves it unchanged and does not trigger a
							// redraw.
							if (servicePlaying && isPending) {

								if (activity.m_audioService.isPlaying()) {
									
									if (activity.m_audioService.isStreaming()) {
										
										activity.cacheService.setStatus(link, CacheState.STREAMING);
									}
									else {
										
										activity.cacheService.setStatus(link, CacheState.PLAYING);
									}
								}
								else if (activity.m_audioService.isPaused()) {
									
									activity.cacheService.setStatus(link, CacheState.PAUSED);
								}
								else {
									continue;
								}
								
								updateView = true;
							}
						}
					}
				}	
				else  {

					// Without a bound audio service only the downloaded and DOWNLOADED consistency
					// checks run, and playing states are left alone.
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);				
					
						if (item != null) {
					
							String link = item.uri;
							
							if (activity.cacheService.isLoaded(link)) {
								
								CacheItem entry = activity.cacheService.getItem(link);
								
								if (entry.downloaded) {

									if (cacheAvailable && activity.cachedFileExists(entry.fileName)) {
										// A downloaded entry whose file still exists needs no
										// change and does not trigger a redraw.
										continue;
									}
									
									activity.cacheService.setDownloadedFlag(link, false); // Deleted or overwritten
								}
								else {
									
									if (entry.state != CacheState.DOWNLOADED) {
										continue;
									}
									
									if (cacheAvailable && activity.cachedFileExists(entry.fileName)) {
										activity.cacheService.setDownloadedFlag(link, true);
									}
									else {
										activity.cacheService.setStatus(link, CacheState.NONE); // Deleted or overwritten
									}
								}
								
								updateView = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				
				AudioCacheService service = activity.cacheService;				
			}
			
			// True only if some entry was changed, which tells onPostExecute to redraw the rows.
			return new Boolean(updateView);
		}

		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Boolean result) {
			
			// The rows are redrawn only when the sync changed something and was not cancelled.
			if (!isCancelled() && result && activity.recyclerView != null) {
				
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null) {					
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
