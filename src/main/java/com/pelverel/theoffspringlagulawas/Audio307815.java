/*
 * Activity that lists a fixed set of tracks from resource arrays and drives playback, caching,
 * ringtones, sharing and a track info dialog for them. The list is either built directly in
 * onCreate or comes through Audio307815_PlaylistManager, which exchanges Playlist objects through
 * setLastPlaylist and getLastPlaylist and answers with local broadcasts to
 * PlaylistManagerReceiver. Commands go to a bound AudioService by intent, and AudioServiceReceiver
 * updates the controls from its broadcasts. onStart binds both services and registers both
 * receivers, and onStop undoes all four. Autoplay runs in refreshAdapter or onServiceConnected,
 * whichever first sees both a playlist and a service.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Besides being the activity, it is the click listener for the player buttons and the adapter's
 * item-click listener and context-menu creator; refreshAdapter passes this same object for all
 * three roles.
 */
public class Audio307815
	extends AndromoActivity
	implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuCreator
{

	/**
	 * Static, so every instance shares it; it is used only by isParentReachable, which passes it
	 * the "material" key.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	/**
	 * The same file name is used for saving and loading; changing it leaves the previously saved
	 * list unread.
	 */
	private static final String PLAYLIST_FILENAME = "Audio307815_playlist.json";

	/**
	 * Name of the shared preferences file that getPrefs opens in mode 0. It holds the shuffle and
	 * repeat modes, so renaming it resets both to their defaults, SEQUENTIAL and OFF.
	 */
	private static final String PREFS_NAME = "com.pelverel.theoffspringlagulawas.AudioActivity";

	/**
	 * These are bundle keys for onSaveInstanceState; renaming one loses that value across
	 * recreation.
	 */
	private static final String EXTRA_STATUS_TEXT = "StatusText";
	/**
	 * Holds refreshAnimating, a refresh animation requested before the menu existed; onCreate
	 * restores it and onCreateOptionsMenu starts the animation from it.
	 */
	private static final String EXTRA_REFRESH_ANIMATING = "StartProgressWhenActionReady";
	private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * This key and EXTRA_CURRENT_TRACK are not bundle keys: savePlaylistState writes them into the
	 * activity's own preferences, and refreshAdapter reads EXTRA_LIST_INDEX back as the scroll
	 * position.
	 */
	private static final String EXTRA_LIST_INDEX = "listIndex";
	private static final String EXTRA_CURRENT_TRACK = "currentTrack";

	/**
	 * Holds infoLoaded, so a recreated activity knows the track info dialog still had loaded
	 * contents.
	 */
	private static final String EXTRA_SHOW_TRACK_INFO = "ShowingTrackInfo";
	private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	/**
	 * The shoutcast key stores infoComment and the description key below stores infoFile, matching
	 * the dialog sections those fields fill.
	 */
	private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Holds pendingTrackInfoItem as a Parcelable, written only while a fetch is pending; a
	 * restored item sets isTrackInfoGetting in onCreate, which lowers the playlist load's maximum
	 * age to 0.
	 */
	private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Holds retryUrl, the url that isNewBadHtml compares against.
	 */
	private static final String EXTRA_LAST_BAD7_HTML = "LastBad7Html";

	/**
	 * This player type is sent with the start, play and download-and-play intents.
	 */
	private static final int PLAYER_TYPE = 0;
	/**
	 * Starts at -1, which onCreate treats as unset and replaces with
	 * AppInfoUtils.getAppNameResId(this); the value is then passed to AppInfoUtils.getAppName when
	 * share text falls back to the app label.
	 */
	int accentColor = -1;

	/**
	 * Last vibrant colour from onToolbarSwatchReady, used only as the background of the music
	 * controls layout.
	 */
	private int toolbarColor;

	/**
	 * Last text given to setTrackTitle. It is saved in the bundle and compared with the no_track
	 * string by updateSeekBarUi and the stop handling, which decide from it whether the title may
	 * be replaced or blanked.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; every command path
	 * checks it for null and sends nothing while it is unset.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound turns true in onServiceConnected and false in onServiceDisconnected or onStop.
	 * bindRequested is set at each bind call and checked by onStart, so a pending connection is
	 * not requested twice; onStop resets it.
	 */
	private boolean serviceBound;
	private boolean bindRequested;

	/**
	 * Bound cache service, set in cacheServiceConnection. While it is null, download and delete
	 * fall back to sending intents to AudioCacheService, and cancel and reset position do nothing
	 * to the cache.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Set on connection and checked by onStop before it unbinds the cache connection.
	 */
	private boolean cacheServiceBound;

	/**
	 * Both receivers are created and registered on localBroadcastManager in onStart, then
	 * unregistered and nulled in onStop; a null field means that receiver is not registered.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The one cache sync pass being tracked. Each new pass, started on every STATE_CHANGED
	 * broadcast and on cache connection, first cancels the previous one, and onStop cancels and
	 * clears it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These three codes serve both as permission request codes and as the switch key that picks
	 * the RingtoneManager type in requestStoragePermissionAndSet and onRequestPermissionsResult.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * continues with the stored ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog. Preparing DIALOG_GETTING_TRACK_INFO starts the fetch, and its
	 * result removes that dialog and opens DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu actions are used as group ids, with the row position as item id.
	 * onCreateContextMenu adds only the ringtone, notification, alarm, share and track info
	 * entries; the play, pause, stop, reset and cache ids are handled in onContextItemSelected
	 * whenever such an entry arrives.
	 */
	private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
	private static final int CONTEXT_MENU_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_PLAY_TRACK = 15;
	private static final int CONTEXT_MENU_PAUSE_PLAYING = 16;
	private static final int CONTEXT_MENU_STOP_PLAYING = 17;
	private static final int CONTEXT_MENU_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_CACHE_DELETE = 19;

	/**
	 * -1 means no ringtone request is waiting for a permission answer.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index paired with pendingRequestCode; both are set together and reset to -1 together
	 * when the request is finished, refused or cancelled.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Intent extra read in onCreate into autoPlayTrackIndex; a missing extra gives -1, meaning no
	 * requested track.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * Vertical scroll of the info dialog. onSaveInstanceState records it while the dialog shows,
	 * updateInfoViews resets it to 0 for a new result, and onPrepareDialog applies it through a
	 * posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog, filled by handleLoadResult or restored from the bundle.
	 * infoComment fills the shoutcast section and infoFile fills the description section.
	 */
	String infoTitle, infoAlbum, infoArtist, infoYear,
		infoComment, infoFile;
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and kept so that onPrepareDialog and
	 * onSaveInstanceState can find its child views; it is null until that dialog is first created.
	 */
	View trackInfoView;
	/**
	 * Item whose track info is being fetched. The track info context entry sets it before
	 * showDialog, and onPrepareDialog reads it. hideProgressIndicator, a cancel with a running
	 * task, an asset failure or onDestroy clears it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata fetch, kept so that the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Url for which the dialog skips the metadata fetch; onCreate restores it and
	 * onSaveInstanceState saves it. volatile makes a write on one thread visible to reads on
	 * another.
	 */
	volatile String retryUrl;

	/**
	 * The list the adapter shows. It is replaced by lists the manager delivers, by the list built
	 * in onCreate, and by the service's own object when onServiceConnected finds the same list
	 * there.
	 */
	private Playlist playlist;

	/**
	 * True when Playlist.isExpandable accepts the resource arrays. It selects loading through the
	 * manager in onCreate and gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from the notification; cleared after
	 * the first autoplay attempt in refreshAdapter or onServiceConnected.
	 */
	private boolean autoPlayOnStart;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item from the options menu, or null when the menu is not built yet or
	 * needRefreshAction removed the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True while a refresh animation was requested but could not start because refreshMenuItem was
	 * null.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item. onCreate sets it true for an expandable
	 * list; otherwise it comes from the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog holds loaded contents. onPrepareDialog fills the dialog
	 * only when it is set, and OK or cancel clears it.
	 */
	boolean infoLoaded;

	/**
	 * Views are looked up lazily on first use and then cached; onStop drops trackTitleView and
	 * seekBar so they are looked up again.
	 */
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;

	/**
	 * Single reusable toast for showToast, created on the first non-empty message.
	 */
	private Toast toast = null;

	/**
	 * Starting colour for both fields until applyToolbarTheme assigns them. defaultColor tints the
	 * main controls and the active indicators, and tintColor tints the dim ones.
	 */
	private int defaultColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * All five flags start true and are not changed in this class. The first four decide which
	 * context menu entries appear and are checked again when one is chosen; shareMenuEnabled
	 * controls the options menu share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility that the next blink tick applies to the current time label; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted work runs on the thread that created it;
	 * handleLoadResult and onPrepareDialog post their dialog work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Example: title "Song", album "Live", year "1999" gives "Song (Live, 1999)"; artist "Band"
	 * alone gives "Song (Band)". A sharable link appends a space and the uri. Without a title only
	 * the uri is used, and the result always goes through the listening_to format, even when
	 * empty.
	 */
	private String buildShareText(AudioItem item)
	{
		String rv = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				String fullTitle;
				// The parenthesised part lists album, artist and year in that order, separated by
				// commas, and skips the empty ones. Example: artist "Band" and year "1999" without
				// an album give "Song (Band, 1999)".
				if (haveAlbum || haveArtist || haveYear)
				{
					fullTitle = title + " (";
					if (haveAlbum)
					{
						fullTitle += album;
						if (haveArtist)
						{
							fullTitle += ", " + artist;
						}
						if (haveYear)
						{
							fullTitle += ", " + year;
						}
					}
					else if (haveArtist)
					{
						fullTitle += artist;
						if (haveYear)
						{
							fullTitle += ", " + year;
						}
					}
					else if (haveYear)
					{
						fullTitle += year;
					}
					fullTitle += ")";
				}
				else
				{
					fullTitle = title;
				}

				// Only a remote item appends its uri, after a space. Example: "Song (Live)" for a
				// remote item at uri "u" becomes "Song (Live) u".
				if (item.isRemote())
				{
					if (fullTitle.length() > 0)
					{
						fullTitle += " ";
					}
					fullTitle += item.uri;
				}
				rv = fullTitle;
			}
			else
			{
				// Without a title the uri alone is used, for local and remote items alike; a null
				// or empty uri leaves rv empty.
				String pageUrl = item.uri;
				if (pageUrl != null && pageUrl.length() > 0)
				{
					rv = item.uri;
				}
			}
		}

		rv = getString(com.pelverel.theoffspringlagulawas.R.string.listening_to, rv);
		return rv;
	}

	/**
	 * A single Toast is reused, so quick repeats replace its text instead of queueing. Null or
	 * empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Handles the three ringtone request codes, taking the track from pendingTrackIndex stored
	 * before the request. The pending pair is cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
		final int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				// An empty result array means the request was interrupted, and it is treated like
				// a denial.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				// Codes other than the three ringtone codes go to the base class, but the pending
				// pair is still cleared below.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Handles a request to set a ringtone of the specified type
	 * @param requestCode the request code for the type of ringtone to set
	 * @param trackIndex the track index to set as the ringtone
	 */
	private void requestStoragePermissionAndSet(int requestCode, int trackIndex)
	{
		// These are stored first because the rationale dialog and the permission callback read the
		// pending pair instead of the arguments.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without the storage permission nothing is set yet. The request either waits behind a
		// rationale dialog or goes straight to the system, and onRequestPermissionsResult finishes
		// it with the stored track index.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// True when the platform wants an explanation shown before asking again; the confirm
			// dialog gives it, and OK continues to the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// Cancel ends the request, so a later onActivityResult finds -1 and
							// does nothing.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// The stored code is passed so onRequestPermissionsResult can map
								// it back to a ringtone type.
								ActivityCompat.requestPermissions(Audio307815.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							// Any other button value also ends the request.
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				// Dismissing the dialog without a button ends the request the same way as Cancel.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(com.pelverel.theoffspringlagulawas.R.string.file_save_permission_request), clickListener,
					cancelListener);
			}
			else
			{
				// The argument code is used here; it equals pendingRequestCode, which was just
				// stored.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// The permission is already granted, so the type is chosen from the code and the
			// ringtone is set at once with the argument track index.
			final int ringtoneType;
			// A code other than the three ringtone codes sets nothing but still clears the pending
			// pair.
			switch (requestCode)
			{
				case REQUEST_RINGTONE:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(trackIndex, ringtoneType);
					break;
				case REQUEST_NOTIFICATION:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(trackIndex, ringtoneType);
					break;
				case REQUEST_ALARM:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(trackIndex, ringtoneType);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The playlist reaches the manager through its static setter, not the intent, so it must be
	 * set before startService.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager.action.SAVE", null, this,
				Audio307815_PlaylistManager.class);
		// The same file name is passed for load, save and expand, so the manager reads and writes
		// one file for this activity.
		intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio307815_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved list. maxAgeMilliSecs is passed through unchanged: one
	 * day from onCreate and onRestart, or 0 when track info state was restored. The answer arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager.action.LOAD", null, this,
				Audio307815_PlaylistManager.class);
		intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Keeps the service, the playlist, the indicator and the stored preference in step.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String libraryToast)
	{
		// The service gets the mode through its own setter, since it may hold a different Playlist
		// object than playlist, as when syncServicePlaylist leaves it on another list.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(EXTRA_REPEAT_MODE, mode.name());
				// commit writes synchronously, so later getRepeatMode calls see the new mode.
				editor.commit();
			}
		}
		// The menu items pass null and the indicator tap passes a message, so only the tap shows a
		// toast.
		if (libraryToast != null && libraryToast.length() > 0)
		{
			showToast(libraryToast);
		}
	}

	/**
	 * Applies the mode to the activity's list, the service's list, the indicator and the stored
	 * preference. Choosing SHUFFLE reshuffles even when shuffle was already on.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String libraryToast)
	{
		// The activity's list is shuffled before the service's list is examined, so the
		// hasSameOrder test below compares against the already shuffled order.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// the service's copy is only shuffled here when it is not the activity's own playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		// The icon and the stored preference follow the chosen mode even when neither list exists.
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(EXTRA_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		if (libraryToast != null && libraryToast.length() > 0)
		{
			showToast(libraryToast);
		}
	}

	/**
	 * SHUFFLE shows the full foreground colour and SEQUENTIAL the dimmer tint. The SHUFFLE branch
	 * keeps whatever drawable the button already has.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(com.pelverel.theoffspringlagulawas.R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources()
						.getDrawable(com.pelverel.theoffspringlagulawas.R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = defaultColor;
					break;
				// Any other value gets the plain icon with the dim tint and returns before the
				// shared setColorFilter below.
				default:
					button.setImageDrawable(getResources()
						.getDrawable(com.pelverel.theoffspringlagulawas.R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the dim tint; ONE_TRACK and ALL_TRACKS each get their own icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(com.pelverel.theoffspringlagulawas.R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources()
						.getDrawable(com.pelverel.theoffspringlagulawas.R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources()
						.getDrawable(com.pelverel.theoffspringlagulawas.R.drawable.ic_repeat_one_black_24dp));
					color = defaultColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources()
						.getDrawable(com.pelverel.theoffspringlagulawas.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, com.pelverel.theoffspringlagulawas.R.attr.colorPrimary));
					color = defaultColor;
					break;
				default:
					view.setImageDrawable(getResources()
						.getDrawable(com.pelverel.theoffspringlagulawas.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads both modes through the getters, so the indicators show the stored preferences. It runs
	 * after a loaded or expanded list is installed and when the playback service connects.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Shows a live stream's status, as Audio307815_MetadataResultCallback reports it. The work is posted to the handler
	 * created with the activity, so the dialogs are touched on that thread whichever thread reports
	 * the result. Album, artist and year are always cleared; the last section shows the item's uri.
	 */
	void handleLoadResult(final AudioItem item, final TrackMetadata metadata)
	{
		// This runs on the caller's thread before the post, so trackInfoTask and
		// pendingTrackInfoItem are already null when the dialog work runs, and a state save in
		// between does not record the fetch as pending.
		hideProgressIndicator();
		if (handler != null)
		{
			handler.post(new Runnable()
			{

				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Any result other than null or the object TrackMetadata.empty() returns gets
					// the server status lines.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						// The platform line separator joins the title and each status line.
						String tm = System.getProperty("line.separator");
						if (metadata.getStreamTitle().length() > 0)
						{
							// Example: title "Radio" with stream title "Song" gives "Radio", two
							// line breaks, then "Song".
							infoTitle = item.title + tm + tm + metadata.getStreamTitle();
						}
						else
						{
							infoTitle = item.title;
						}
						// Five lines in order: online or offline by status, with 0 meaning
						// offline; current and unique listeners; peak listeners; maximum
						// listeners; and bitrate, each formatted by its string resource.
						infoComment = getString(metadata.status != 0 ? com.pelverel.theoffspringlagulawas.R.string.metadata_status_online
							: com.pelverel.theoffspringlagulawas.R.string.metadata_status_offline)
							+ tm
							+ getString(com.pelverel.theoffspringlagulawas.R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
							+ tm
							+ getString(com.pelverel.theoffspringlagulawas.R.string.metadata_peak_listeners, metadata.peakListeners)
							+ tm
							+ getString(com.pelverel.theoffspringlagulawas.R.string.metadata_max_listeners, metadata.maxListeners)
							+ tm + getString(com.pelverel.theoffspringlagulawas.R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						infoTitle = item.title;
						infoComment = "";
					}
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoFile = item.uri;
					updateInfoViews();

					// infoLoaded is set before showDialog because onPrepareDialog fills the views
					// only when it is true.
					infoLoaded = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}

			});
		}
		
	}

	// Steps of handleLoadResult also run by Audio307815_TrackInfoCallback and _TrackInfoFallback:
	// hideProgressIndicator ends the fetch, updateInfoViews scrolls the info dialog to the top,
	// refreshControls has nothing to do.
	void hideProgressIndicator()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	void updateInfoViews()
	{
		trackInfoScrollY = 0;
	}

	void refreshControls()
	{
	}

	/**
	 * False for a null url or for the url recorded in retryUrl, in which case the dialog skips
	 * a metadata fetch for it.
	 */
	private boolean isNewBadHtml(String htmlUrl)
	{
		return htmlUrl != null && !htmlUrl.equals(retryUrl);
	}

	/**
	 * False without a bound cache service or without a file name.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		// Example: a bound service whose getFilePath for the name points at a deleted file gives
		// false, and CacheSyncTask then clears that item's downloaded flag.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * first parameter becomes the dialog message, not a title.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener clickHandler,
		DialogInterface.OnCancelListener cancelHandler)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * -1 derives the foreground from the toolbar theme, and defaultColor keeps its previous value
	 * when the theme attribute is missing. Main controls use defaultColor, while the shuffle and
	 * repeat indicators use the theme's inactive tint.
	 */
	private void applyToolbarTheme(int toolbarColor)
	{
		// Example: -1 with a toolbar theme uses that theme's text colour, and -1 without one
		// leaves defaultColor at its previous value; any other value is used directly.
		if (toolbarColor == -1)
		{
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, com.pelverel.theoffspringlagulawas.R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				defaultColor = toolbarColor;
			}
		}
		else
		{
			defaultColor = toolbarColor;
		}
		// tintColor starts equal to defaultColor and is dimmed below only when the toolbar theme
		// attribute resolves.
		tintColor = defaultColor;

		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, com.pelverel.theoffspringlagulawas.R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), defaultColor);
		}

		// The main controls and time labels take defaultColor; only the two indicators take
		// tintColor.
		ImageView iv = (ImageView) findViewById(com.pelverel.theoffspringlagulawas.R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(com.pelverel.theoffspringlagulawas.R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(com.pelverel.theoffspringlagulawas.R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(defaultColor);
		}

		tv = (TextView) findViewById(com.pelverel.theoffspringlagulawas.R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(defaultColor);
		}

		iv = (ImageView) findViewById(com.pelverel.theoffspringlagulawas.R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(com.pelverel.theoffspringlagulawas.R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(com.pelverel.theoffspringlagulawas.R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(com.pelverel.theoffspringlagulawas.R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(com.pelverel.theoffspringlagulawas.R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(defaultColor);
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. Example: isPlaying true while the service
	 * plays a different list still shows play, because isPlayingCurrentPlaylist is false.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		final boolean showPause;
		if (isPlaying && isPlayingCurrentPlaylist())
		{
			showPause = true;
		}
		else
		{
			showPause = false;
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.pelverel.theoffspringlagulawas.R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.pelverel.theoffspringlagulawas.R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state and the
	 * no_track comparisons follow the last title set.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(com.pelverel.theoffspringlagulawas.R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * The label is looked up once and cached; if the view is missing, the call does nothing.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(com.pelverel.theoffspringlagulawas.R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(com.pelverel.theoffspringlagulawas.R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Used when playback stops. Progress and the current time return to zero, while the bar's
	 * maximum and the total time keep their values.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(com.pelverel.theoffspringlagulawas.R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and telephony for ringtones. Only then is SetRingtoneService started with the item, the
	 * folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				// An invalid index leaves item null, which leads to the could-not-get-item message
				// below.
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					// A live stream is refused with a message that names the requested type, such
					// as the notification sound name for TYPE_NOTIFICATION.
					if (item.type.isLiveStream())
					{
						Toast.makeText(
							this,
							getString(com.pelverel.theoffspringlagulawas.R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, com.pelverel.theoffspringlagulawas.R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// The item, the playlist folder and the type travel as extras on a plain
						// service start; no result comes back to this method.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast
						.makeText(this, com.pelverel.theoffspringlagulawas.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			}
			else
			{
				Toast.makeText(this, com.pelverel.theoffspringlagulawas.R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		}
		else
		{
			Toast.makeText(
				this,
				getString(com.pelverel.theoffspringlagulawas.R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The template carries the path, the modes and the owner class, and the manager is given the
	 * four resource arrays. SAVE_AFTER_EXPANDING is why no separate save follows
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		// Unlike load and save, this intent is built with the application context.
		Intent intent =
			new Intent("com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio307815_PlaylistManager.class);

		// The template list reaches the manager through setLastPlaylist before startService; the
		// expanded list comes back through getLastPlaylist when PLAYLIST_EXPANDED arrives.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same path as the list built directly in onCreate.
		expander.path = "Audio307815/playlist_790759_495624_307815";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		// The modes come from the stored preferences, so the expanded list keeps the user's
		// choice.
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio307815_PlaylistManager.setLastPlaylist(expander.build());

		intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILES_RES_ID",
			com.pelverel.theoffspringlagulawas.R.array.Audio307815_track_files);
		intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TITLES_RES_ID",
			com.pelverel.theoffspringlagulawas.R.array.Audio307815_track_titles);
		intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			com.pelverel.theoffspringlagulawas.R.array.Audio307815_track_descriptions);
		intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			com.pelverel.theoffspringlagulawas.R.array.Audio307815_track_types);

		intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Stopped again by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards swaps the playlist into it. It then restores
	 * the scroll position and runs any pending autoplay once both a playlist and a service are
	 * present.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The adapter receives this activity as its context, click listener and context-menu
			// creator, together with the current playlist.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
				com.pelverel.theoffspringlagulawas.R.layout.audio_list_row_audio307815));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				// Later calls swap the playlist into the existing adapter instead of creating a
				// new one.
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			// This position is written by savePlaylistState into the activity's own preferences,
			// and is 0 when none was saved.
			int listIndex = prefs.getInt(EXTRA_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay waits until both the playlist and the service are present; otherwise
		// onServiceConnected handles it when the binding completes.
		if (playlist != null && audioService != null)
		{
			// A requested track index from EXTRA_AUTO_PLAY_TRACK takes priority over autoplay of
			// the first track.
			if (autoPlayTrackIndex >= 0)
			{
				// isSameAs is true when the service holds this playlist. Playback starts
				// when the service is stopped or paused on a different list; a track paused in
				// this list stays paused.
				final boolean playbackServicePlaylistChanged =
					playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped())
					|| (audioService.isPaused() && !playbackServicePlaylistChanged))
				{
					playTrack(autoPlayTrackIndex);
				}
				// The index is cleared after one attempt, whether or not the track played.
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayOnStart)
			{
				// Same rule as for a requested index, but the first row is played.
				final boolean playbackServicePlaylistChanged =
					playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped())
					|| (audioService.isPaused() && !playbackServicePlaylistChanged))
				{
					playTrack(0);
				}
			}
			else
			{
				// Without any autoplay request there is nothing left to do.
				return;
			}

			// Reached only after an autoplay attempt. Clearing the flag keeps onServiceConnected
			// from trying again.
			autoPlayOnStart = false;
		}
	}

	/**
	 * recyclerView must already be set. The item is read from the adapter at the same index, and
	 * nothing is sent without a connected service.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The index is stored on the playlist even when no item or service is found below.
			playlist.setCurrentIndex(index);
		}
		// The item lookup goes through the adapter, which must already be attached to
		// recyclerView.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}
		else
		{
			item = null;
		}
		if (item != null)
		{
			if (audioService != null)
			{
				// The service gets this playlist object on every play, replacing whatever list it
				// held.
				audioService.setPlaylist(playlist);
				// This is the same retryCount and resume pair that the other command paths set
				// before sending an intent.
				audioService.retryCount = 0;
				audioService.setResumePlayback(false);
				Intent intent =
					new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				// Only the track index is added; unlike the play button, no PLAYER_TYPE extra is
				// sent.
				intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", index);

				startService(intent);

				// Clearing the cached view makes updateSeekBarUi take the title from the service,
				// since it replaces the title whenever trackTitleView is null.
				trackTitleView = null;
				// Binding uses the play intent; updateSeekBarUi then runs from onServiceConnected.
				if (!serviceBound)
				{
					// bindRequested is set so that onStart does not start a second bind before the
					// connection arrives.
					bindRequested = true;
					bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBarUi();
				}
			}
		}
	}

	/**
	 * A row tap plays that row through playTrack.
	 */
	@Override
	public final void onItemClick(int index)
	{
		// Negative positions are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Telephony is assumed when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
	 * missing.
	 */
	private boolean hasTelephony()
	{
		boolean rv = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				rv = false;
			}
		}
		return rv;
	}

	/**
	 * Every entry carries the row position as item id, so onContextItemSelected can find the track
	 * again.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int positionInList)
	{
		// With no playlist or an invalid position the menu stays empty, header included.
		if (playlist == null || !playlist.isValidIndex(positionInList))
		{
			return;
		}

		AudioItem item = playlist.getItem(positionInList);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// The track info entry is offered only when an item exists at the position.
			menu.add(CONTEXT_MENU_TRACK_INFO, positionInList,
				0, com.pelverel.theoffspringlagulawas.R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(com.pelverel.theoffspringlagulawas.R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires telephony; notification and alarm sounds do not.
		if ((ringtoneEnabled) && (hasTelephony()))
		{
			menu.add(CONTEXT_MENU_SET_AS_RINGTONE, positionInList,
				0, com.pelverel.theoffspringlagulawas.R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION, positionInList,
				0, com.pelverel.theoffspringlagulawas.R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(CONTEXT_MENU_SET_AS_ALARM, positionInList,
				0, com.pelverel.theoffspringlagulawas.R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(CONTEXT_MENU_SHARE, positionInList, 0,
					com.pelverel.theoffspringlagulawas.R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Entries are added with the list position as item id and the action as group id. An item
		// id of -1 is left to the base class.
		int listIndex = item.getItemId();
		if (listIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// This entry only stores the item and opens the progress dialog; onPrepareDialog
			// starts the actual fetch.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem aitem = playlist.getItem(listIndex);
					if (aitem != null)
					{
						aitem.type.isLiveStream();
						pendingTrackInfoItem = aitem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Each ringtone type needs WRITE_SETTINGS first. Without it the settings screen is
			// requested, and the storage permission step follows from onActivityResult with the
			// stored pair.
			case CONTEXT_MENU_SET_AS_RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(REQUEST_RINGTONE, listIndex);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_RINGTONE, listIndex);
					}
				}
				break;

			case CONTEXT_MENU_SET_AS_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(REQUEST_NOTIFICATION, listIndex);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, listIndex);
					}
				}
				break;

			case CONTEXT_MENU_SET_AS_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSet(REQUEST_ALARM, listIndex);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_ALARM, listIndex);
					}
				}
				break;

			// Share builds the text with buildShareText and sends it through ACTION_SEND to any
			// app that accepts text/plain.
			case CONTEXT_MENU_SHARE:
				if (shareEnabled)
				{
					// intent stays null when the item or playlist is missing, and then no activity
					// is started.
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem aitem = playlist.getItem(listIndex);
						if (aitem != null)
						{
							String shareText = buildShareText(aitem);
							// An empty share text falls back to the app label in the listening_to
							// format.
							if (shareText.length() == 0)
							{
								shareText =
									getString(
										com.pelverel.theoffspringlagulawas.R.string.listening_to,
										AppInfoUtils.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this,
								com.pelverel.theoffspringlagulawas.R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, com.pelverel.theoffspringlagulawas.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem aitem = playlist.getItem(listIndex);
					if (aitem != null && aitem.isCacheable() && !aitem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code. The platform treats
						// PendingIntents with equal request codes and equal intents as one, and
						// flags 0 would keep the older extras.
						int requestCode =
							RequestCodes.next();
						Playlist pl = playlist;
						String title = aitem.title;
						// The play intent targets AudioService directly and carries the row index,
						// the player type, the playlist id, the manager action prefix and, when
						// present, the title.
						Intent pendingIntent =
							new Intent("com.pelverel.theoffspringlagulawas.audio.action.PLAY", null,
								this, AudioService.class);
						pendingIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX",
							listIndex);
						pendingIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE",
							PLAYER_TYPE);
						if (pl != null)
						{
							pendingIntent.putExtra(
								"com.pelverel.theoffspringlagulawas.extra.PLAYLIST_ID", pl.id);
						}
						pendingIntent
							.putExtra(
								"com.pelverel.theoffspringlagulawas.extra.PLAYLIST_MANAGER_PREFIX",
								Audio307815_PlaylistManager
									.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							pendingIntent
								.putExtra("com.pelverel.theoffspringlagulawas.extra.TITLE",
									title);
						}
						// The play intent also carries a second PendingIntent that starts a load
						// of this activity's playlist file.
						Intent loadIntent = Audio307815_PlaylistManager
							.createLoadIntent(this, "Audio307815_playlist.json");
						pendingIntent
							.putExtra(
								"com.pelverel.theoffspringlagulawas.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
									RequestCodes.next(),
									loadIntent, 0));
						PendingIntent startPendingIntent =
							PendingIntent.getService(this, requestCode,
								pendingIntent, 0);
						// Without a start intent, no download is queued at all.
						if (startPendingIntent == null)
						{
							Toast
								.makeText(
									this,
									com.pelverel.theoffspringlagulawas.R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							break;
						}

						// The bound cache service is called directly. Before it connects, the same
						// download goes out as a DOWNLOAD intent carrying the autoplay intent.
						if (audioCacheService != null)
						{
							audioCacheService
								.download(
									aitem.uri,
									false, true, startPendingIntent);
						}
						else
						{
							Intent serviceIntent =
								new Intent(
									"com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent
								.putExtra(
									"com.pelverel.theoffspringlagulawas.extra.FROM_URI",
									aitem.uri);
							serviceIntent
								.putExtra(
									"com.pelverel.theoffspringlagulawas.extra.AUTOPLAY",
									true);
							serviceIntent
								.putExtra(
									"com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT",
									startPendingIntent);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Queues the download without autoplay; before the cache service connects, the
			// intent's AUTOPLAY false asks for the same thing.
			case CONTEXT_MENU_CACHE_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem aitem = playlist.getItem(listIndex);
					if (aitem != null && aitem.isCacheable() && !aitem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService
								.queueDownload(aitem.uri);
						}
						else
						{
							Intent serviceIntent =
								new Intent(
									"com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent
								.putExtra(
									"com.pelverel.theoffspringlagulawas.extra.FROM_URI",
									aitem.uri);
							serviceIntent
								.putExtra(
									"com.pelverel.theoffspringlagulawas.extra.AUTOPLAY",
									false);
							startService(serviceIntent);
						}
					}
				}
				break;

			case CONTEXT_MENU_CACHE_CANCEL:
				// Cancel needs the bound cache service; without one this entry does nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem aitem = playlist.getItem(listIndex);
					if (aitem != null)
					{
						audioCacheService
							.cancelDownload(aitem.uri);
					}
				}
				break;

			// Both play entries act like a tap on the row.
			case CONTEXT_MENU_PLAY_NOW:
			case CONTEXT_MENU_PLAY_TRACK:
				playTrack(listIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_PAUSE_PLAYING:
				// Pause and stop apply only to the row that is the current track of the playlist
				// the service is playing.
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(listIndex))
				{
					// retryCount and resume are reset before the pause is sent, as on the other
					// command paths.
					audioService.retryCount = 0;
					audioService.setResumePlayback(false);
					Intent intent =
						new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case CONTEXT_MENU_STOP_PLAYING:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(listIndex))
				{
					audioService.retryCount = 0;
					audioService.setResumePlayback(false);
					Intent intent =
						new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case CONTEXT_MENU_RESET_POSITION:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// The track now current in the service is rewound there as well. Any other
					// track only has its stored cache position reset to 0.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
					{
						audioService.retryCount = 0;
						audioService.setResumePlayback(false);
						// seekTo(0) rewinds the playing track, and the stored cache position is
						// also set to 0.
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService
								.setProgress2(
									playlist.getUri(listIndex), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService
							.setProgress2(
								playlist.getUri(listIndex), 0);
						changed = true;
					}
					// The rows are redrawn only when a position was actually reset.
					if (changed)
					{
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Delete falls back to a DELETE intent while the cache service is not bound, like the
			// download entries.
			case CONTEXT_MENU_CACHE_DELETE:
				if (playlist != null)
				{
					AudioItem aitem = playlist.getItem(listIndex);
					if (aitem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService
								.deleteFromCache(aitem.uri);
						}
						else
						{
							Intent serviceIntent =
								new Intent(
									"com.pelverel.theoffspringlagulawas.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent
								.putExtra(
									"com.pelverel.theoffspringlagulawas.extra.FROM_URI",
									aitem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}


	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static helper with "material" as its key.
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(com.pelverel.theoffspringlagulawas.R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The analytics title is the same string resource that onCreate sets as the toolbar title.
		return getString(com.pelverel.theoffspringlagulawas.R.string.Audio307815_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int foregroundColor)
	{
		// -1 means no vibrant colour, and the controls background is then left unchanged.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout layout = (LinearLayout) findViewById(com.pelverel.theoffspringlagulawas.R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// The foreground colour is applied even without a vibrant colour; a foregroundColor of -1
		// makes applyToolbarTheme read the toolbar theme instead.
		applyToolbarTheme(foregroundColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Obtained before onStart registers the receivers on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.pelverel.theoffspringlagulawas.R.string.Audio307815_activity_title);

		// The controls layout is inflated before the buttons are looked up, so the findViewById
		// calls below can find the controls inside it.
		ViewStub stub = (ViewStub) findViewById(com.pelverel.theoffspringlagulawas.R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(com.pelverel.theoffspringlagulawas.R.layout.music_controls);
			// NO_ID keeps the id set on the inflated layout's root.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// All six controls report taps to this activity's onClick.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.pelverel.theoffspringlagulawas.R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.pelverel.theoffspringlagulawas.R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton ib = (ImageButton) findViewById(com.pelverel.theoffspringlagulawas.R.id.prev);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(com.pelverel.theoffspringlagulawas.R.id.next);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(com.pelverel.theoffspringlagulawas.R.id.indicator_shuffle);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(com.pelverel.theoffspringlagulawas.R.id.indicator_repeat);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(com.pelverel.theoffspringlagulawas.R.id.recycler);
		// The layout must contain the recycler view, because it is used here without a null check.
		recyclerView.setHasFixedSize(true);
		// A vertical LinearLayoutManager, kept in a field so that refreshAdapter and
		// savePlaylistState can set and read the scroll position.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Still -1 on a new instance, so it takes the app name resource id used for share
		// fallbacks.
		if (accentColor == -1)
		{
			accentColor = AppInfoUtils.getAppNameResId(this);
		}

		// Set when a fetch was pending at save time; it lowers the maximum age of the playlist
		// load below to 0.
		boolean isTrackInfoGetting = false;

		// Restored state brings back the track info dialog contents, a pending metadata fetch and
		// the refresh flags.
		if (savedInstanceState != null)
		{
			// infoLoaded and retryUrl come back first, then the pending item and the dialog
			// fields.
			infoLoaded = savedInstanceState.getBoolean(EXTRA_SHOW_TRACK_INFO);
			retryUrl = savedInstanceState.getString(EXTRA_LAST_BAD7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
			{
				isTrackInfoGetting = true;
			}

			infoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
			infoComment = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
			infoFile = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

			// A saved title is shown again right away; a null one leaves the view unchanged.
			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean(EXTRA_REFRESH_ANIMATING);
			needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// A missing extra leaves autoPlayTrackIndex at -1, meaning no particular track.
			autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// The first track autoplays only on a fresh launch that did not come from the
		// notification.
		autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));
		// While the manager is already loading or expanding, no second request is sent; its
		// broadcast delivers the list.
		if (!Audio307815_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandability is decided from the track types and files arrays.
			playlistExpandable =
				Playlist.isExpandable(this,
					com.pelverel.theoffspringlagulawas.R.array.Audio307815_track_types,
					com.pelverel.theoffspringlagulawas.R.array.Audio307815_track_files);
			if (playlistExpandable)
			{
				// needRefreshAction keeps the refresh item in the options menu for an expandable
				// list.
				needRefreshAction = true;

				// One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMilliSecs =
					24 * 60 * 60 * 1000;
				// A restored or pending track info dialog passes 0 instead of one day.
				if (infoLoaded || isTrackInfoGetting)
				{
					maxAgeMilliSecs = 0;
				}

				loadPlaylist(maxAgeMilliSecs);
			}
			else
			{
				// A list that cannot be expanded is built synchronously from the resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same path as expandPlaylist uses.
				expander.path = "Audio307815/playlist_790759_495624_307815";
				Playlist.PlaylistExpander loaded = expander.withResources(this,
					com.pelverel.theoffspringlagulawas.R.array.Audio307815_track_files,
					com.pelverel.theoffspringlagulawas.R.array.Audio307815_track_titles,
					com.pelverel.theoffspringlagulawas.R.array.Audio307815_track_descriptions,
					com.pelverel.theoffspringlagulawas.R.array.Audio307815_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.activityClassName = getClass().getName();
				// The list exists before the service connects, so refreshAdapter installs it now,
				// and autoplay waits for onServiceConnected while the service is not bound.
				playlist = loaded.build();
				refreshAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes these flags; otherwise they come from the bundle.
			if (savedInstanceState == null)
			{
				// On a fresh start while a load or expand is already running, both flags follow
				// expandability.
				boolean expandable =
					Playlist.isExpandable(this,
						com.pelverel.theoffspringlagulawas.R.array.Audio307815_track_types,
						com.pelverel.theoffspringlagulawas.R.array.Audio307815_track_files);
				playlistExpandable = expandable;
				needRefreshAction = expandable;
			}

			// Shows the spinner for an expand that was already running when this instance was
			// created.
			if (Audio307815_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout =
			(LinearLayout) findViewById(com.pelverel.theoffspringlagulawas.R.id.contentAdLayout);
		// The banner goes into contentAdLayout; onDelayedAdLoad loads it into the same layout
		// again.
		AdManager.loadBanner(this, adLayout);

		// -1 means the colours are taken from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog rv = null;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// The view is kept because onPrepareDialog refills it each time the dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(com.pelverel.theoffspringlagulawas.R.layout.audio_track_info, null);
			rv = new android.support.v7.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// OK and cancel both clear infoLoaded, so a later state save does not
						// restore the dialog's contents.
						infoLoaded = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public final void onCancel(DialogInterface dialog)
					{
						infoLoaded = false;
					}

				})
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Indeterminate progress dialog; its preparation in onPrepareDialog starts the fetch.
			ProgressDialog pdilog = new ProgressDialog(this);
			pdilog.setMessage(getString(com.pelverel.theoffspringlagulawas.R.string.getting_track_info));
			pdilog.setIndeterminate(true);
			pdilog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog also cancels the running fetch and clears
						// the pending item.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

				});
			rv = pdilog;
			break;
		default:
			rv = super.onCreateDialog(id);
			break;
		}
		return rv;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// The fields set by handleLoadResult, or restored from the bundle, fill the dialog. Each
			// section is hidden when its text is null or empty.
			if (infoLoaded)
			{
				if (trackInfoView != null)
				{
					TextView tv = (TextView) trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.title_text);
					if (tv != null)
					{
						// An empty or missing title shows track_has_no_title instead, while the
						// other sections are hidden when empty.
						tv.setText((infoTitle != null)
							&& (infoTitle.length() > 0) ? infoTitle
							: getString(com.pelverel.theoffspringlagulawas.R.string.track_has_no_title));
					}

					// Each section is a heading, a separator line and a text view that are shown
					// or hidden together; artist, album and year follow the same pattern.
					View heading = trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.artist_heading);
					View sepLine = trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.artist_line);
					TextView uneditable = (TextView) trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.artist_text);
					if ((infoArtist != null)
						&& (infoArtist.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (sepLine != null)
						{
							sepLine.setVisibility(View.VISIBLE);
						}

						if (uneditable != null)
						{
							uneditable.setText(infoArtist);
							uneditable.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (sepLine != null)
						{
							sepLine.setVisibility(View.GONE);
						}
						if (uneditable != null)
						{
							uneditable.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.album_heading);
					sepLine = trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.album_line);
					uneditable = (TextView) trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.album_text);
					if ((infoAlbum != null)
						&& (infoAlbum.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (sepLine != null)
						{
							sepLine.setVisibility(View.VISIBLE);
						}
						if (uneditable != null)
						{
							uneditable.setText(infoAlbum);
							uneditable.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (sepLine != null)
						{
							sepLine.setVisibility(View.GONE);
						}
						if (uneditable != null)
						{
							uneditable.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.year_heading);
					sepLine = trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.year_line);
					uneditable = (TextView) trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.year_text);
					if ((infoYear != null)
						&& (infoYear.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (sepLine != null)
						{
							sepLine.setVisibility(View.VISIBLE);
						}
						if (uneditable != null)
						{
							uneditable.setText(infoYear);
							uneditable.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (sepLine != null)
						{
							sepLine.setVisibility(View.GONE);
						}
						if (uneditable != null)
						{
							uneditable.setVisibility(View.GONE);
						}
					}

					// The shoutcast section shows infoComment, which handleLoadResult fills with
					// the stream status lines.
					heading = trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.shoutcast_heading);
					sepLine = trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.shoutcast_line);
					uneditable = (TextView) trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.shoutcast_text);
					if ((infoComment != null)
						&& (infoComment.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (sepLine != null)
						{
							sepLine.setVisibility(View.VISIBLE);
						}
						if (uneditable != null)
						{
							uneditable.setText(infoComment);
							uneditable.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (sepLine != null)
						{
							sepLine.setVisibility(View.GONE);
						}
						if (uneditable != null)
						{
							uneditable.setVisibility(View.GONE);
						}
					}

					// The description section shows infoFile, which handleLoadResult sets to the
					// item's uri; only this section restores the scroll position.
					heading = trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.description_heading);
					sepLine = trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.description_line);
					uneditable = (TextView) trackInfoView
						.findViewById(com.pelverel.theoffspringlagulawas.R.id.description_text);
					if ((infoFile != null)
						&& (infoFile.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (sepLine != null)
						{
							sepLine.setVisibility(View.VISIBLE);
						}
						if (uneditable != null)
						{
							uneditable.setText(infoFile);
							uneditable.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(com.pelverel.theoffspringlagulawas.R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it applies after the text has been laid
								// out.
								scrollView.post(new Runnable()
								{

									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}

								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (sepLine != null)
						{
							sepLine.setVisibility(View.GONE);
						}
						if (uneditable != null)
						{
							uneditable.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// A local copy is taken because handleLoadResult and the cancel listener clear the field.
			// The fetch starts each time this dialog is prepared.
			AudioItem itemCopy = pendingTrackInfoItem;
			if (itemCopy != null)
			{
				if (itemCopy.type.isLiveStream())
				{
					// A live stream whose url is recorded in retryUrl skips the fetch and shows
					// the dialog with empty metadata.
					if (isNewBadHtml(itemCopy.uri))
					{
						pendingTrackInfoItem =
							itemCopy;
						// The task is stored in trackInfoTask before execute, so the progress
						// dialog's cancel can reach it.
						Audio307815_MetadataResultCallback listener =
							new Audio307815_MetadataResultCallback(this, itemCopy);
						MetadataFetchTask task =
							new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { itemCopy.uri });
					}
					else
					{
						// The empty metadata also goes through handleLoadResult, so the dialog
						// shows only the title and the uri.
						handleLoadResult(itemCopy, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem =
						itemCopy;
					Audio307815_TrackInfoCallback listener =
						new Audio307815_TrackInfoCallback(this, itemCopy);
					// Assets are opened through a file descriptor, with the playlist folder as
					// prefix.
					if ((itemCopy.isAsset()))
					{
						AssetMetadataTask task =
							new AssetMetadataTask(listener);
						trackInfoTask = task;
						try
						{
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3" from the
							// assets.
							String fileName = itemCopy.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null)
								&& !"".equals(folder))
							{
								fileName =
									folder
										+ "/"
										+ fileName;
							}
							task
								.execute(getAssets()
									.openFd(fileName));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// On a missing asset the pending state is cleared and the failure is
							// reported through the handler.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio307815_TrackInfoFallback(this,
									itemCopy));
							}
						}
					}
					else
					{
						// Non-asset items go to StreamMetadataTask with their uri.
						StreamMetadataTask task =
							new StreamMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { itemCopy.uri });
					}
				}
			}
			else if (handler != null)
			{
				// Reached when the dialog is prepared without a pending item.
				handler.post(new Audio307815_TrackInfoErrorToast(this));
			}
			break;
		}
	}

	@Override
	protected void onDestroy()
	{
		// A running metadata fetch is cancelled along with the activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// The pending item is cleared even when no task was running.
		pendingTrackInfoItem = null;
		// Only the reference is dropped here; onStop has already unbound the service.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
			com.pelverel.theoffspringlagulawas.R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item always shows in the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(com.pelverel.theoffspringlagulawas.R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item
						.setIcon(com.pelverel.theoffspringlagulawas.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(com.pelverel.theoffspringlagulawas.R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu
				.findItem(com.pelverel.theoffspringlagulawas.R.id.refresh);

			// A refresh requested before the menu existed was recorded in refreshAnimating and is
			// started now.
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Without a refresh item, startRefreshAnimation only records the request.
			refreshMenuItem = null;
			menu.removeItem(com.pelverel.theoffspringlagulawas.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The radio checks follow the stored modes each time the menu opens: SEQUENTIAL checks
		// shuffle_mode_off and any other value checks shuffle_mode_on.
		MenuItem shuffleItem = menu.findItem(com.pelverel.theoffspringlagulawas.R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? com.pelverel.theoffspringlagulawas.R.id.shuffle_mode_off
					: com.pelverel.theoffspringlagulawas.R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(com.pelverel.theoffspringlagulawas.R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				// Example: a stored ONE_TRACK checks repeat_mode_single, and any value other than
				// ONE_TRACK and ALL_TRACKS keeps the default repeat_mode_off.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = com.pelverel.theoffspringlagulawas.R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = com.pelverel.theoffspringlagulawas.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = com.pelverel.theoffspringlagulawas.R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner into the same contentAdLayout used in onCreate.
		AdManager.loadBanner(this,
			(LinearLayout) findViewById(com.pelverel.theoffspringlagulawas.R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled = false;
		Playlist.RepeatMode mode;
		switch (item.getItemId())
		{
			case com.pelverel.theoffspringlagulawas.R.id.goto_current_track:
				// The list scrolls to the playlist's current track; a toast tells when there is none.
				if (playlist != null && playlist.getCurrentIndex() != -1)
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, com.pelverel.theoffspringlagulawas.R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			// Stop is sent whichever list the service plays.
			case com.pelverel.theoffspringlagulawas.R.id.stop:
				if (audioService != null)
				{
					Intent alarm =
						new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(alarm);
				}
				isHandled = true;
				break;
			case com.pelverel.theoffspringlagulawas.R.id.refresh:
				// The scroll position is saved first, so refreshAdapter restores it after the
				// expanded list arrives.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			case com.pelverel.theoffspringlagulawas.R.id.share:
				String shareText = "";
				// Share prefers the service's now-playing text while a track is prepared, skipping
				// the no-track text. It falls back to the playlist's current item, then to the app
				// label.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
						&& !title.equals(getString(com.pelverel.theoffspringlagulawas.R.string.no_track)))
					{
						shareText =
							getString(com.pelverel.theoffspringlagulawas.R.string.listening_to,
								title);
					}
					// A remote current item appends its uri outside the listening_to text.
					// Example: now-playing "Song" and uri "u" give the formatted text for "Song"
					// followed by " u".
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{
							if (shareText.length() > 0)
							{
								shareText += " ";
							}
							shareText += audioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a prepared service the playlist's current item is used, and
					// buildShareText adds album, artist, year and, for a remote item, the uri.
					shareText = buildShareText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText =
						getString(com.pelverel.theoffspringlagulawas.R.string.listening_to,
							AppInfoUtils.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				isHandled = true;
				break;
			// Shuffle items leave isHandled false, so the base class also receives them.
			case com.pelverel.theoffspringlagulawas.R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case com.pelverel.theoffspringlagulawas.R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case com.pelverel.theoffspringlagulawas.R.id.repeat_mode_all:
				// Repeat items are consumed only when a playlist exists.
				if (playlist != null)
				{
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					isHandled = true;
				}
				break;
			case com.pelverel.theoffspringlagulawas.R.id.repeat_mode_off:
				if (playlist != null)
				{
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					isHandled = true;
				}
				break;
			case com.pelverel.theoffspringlagulawas.R.id.repeat_mode_single:
				if (playlist != null)
				{
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					isHandled = true;
				}
				break;
		}
		// Anything not consumed above goes to the base class, whose answer becomes the return
		// value.
		if (!isHandled)
		{
			isHandled = super.onOptionsItemSelected(item);
			if (isHandled)
			{
				isHandled = true;
			}
			else
			{
				isHandled = false;
			}
		}
		return isHandled;
	}

	private void startRefreshAnimation()
	{
		// Expanding the refresh item's action view starts the animation; with the item present,
		// the pending flag is cleared.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			// started once the refresh menu item exists
			refreshAnimating = true;
		}
	}

	/**
	 * Called on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status and in onStop.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without the item, so a recorded start is dropped.
		refreshAnimating = false;
	}

	private void updateSeekBarUi()
	{
		// The seek bar is looked up on each call because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(com.pelverel.theoffspringlagulawas.R.id.seekbar);
		if (seekBar != null)
		{
			// With no service, or another playlist playing, the controls return to the idle state
			// and the rows are redrawn.
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(com.pelverel.theoffspringlagulawas.R.string.no_track));

				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// From here on the service plays this list, so the bar accepts drags.
			seekBar.setEnabled(true);
			if (audioService.isPrepared())
			{
				// The bar range is the duration as the service returns it, so progress,
				// getCurrentPosition and seekTo share one unit.
				seekBar.setMax(audioService.getDuration());
				// The title comes from the service only when no view is cached or the shown text
				// is null or no_track, so an error message from the ERROR broadcast is not
				// overwritten.
				if ((trackTitleView == null)
					|| (statusText == null)
					|| (statusText
						.equals(getString(com.pelverel.theoffspringlagulawas.R.string.no_track))))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				String timeText;
				// A position of -1 from the service means none is known yet, and shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				// The total time uses the same duration, with -1 shown as 0:00.
				position = audioService.getDuration();
				if (position != -1)
				{
					timeText = TimeFormatter.format(position);
				}
				else
				{
					timeText = "0:00";
				}
				setTotalTimeText(timeText);

				if (audioService.isPlaying())
				{
					// progressUpdater reposts itself every 1000 ms only while playback continues.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// A new listener replaces the previous one on every call.
			seekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek. The service seeks only when it plays this
						// playlist, but the label follows the thumb either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

				});

			// Play or pause visibility follows the service's playing state, since this list is the
			// one it plays.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file. Scroll position and current track use
	 * getPreferences, which is a separate per-activity file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, 0);
	}

	/**
	 * This is a preference key; renaming it drops the saved shuffle choice.
	 */
	private static final String EXTRA_SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * The stored preference wins over the playlist and the service, and valueOf throws for a
	 * stored name outside ShuffleMode. The other fallbacks apply only when no preferences object
	 * is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Example: with nothing stored, the default name gives SEQUENTIAL, so the playlist and
			// service fallbacks below are not reached.
			String name = prefs.getString(EXTRA_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * This is a preference key; renaming it drops the saved repeat choice.
	 */
	private static final String EXTRA_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Same precedence as getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Example: with nothing stored, the default name gives OFF.
			String name =
				prefs.getString(EXTRA_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Called from onPause and before a refresh, so refreshAdapter can reopen the list at the same
	 * row.
	 */
	private void savePlaylistState()
	{
		if (layoutManager == null)
		{
			return;
		}

		// This is -1 when no row is fully visible, and is then stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// Example: with row 4 the first fully shown, 4 is stored, and refreshAdapter later scrolls
		// back to row 4.
		if (listIndex == -1)
		{
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(EXTRA_LIST_INDEX, listIndex);
				if (playlist != null)
				{
					// The playback state is stored by enum name, and the current index is stored
					// as it is, -1 included.
					editor.putString(
						"playerState",
						playlist.playbackState.name());
					editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				// commit writes before returning, so the scroll position is stored before a
				// refresh starts the expand.
				editor.commit();
			}
		}
	}

	/**
	 * Compares lists only; a paused or stopped service holding this list also counts.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist
			.isSameAs(audioService.getPlaylist()));
	}

	// Hands the freshly loaded playlist to the playback service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list.
		if (audioService != null && newPlaylist != null)
		{
			// If the service holds no list, the block below is skipped and the service simply gets
			// the new one.
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null)
			{
				Playlist.resetIds();
				// Both callers assign the field before calling, so playlist and newPlaylist are
				// the same object here. The index recovery below runs only when the service's list
				// does not match it.
				if (!playerPlaylist.matches(playlist))
				{
					// A service playing some other playlist is left alone. This returns before
					// setPlaylist, so the service's list, index and state stay untouched.
					if (!playerPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int currentTrack = playerPlaylist.getCurrentIndex();
					// The service's own index is used only when it points at the item the service
					// reports as current. Otherwise the track is looked up in the new list by
					// item, then by uri, and ends at -1 when absent.
					if (currentTrack == -1
						|| !AudioItem.areSame(playerPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
							{
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it was
					// loaded.
					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Whenever the service holds a list, the new list takes over the service's
				// playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// This is also reached when the service had no list yet, which hands it the new one
			// directly.
			audioService.setPlaylist(newPlaylist);
			// retryCount is reset whenever the service gets a new list, as on the other command
			// paths.
			audioService.retryCount = 0;
		}
	}

	/**
	 * Registered on the local broadcast manager in onStart and removed in onStop, so updates
	 * arrive only while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are dropped while the service is unbound or playing another playlist.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED".equals(action))
			{
				String audioStateText = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.STATE");
				intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);

				// valueOf throws when the state extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(audioStateText))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Preparing already shows pause, before the track starts playing.
						updatePlayPauseButtons(true);
						resetBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);

						resetBlink();

						// The title is blanked on stop unless it already shows the no-track text.
						if ((statusText != null)
							&& (!statusText.equals(getString(com.pelverel.theoffspringlagulawas.R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBarUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;

					// A pause keeps the position and blinks the time label. resetBlink in the
					// other states makes the label visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws the rows and starts a fresh cache sync pass,
				// cancelling any pass still running.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				if (cacheSyncTask != null)
				{
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.owner = Audio307815.this;
				cacheSyncTask.execute();
				return;
			}

			if ("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED".equals(action))
			{
				// A position is applied only once seekBar has been looked up.
				if (seekBar != null)
				{
					int position =
						intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title =
					intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to the no-track string. While stopped, any other
				// non-empty text is replaced with a blank title, matching the Stopped handling
				// above.
				if ((title == null) || (title.length() == 0))
				{
					title = getString(com.pelverel.theoffspringlagulawas.R.string.no_track);
				}
				else if ((audioService != null)
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					&& (statusText != null)
					&& (!statusText.equals(getString(com.pelverel.theoffspringlagulawas.R.string.no_track))))
				{
					title = "";
				}
				setTrackTitle(title);
				return;
			}

			// TRACK_CHANGED passes the filter but needs no update here.
			if ("com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			
			// An error message replaces the title; a missing message leaves it unchanged.
			if ("com.pelverel.theoffspringlagulawas.broadcast.ERROR".equals(action))
			{
				String errorMessage =
					intent
						.getStringExtra("com.pelverel.theoffspringlagulawas.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
				return;
			}
		}

	}

	/**
	 * Results of the manager's load, expand and save requests arrive here. The list itself is
	 * always taken from Audio307815_PlaylistManager.getLastPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// This is evaluated before the field is replaced, because afterwards the
				// comparison would be against the freshly loaded list. It is true when the service
				// has no list or holds the activity's previous one.
				boolean
					serviceUsesPlaylist =
						audioService != null
							&& (audioService.getPlaylist() == null
								|| (audioService.getPlaylist().isSameAs(Audio307815.this.playlist)));

				// Modes come from the stored preferences, not from the loaded file, so the user's
				// last choice survives a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null list from the manager leaves everything unchanged.
				Playlist playlist = Audio307815_PlaylistManager.getLastPlaylist();
				if (playlist != null)
				{
					Audio307815.this.playlist = playlist;
					Audio307815.this.playlist.repeatMode = repeatMode;
					Audio307815.this.playlist.shuffleMode = shuffleMode;

					// The service is synced before the adapter is refreshed, so the rows show the
					// current index recovered there.
					syncServicePlaylist(Audio307815.this.playlist);

					refreshAdapter();
					updateModeIcons();

					// A loaded list is written back right away. The expanded case makes no such
					// call, because expandPlaylist asks the manager to save after expanding.
					savePlaylist();

					// A service that was on the old list, or on none, ends up with the new object
					// even when syncServicePlaylist returned early.
					if (serviceUsesPlaylist)
					{
						audioService.setPlaylist(Audio307815.this.playlist);
						audioService.retryCount = 0;
					}

					// The controls are redrawn for the new list object.
					updateSeekBarUi();

					// A paused track of this list gets its blinking time label back after the
					// reload.
					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}

			else if ("com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No saved list was usable, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}

			else if ("com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same handover as PLAYLIST_LOADED, but without writing the list back, redrawing
				// the seek bar or restarting the blink.
				boolean
					serviceUsesPlaylist =
						audioService != null
							&& (audioService.getPlaylist() == null
								|| (audioService.getPlaylist().isSameAs(Audio307815.this.playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio307815_PlaylistManager.getLastPlaylist();
				if (playlist != null)
				{
					Audio307815.this.playlist = playlist;
					Audio307815.this.playlist.repeatMode = repeatMode;
					Audio307815.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio307815.this.playlist);

					refreshAdapter();

					updateModeIcons();

					if (serviceUsesPlaylist)
					{
						audioService.setPlaylist(Audio307815.this.playlist);
						audioService.retryCount = 0;
					}
				}
				// This runs even when the manager hands back no list, so the spinner never stays
				// on after an expand broadcast.
				stopRefreshAnimation();
			}

			else if ("com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{

			}

			else if ("com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				// A missing status extra is ignored.
				String status =
					intent
						.getStringExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status name outside PlaylistStatus. Only an expand
					// error needs a response here, which ends the refresh animation.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum)
					{
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;
						case ERROR_SAVING :
						case ERROR_LOADING :
							break;
						default:
							break;
					}
				}
			}
		}

	}

	// Reconciles the cache entries of the playlist with the files on disk and the playback state
	final class CacheSyncTask extends AsyncTask
	{

		/**
		 * Must be assigned before execute, because doInBackground reads the activity's fields
		 * through it on a worker thread.
		 */
		Audio307815 owner;

		/**
		 * Runs on a worker thread and reports only through its Boolean result; the adapter is
		 * touched in onPostExecute on the main thread.
		 */
		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist ownerPlaylist = owner.playlist;
			boolean playlistChanged = false;

			// Nothing is reconciled without a playlist or a bound cache service.
			if (ownerPlaylist != null && owner.audioCacheService != null)
			{
				// With caching off, every cached file is treated as missing. When downloads are
				// allowed, queued entries are started again.
				boolean allowCaching = NetworkPolicy.isCachingAllowed();
				boolean allowCleanup = NetworkPolicy.isDownloadAllowed();

				// With the playback service bound, leftover playing statuses and the status of the
				// item the service plays are corrected as well.
				if (owner.audioService != null)
				{
					boolean
						isPlayingCurrentPlaylist =
							owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem nowPlaying;
					if (isPlayingCurrentPlaylist)
					{
						nowPlaying = owner.audioService.getCurrentItem();
					}
					else
					{
						// The comparison result for this placeholder never matters, since every
						// use of isNowPlaying is paired with isPlayingCurrentPlaylist.
						nowPlaying = AudioItem.empty();
					}

					int numItems = owner.playlist.size();
					// Checking for cancellation on each item lets onStop end a long pass early.
					for (int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean isNowPlaying =
								audioItem.isSameAs(nowPlaying);

							// Items that the cache service has not loaded skip these checks, but
							// they can still take a status in the now-playing step below.
							if (owner.audioCacheService.isLoaded(url))
							{
								CacheItem cacheItem =
									owner.audioCacheService.getItem(url);
								// A downloaded flag is kept only while caching is allowed and the
								// file still exists on disk; otherwise it is cleared.
								if (cacheItem.downloaded)
								{
									if (!(allowCaching && owner.isCachedFilePresent(cacheItem.fileName)))
									{
										owner.audioCacheService
											.setDownloadedFlag(url,
												false);
										playlistChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED status without the flag is promoted to
									// downloaded when the file exists, or reset to NONE when it
									// does not.
									if (allowCaching && owner.isCachedFilePresent(cacheItem.fileName))
									{
										owner.audioCacheService
											.setDownloadedFlag(url,
												true);
									}
									else
									{
										owner.audioCacheService
											.setStatus(url,
												CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;

								// QUEUED entries are restarted only when downloads are allowed.
								if (allowCleanup && (cacheState == CacheItem.CacheState.QUEUED))
								{
									// Queued entries are restarted only for cacheable items that
									// are not live streams.
									if ((audioItem.isCacheable() && !audioItem.type.isLiveStream()))
									{
										owner.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingCurrentPlaylist || !isNowPlaying))
								{
									// A PLAYING or STREAMING status left on an item the service is
									// not playing becomes STOPPED.
									owner.audioCacheService
										.setStatus(url,
											CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The item actually playing takes its status from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (isPlayingCurrentPlaylist
								&& isNowPlaying)
							{
								if (owner.audioService.isPlaying())
								{
									// isStreaming picks STREAMING over PLAYING for the item that
									// is playing.
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService
											.setStatus(url,
												CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService
											.setStatus(url,
												CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									// When the service is neither playing nor paused, the status
									// is left alone and the item is not counted as changed.
									if (!owner.audioService.isPaused())
									{
										continue;
									}
									owner.audioCacheService
										.setStatus(url,
											CacheItem.CacheState.PAUSED);
								}
								playlistChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a bound playback service, only the downloaded flags and DOWNLOADED
					// statuses are reconciled.
					int numItems = owner.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;

							if (owner.audioCacheService.isLoaded(url))
							{
								CacheItem cacheItem =
									owner.audioCacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									if (allowCaching && owner.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									owner.audioCacheService
										.setDownloadedFlag(url,
											false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (allowCaching && owner.isCachedFilePresent(cacheItem.fileName))
									{
										owner.audioCacheService
											.setDownloadedFlag(url,
												true);
									}
									else
									{
										owner.audioCacheService
											.setStatus(url,
												CacheItem.CacheState.NONE);
									}
								}
								playlistChanged = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService audioCacheService2 = owner.audioCacheService;
			}

			// The flag tells onPostExecute whether the rows need redrawing.
			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the Boolean built at the end of doInBackground.
			Boolean playlistChanged = (Boolean) result;
			// A cancelled pass, or one with no changes, leaves the list as it is.
			if (!isCancelled() && playlistChanged && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
	
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		// Taps are told apart by view id.
		int viewId = view.getId();
		if (viewId == com.pelverel.theoffspringlagulawas.R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this playlist to the service before asking it to play, so the index
				// refers to this list.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent =
					new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				// Plays the playlist's current index, or 0 without a playlist.
				intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX",
					(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE",
					PLAYER_TYPE);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == com.pelverel.theoffspringlagulawas.R.id.pause)
		{
			// Pause is sent whichever list the service plays.
			if (audioService != null)
			{
				Intent alarm =
					new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(alarm);
			}
		}
		else if (viewId == com.pelverel.theoffspringlagulawas.R.id.stop)
		{
			if (audioService != null)
			{
				Intent alarm =
					new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(alarm);
			}
		}
		else if (viewId == com.pelverel.theoffspringlagulawas.R.id.prev)
		{
			// While the service plays this list, prev and next go to the service. Otherwise only
			// the list's current index moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist())
			{
				Intent alarm =
					new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(alarm);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, com.pelverel.theoffspringlagulawas.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == com.pelverel.theoffspringlagulawas.R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent alarm =
					new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(alarm);
			}
			else
			{
				if (playlist != null)
				{
					playlist
						.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, com.pelverel.theoffspringlagulawas.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == com.pelverel.theoffspringlagulawas.R.id.indicator_shuffle)
		{
			// The tap toggles between SEQUENTIAL and SHUFFLE according to the stored mode, with a
			// toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
					getString(com.pelverel.theoffspringlagulawas.R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(com.pelverel.theoffspringlagulawas.R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == com.pelverel.theoffspringlagulawas.R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap moves OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(com.pelverel.theoffspringlagulawas.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(com.pelverel.theoffspringlagulawas.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(com.pelverel.theoffspringlagulawas.R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable list is refreshed when the activity returns; a list built from
		// resources stays as it is.
		if (playlistExpandable)
		{

			AdManager.refresh();

			// An EXPANDED status triggers a new expand; SAVED loads the file with the one-day
			// maximum age.
			PlaylistStatus status = Audio307815_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{

				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, since an expand already saves its
		// result.
		if (playlistExpandable)
		{
			if (!Audio307815_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// A running cache sync pass is cancelled; its loop checks isCancelled between items.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both flags, so onStart binds again next time.
		if (serviceBound)
		{
			unbindService(playbackServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		// Both receivers are removed, so no broadcast reaches a stopped activity.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next lookups start fresh when the activity returns.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh action view and drops any pending start.
		stopRefreshAnimation();

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// bindRequested prevents a second bind while the first connection is still pending. onStop
		// resets both flags.
		if (!serviceBound && !bindRequested)
		{
			// Set before bindService, which connects later through playbackServiceConnection.
			bindRequested = true;

			Intent intent =
				new Intent("com.pelverel.theoffspringlagulawas.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE",
				PLAYER_TYPE);
			bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Started as well as bound, so that a running download outlives the screen
		Intent cacheIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.START", null, this, AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Receivers are registered on the local broadcast manager here and unregistered in onStop,
		// so each pair must stay in step.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED");
			filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelverel.theoffspringlagulawas.Audio307815.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Draws the controls from whatever service reference is held; with none, the idle state is
		// shown.
		updateSeekBarUi();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved so that after recreation onCreate knows a fetch was pending and the dialog can
		// start it again.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable(EXTRA_GETTING_TRACK_INFO,
				pendingTrackInfoItem);
		}
		// retryUrl and infoLoaded are saved on every call, even when null or false.
		outState.putString(EXTRA_LAST_BAD7_HTML, retryUrl);
		outState.putBoolean(EXTRA_SHOW_TRACK_INFO, infoLoaded);

		// The scroll offset is read only while the dialog is showing; otherwise the stored value
		// is kept.
		if (infoLoaded && trackInfoView != null)
		{
			View scrollView =
				trackInfoView
					.findViewById(com.pelverel.theoffspringlagulawas.R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y,
					trackInfoScrollY);
			}
		}
		// The dialog fields are saved whether or not the dialog is showing.
		outState.putString(EXTRA_TRACK_INFO_TITLE, infoTitle);
		outState.putString(EXTRA_TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(EXTRA_TRACK_INFO_ARTIST, infoArtist);
		outState.putString(EXTRA_TRACK_INFO_YEAR, infoYear);
		outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, infoComment);
		outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, infoFile);

		// onCreate reads the refresh flags and the title back from these keys.
		outState.putBoolean(EXTRA_REFRESH_ANIMATING, refreshAnimating);
		outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(EXTRA_STATUS_TEXT, statusText);
	}

	/**
	 * Below API 23, writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings()
	{
		boolean can = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * This is the first of two steps. The system settings screen grants WRITE_SETTINGS, then
	 * onActivityResult continues with the storage permission using the stored pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the settings page for this app.
						intent.setData(Uri.parse("package:com.pelverel.theoffspringlagulawas"));
						// The result returns to onActivityResult with REQUEST_WRITE_SETTINGS.
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(com.pelverel.theoffspringlagulawas.R.string.write_settings_permission_request),
			clickListener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// The grant is checked directly rather than through resultCode.
			if (canWriteSettings())
			{
				// Both values must still be set, because a cancelled dialog clears them.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// The base class sees every result, REQUEST_WRITE_SETTINGS included.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the three RingtoneManager types are accepted; anything else throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		final int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = com.pelverel.theoffspringlagulawas.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = com.pelverel.theoffspringlagulawas.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = com.pelverel.theoffspringlagulawas.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * The blink stops only once the time view has been looked up, and the label is left visible.
	 */
	private void resetBlink()
	{
		if (blinkTimer != null)
		{
			if (currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Runs on every pause, so the scroll position and current track are stored before the
		// activity can be stopped.
		savePlaylistState();
	}

	@Override
	protected void setContentView()
	{
		// The layout holds the recycler, the controls ViewStub and the ad layout that onCreate
		// looks up.
		setContentView(com.pelverel.theoffspringlagulawas.R.layout.audio_main);
	}

	/**
	 * Row requested through EXTRA_AUTO_PLAY_TRACK, or -1 for none; the first autoplay attempt
	 * clears it.
	 */
	private int autoPlayTrackIndex = -1;
	private ServiceConnection playbackServiceConnection = new ServiceConnection()
	{
		// The connection can arrive before or after the playlist is built. Autoplay runs here or
		// in refreshAdapter, whichever first sees both, and each path clears the flags.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries the service through serviceRef; each use below checks
			// audioService for null.
			audioService = ((ServiceBinder<AudioService>) binder).serviceRef.get();
			serviceBound = true;

			// The controls are drawn before any playlist exchange below.
			updateSeekBarUi();
			if ((audioService != null) && isPlayingCurrentPlaylist()
				&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				final Playlist serviceList = audioService.getPlaylist();
				// A service already holding this playlist is adopted, so the activity, the adapter
				// and the service share one object. An empty or missing service list is replaced
				// with the activity's.
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setResumePlayback(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePlayback(false);
				}

				// As in refreshAdapter, playback starts only when the service is stopped, or
				// paused on another list.
				boolean canAutoPlay = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// A requested row wins over first-track autoplay, as in refreshAdapter.
				if (autoPlayTrackIndex >= 0)
				{
					if (canAutoPlay) playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canAutoPlay) playTrack(0);
					autoPlayOnStart = false;
				}
			}
			// The indicators are redrawn after every connection.
			updateModeIcons();

		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only serviceBound is cleared; audioService keeps its last reference.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache file names are set as soon as the service connects, before any other call
			// reaches it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Audio307815_cache.dat");
			// A new sync pass starts as soon as the cache is available, replacing any running
			// pass.
			if (cacheSyncTask != null)
			{
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio307815.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioCacheService keeps its last reference.
			cacheServiceBound = false;
		}

	};

	// Toggles the current time label while playback is paused
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Nothing toggles until the time label has been looked up.
			if (currentTimeView != null)
			{
				// Each tick flips blinkVisible, so the label alternates between shown and hidden.
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Started from updateSeekBarUi while playing; each run reads the service position and
	 * schedules the next run 1000 ms later.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The chain ends by itself once the service stops playing or the seek bar is
					// dropped.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Audio307815.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

}
