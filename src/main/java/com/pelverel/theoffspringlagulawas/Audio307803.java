/*
 * Shows one playlist as a scrolling track list above a bar of player controls, and drives playback
 * through a bound AudioService while tracking downloaded copies through a bound AudioCacheService.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so every service field can be null outside that window.
 * The playlist is either built straight from resource arrays or, when it is expandable, loaded or
 * expanded by Audio307803_PlaylistManager, which hands the result back through a static slot plus
 * a broadcast caught by PlaylistManagerReceiver. Shuffle and repeat modes persist in shared
 * preferences and are copied into both the activity's and the service's playlist. Context menu
 * choices play, download, share, fetch track info through managed dialogs 2 and 3, or set a track
 * as a system sound after a chain of settings and storage permission steps.
 */
package com.pelverel.theoffspringlagulawas;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.content.pm.PackageManager;
import android.media.AudioManager;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own list item click listener, context menu builder and listener for every control
 * button; onClick dispatches by view id and onContextItemSelected dispatches by menu group.
 */
public class Audio307803 extends AndromoActivity implements AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuCreator, View.OnClickListener {
	private static boolean defaultFlag = true;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes a stored sound
	 * request only when this code comes back.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Codes 1 to 3 are both permission request codes and the pending request type;
	 * requestStoragePermissionAndSet and onRequestPermissionsResult map them to sound types 1, 2
	 * and 4.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" navigation style.
	 */
	private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();

	private int swatchColor;
	/**
	 * Last text written to the track title, kept even when the view is missing; it is saved in the
	 * bundle and compared with the no_track string to decide whether a new now-playing text may
	 * replace it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True between the cache connection's connect and disconnect callbacks, or until onStop
	 * unbinds.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one reconciliation task is kept; every place that starts a new one cancels the
	 * previous one first.
	 */
	private TrackCacheSyncTask syncTask;
	/**
	 * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the description scroll view, restored by a post after dialog 2 is laid out
	 * and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are filled by setTrackInfo, survive recreation through the bundle and are read
	 * by onPrepareDialog for dialog 2.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value means a fetch is in progress, and it is
	 * saved as a parcelable so a recreated screen treats the fetch as still running.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Background fetch started for dialog 3; cancelled when that dialog is cancelled or the
	 * activity is destroyed.
	 */
	MetadataTask infoTask;
	/**
	 * Volatile because it is compared from dialog code while fetch tasks may run; a live stream
	 * whose uri equals it skips the network fetch in isNewHtml.
	 */
	volatile String lastBad7Html;

	/**
	 * True when the track arrays call for the PlaylistManager path; decides whether onRestart
	 * reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification, and cleared
	 * by the first of onServiceConnected or refreshPlaylistView that sees both a playlist and a
	 * service.
	 */
	private boolean startPlayPending;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu is built, or when the refresh item was removed;
	 * showRefreshSpinner then records startProgressPending instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should start once the refresh menu item exists; saved
	 * across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Keeps the refresh item in the options menu; only set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 is on screen; its OK and cancel listeners clear it so a recreated screen
	 * does not reopen it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheEntry playlistLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the app name resource has not been resolved yet; onCreate fills it once for the
	 * share fallback text.
	 */
	int defaultNameResId = -1;
	/**
	 * Request type and track position of a sound request waiting on a permission; both are set
	 * together and both go back to -1 once the request finishes, is denied or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting colour values; applyToolbarTheme overwrites both in onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound and serviceStarting together stop onStart from binding again while a bind is
	 * outstanding; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags gate which entries onCreateContextMenu adds and which choices
	 * onContextItemSelected acts on; shareMenuEnabled controls the toolbar share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Phase of the paused-time blink; each tick of the blinker flips it.
	 */
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track position from the AutoPlayTrack launch extra, or -1 for none; it is consumed once by
	 * onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, refreshes the controls, reconciles the two playlists and runs any pending
	 * auto-play; on disconnect only the bound flag is cleared.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is taken from the binder's serviceRef; the steps below still
			// test audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerControls();
			if (audioService != null && isPlaylistActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A paused service on this playlist makes the time label blink straight away,
				// matching what the STATE_CHANGED Paused broadcast does.
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three outcomes: a non-empty service playlist equal to ours replaces our instance
				// so both share cursor and state; an empty or missing one receives ours; a
				// different non-empty one leaves both untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Resetting retryCount and turning resume off gives the service a clean
						// start on the adopted playlist.
						audioService.retryCount = 0;
						audioService.setResumePlayback(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePlayback(false);
				}
				// An AutoPlayTrack extra wins over startPlayPending. Both are cleared, so playback
				// starts only once, and only when the service is stopped, or paused on another list.
				boolean canAutoPlay = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayPending = false;
				} else if (startPlayPending) {
					if (canAutoPlay) playTrackAt(0);
					startPlayPending = false;
				}
			}
			// Indicators are redrawn from the stored preferences because the service may have
			// brought a playlist with other modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The current cache file is set before the per-activity cache is preloaded; once both
			// are in place the reconciliation task starts.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadCache("Audio307803_cache.dat");
			if (syncTask != null) {
				syncTask.cancel(true);
			}
			syncTask = new TrackCacheSyncTask();
			syncTask.activity = Audio307803.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Dropping playlistLoader here means it is only valid while the cache service is
			// bound.
			cacheBound = false;
			playlistLoader = null;
		}
	};

	// Toggles the current time label while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setCurrentTimeText has looked the label up, so early ticks are
			// harmless.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Posts itself again every 1000 ms while the service is playing; the loop ends when playback
	 * stops or onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position; the bar still receives
					// the -1 while the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio307803.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item; a null item still gets the
				// generic header and the sound and share entries.
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a telephony-capable device, since setTrackAs refuses
			// type 1 without one.
			if (ringtoneEnabled && isPhoneCapable()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio307803_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is decided by the shared static helper for the
		// "material" style.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// With the settings right granted, the stored request continues to the storage
				// permission step; without it, the request is dropped.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this playlist to the service first so the TRACK_INDEX, the current
				// index or 0 without a playlist, refers to the right list.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				// PLAYER_TYPE is 0 here, as in every play and start intent built in this class.
				serviceIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist it is told to step back; otherwise only the
			// local cursor moves and the list is redrawn, and with no playlist an error toast
			// appears.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			// Same split as previous: the service steps forward, or the local playlist advances
			// with reason MANUAL.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes, for example SEQUENTIAL becomes SHUFFLE and shows the
			// shuffle-on message.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step persisted and
			// announced by a toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		// An id of -1 cannot be a track position, so the item goes to the superclass unhandled.
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Storing the item before showDialog(3) matters: onPrepareDialog for id 3
					// reads gettingTrackInfo to decide which fetch to start.
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Sound requests first need the right to write system settings; with it the flow goes
			// to the storage permission step, without it the settings screen is offered and the
			// request is kept pending.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, position);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
					}
				}
				break;
			case 4:
				// The share text comes from describeTrack, with the app name used in the
				// listening_to string when that text is empty; only a built intent is started.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String description = describeTrack(audioItem);
							String shareText = description.length() == 0
									? getString(R.string.listening_to, AppInfoUtils.getAppName(this, defaultNameResId))
									: description;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Downloads the track and plays it once done: a PLAY intent naming this playlist,
			// track, title and a reload intent for the saved playlist file is wrapped in a
			// PendingIntent for the cache service to fire later.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next(), so one
						// download's pending play intent is not matched to and overwritten by
						// another's.
						int requestCode = RequestCodes.next();
						Playlist audioPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.pelverel.theoffspringlagulawas.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
						if (audioPlaylist != null) {
							playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_ID", audioPlaylist.id);
						}
						playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_MANAGER_PREFIX",
								Audio307803_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TITLE", title);
						}
						Intent loadIntent = Audio307803_PlaylistManager.createLoadIntent(this, "Audio307803_playlist.json");
						playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with AUTOPLAY true starts the service carrying the same pending play
						// intent.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Queues a download without playback, through the bound service or a DOWNLOAD intent
			// with AUTOPLAY false; live streams and non-cacheable items are skipped.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the choice falls through
				// and is still reported handled.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing; any other row is still reported handled.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18:
				// Restarts a track from the beginning: the playing current track is sought to 0
				// and its stored cache progress reset, while another track only has its cache
				// progress reset, which needs the cache service.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(position), 0);
						changed = true;
					}
					// The list is redrawn so progress shown in rows matches the reset; the boolean
					// is true only after one of the two reset paths ran.
					if (changed) {
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Removes the track from the cache, directly when bound or through a DELETE intent
				// otherwise.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFromCache(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio307803_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id given in its own layout.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// Play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
		// often; the other buttons only need a listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevImageButton = (ImageButton) findViewById(R.id.prev);
		if (prevImageButton != null) {
			prevImageButton.setOnClickListener(this);
		}
		ImageButton nextImageButton = (ImageButton) findViewById(R.id.next);
		if (nextImageButton != null) {
			nextImageButton.setOnClickListener(this);
		}
		ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeIndicator != null) {
			shuffleModeIndicator.setOnClickListener(this);
		}
		ImageButton repeatModeIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatModeIndicator != null) {
			repeatModeIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size is declared, so row content changes must not change the list's own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultNameResId == -1) {
			defaultNameResId = AppInfoUtils.getAppNameResId(this);
		}
		boolean fetchingTrackInfo;
		if (savedInstanceState != null) {
			fetchingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = fetchingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending fetch counts as fetching even if the dialog flag was false, which
			// changes the max age passed to loadPlaylist below.
			if (gettingTrackInfo != null) {
				fetchingTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			fetchingTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Auto-play from the first track is wanted only on a fresh launch; a notification tap or a
		// recreation keeps whatever the service is doing.
		startPlayPending = savedInstanceState == null && !fromNotification;
		// A load left running by an earlier instance is not restarted; its result arrives through
		// PlaylistManagerReceiver.
		if (!Audio307803_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio307803_track_types,
					R.array.Audio307803_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 86400000 ms, 24 hours, in the normal case and 0 while the track
				// info dialog is showing or being fetched.
				loadPlaylist(!showingTrackInfo && !fetchingTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// with the stored modes and this class name, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio307803/playlist_790759_495624_307803";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio307803_track_files,
						R.array.Audio307803_track_titles, R.array.Audio307803_track_descriptions,
						R.array.Audio307803_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.activityClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// Flags are recomputed only on a fresh start; after recreation the restored bundle
			// values already hold them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio307803_track_types,
						R.array.Audio307803_track_files);
			}
			// If the running manager job is an expansion, the refresh spinner is shown or
			// scheduled for when the menu exists.
			if (Audio307803_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// With STREAM_MUSIC the volume keys adjust media volume while this screen
		// is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyToolbarTheme to derive colours from the toolbar theme instead of a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Clearing the flag on OK or cancel stops onSaveInstanceState from
						// recording the dialog as open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog aborts the fetch; removeDialog(3) then
						// discards it so the next showDialog(3) builds and prepares a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that refreshMenuItem is
			// known.
			if (startProgressPending) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled and its item cleared so no callback touches a destroyed screen;
		// audioService is dropped with it.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// The list scrolls to the playlist's current track; a toast tells when there is none.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion so refreshPlaylistView can scroll
				// back to it once the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Share text comes from the prepared service's now-playing text, except the no_track
			// text, plus the uri of a remote item; otherwise from the local current item; empty
			// text falls back to the app name.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							// A space separates the now-playing text from the uri only when both
							// exist, for example "Listening to X" plus a remote uri.
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				String text = shareText.length() == 0
						? getString(R.string.listening_to, AppInfoUtils.getAppName(this, defaultNameResId))
						: shareText;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", text);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// The mode is applied and persisted, but handled stays false so the superclass
				// also sees the item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the list position current for refreshPlaylistView and for
		// the refresh action.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title text instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Every optional field below follows the same pattern: heading, divider line and
				// text are shown together for a non-empty value and all set GONE otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				// Live streams get a network metadata fetch only when their uri differs from
				// lastBad7Html; otherwise the sheet opens at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						gettingTrackInfo = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataResultCallback(this, item));
						infoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				gettingTrackInfo = item;
				// Non-live items share one callback; assets are read through a file descriptor and
				// all other items by uri.
				InfoCallback callbacks = new TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
					infoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// For example folder "music" and uri "a.mp3" give "music/a.mp3", while a
						// null or empty folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// An asset that cannot be opened clears the fetch state and posts
						// TrackInfoFallback, so the progress dialog is not left waiting.
						e.printStackTrace();
						infoTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new TrackInfoFallback(this, item));
						}
						return;
					}
				}
				StreamMetadataTask streamTask = new StreamMetadataTask(callbacks);
				infoTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}
			// With nothing to fetch, the progress dialog is removed and a failure toast is shown.
			if (handler != null) {
				handler.post(new TrackInfoErrorToast(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
				// Types 1, 2 and 4 match RingtoneManager
				// TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, 1);
				}
				break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, 2);
				}
				break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every request code, including those passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio307803_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// The flag is set here and cleared again in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The fetch item is saved only while a fetch runs, so onCreate can tell a pending fetch
		// from none.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is shown; otherwise the
		// last known value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceStarting blocks a second bind while the first is still connecting.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.pelverel.theoffspringlagulawas.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE: binding creates the service if it is not
			// running.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Started as well as bound, so that a running download outlives the screen
		Intent cacheIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.START", null, this, AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// it, so every start registers a fresh one.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED");
			filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelverel.theoffspringlagulawas.Audio307803.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelverel.theoffspringlagulawas.Audio307803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelverel.theoffspringlagulawas.Audio307803.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelverel.theoffspringlagulawas.Audio307803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelverel.theoffspringlagulawas.Audio307803.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio307803_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulled views are looked up again on next use; a null seekBar also ends the
		// progressUpdater loop.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int accent) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarTheme(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the listening_to share text. With title "T", artist "B", year "Y" and no album it
	 * yields "T (B, Y)"; with only a year "T (Y)"; a remote item appends a space and its uri; with
	 * no title the uri alone is used.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				description = audioItem.isRemote()
						? (title.length() > 0 ? title + " " : title) + audioItem.uri
						: title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					description = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Records the request, then asks for storage permission with or without a rationale dialog;
	 * the answer arrives in onRequestPermissionsResult. With permission already held it sets the
	 * sound at once and clears the request.
	 */
	private void requestStoragePermissionAndSet(int requestType, int trackIndex) {
		pendingRequestCode = requestType;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Any button but the positive one, or a cancel,
						// drops the request.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Audio307803.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							return;
						}
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestType);
			return;
		}
		switch (requestType) {
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
				setTrackAs(trackIndex, 1);
				break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				setTrackAs(trackIndex, 2);
				break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				setTrackAs(trackIndex, 4);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, no older than
	 * maxAgeMillis; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.pelverel.theoffspringlagulawas.Audio307803.PlaylistManager.action.LOAD", null,
				this, Audio307803_PlaylistManager.class);
		loadIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
				"Audio307803_playlist.json");
		loadIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the trackInfo fields for dialog 2. With a stream title the title becomes item title,
	 * two line separators, stream title; the shoutcast block lists online state, listeners, peak,
	 * maximum and bitrate, one per line.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastInfo;
		// TrackMetadata.empty() is compared by reference, so only that exact instance counts as no
		// metadata.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getStreamTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
					: item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are set empty, so onPrepareDialog hides those sections for every
		// item shown through here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Fetch state is cleared at once; the dialog swap is posted to the handler so it happens on
	 * the UI thread after any running dialog callback returns.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before dialog 2 is shown, and the scroll
					// offset reset so the new description starts at the top.
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Steps of showTrackInfo run by TrackInfoCallback and TrackInfoFallback.
	static void endTrackInfoFetch(Audio307803 activity) {
		activity.infoTask = null;
		activity.gettingTrackInfo = null;
	}

	static void scrollTrackInfoToTop(Audio307803 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE is tinted with primaryColor as active; SEQUENTIAL and any other mode use
	 * accentColor, the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist, then the service's, redraws the indicator, persists
	 * it under PLAYLIST_MODE and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// The service playlist is shuffled separately only when hasSameOrder does not match it to
		// the activity's playlist, which was already shuffled above.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right after.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one icon; ONE_TRACK and ALL_TRACKS use primaryColor and OFF
	 * the inactive accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, redraws the indicator and persists it
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One click listener serves both buttons; callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing this playlist; in every other case play shows, so exactly
		// one of the two is visible.
		boolean showPause = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean cachedFileExists(String path) {
		// The stored name is resolved to a path by the cache service; an empty or null name counts
		// as not cached.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	private boolean isNewHtml(String html) {
		// A null uri is never new; any other uri is new unless it equals lastBad7Html.
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Stores the request, then offers the system write-settings screen for this package; its
	 * return goes to onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.pelverel.theoffspringlagulawas"));
					startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
					return;
				}
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands a freshly loaded playlist to the service, keeping the current track when possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service plays the old list, only playback state is copied; if it plays something
		// unrelated, nothing is handed over; if it plays an equal list, its current track is found
		// again in the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist ids are reset before the comparisons below.
				Playlist.resetIds();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item is the one playing;
					// otherwise the playing item is looked up in the new list by item, then by
					// uri.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is -1 or out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the primary colour is the toolbar theme's text colour; the accent is always derived
	 * as its inactive variant. Without a toolbar_theme attribute both keep their values and accent
	 * equals primary.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = color;
		}
		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
	 * for type 1, telephony; the first failure shows its toast, otherwise SetRingtoneService gets
	 * the item, folder and type.
	 */
	private void setTrackAs(int trackIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					ringtoneIntent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The cursor moves even without a service; playback starts only when the adapter has an item
	 * at that index and the service is known.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumePlayback(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Nulling the cached title view makes refreshPlayerControls rewrite the title with the
			// new now-playing text.
			trackTitleView = null;
			// When not bound, a bind is started and the controls are refreshed later by
			// onServiceConnected.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerControls();
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Type 4 gives the alarm label, 1 the ringtone and 2 the notification label; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int typeStringResId;
		if (ringtoneType != 4) {
			switch (ringtoneType) {
				case 1:
					typeStringResId = R.string.ringtone;
					break;
				case 2:
					typeStringResId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			typeStringResId = R.string.alarm_sound;
		}
		return getString(typeStringResId);
	}

	private void setTrackTitle(String title) {
		// statusText is set even if the view is missing, so the text survives into the bundle and
		// is shown again after recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Puts a base playlist into the manager's static slot, then asks it to expand the resource
	 * arrays and save the result; the new list arrives as PLAYLIST_EXPANDED, which also hides the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.pelverel.theoffspringlagulawas.Audio307803.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio307803_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio307803/playlist_790759_495624_307803";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio307803_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio307803_track_files);
		expandIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio307803_track_titles);
		expandIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio307803_track_descriptions);
		expandIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio307803_track_types);
		expandIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
				"Audio307803_playlist.json");
		expandIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, scrolls to the saved list
	 * position and runs a pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio307803));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int savedIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist; a paused session on this list is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!startPlayPending) {
					return;
				}
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrackAt(0);
				}
			}
			// Reached only with both a playlist and a service, so the pending start is used up
			// exactly once.
			startPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, shared across screens;
		// list position uses getPreferences instead.
		return getSharedPreferences("com.pelverel.theoffspringlagulawas.AudioActivity", 0);
	}

	/**
	 * Reads the stored mode with OFF as default; Enum.valueOf throws on a stored name that is not
	 * a constant. The playlist and service fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no fully visible row, stored as 0 so refreshPlaylistView scrolls to the
			// top.
			int viewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (viewPosition == -1) {
				viewPosition = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", viewPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Most control code uses this test: true only when the service is known and plays a playlist
	 * equal to this one.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Writing system settings is a special right from API 23 on; older versions grant it with
		// the manifest.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without a menu item yet, the request is kept in startProgressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressPending = pending;
	}

	/**
	 * Looks the seek bar up if needed and puts bar and label back to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * Looks the seek bar up again on each call. With this playlist active it shows duration,
	 * position, title and the seek listener; otherwise it disables the bar, zeroes the times,
	 * shows no_track and stops blinking.
	 */
	private void refreshPlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, nothing is shown yet or
					// the no_track text is showing, so an error message stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String timeText;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// The one-second updater is started only while playing; paused playback
						// keeps a static position.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is active;
						// programmatic progress updates are ignored.
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE intent, since the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.pelverel.theoffspringlagulawas.Audio307803.PlaylistManager.action.SAVE", null,
				this, Audio307803_PlaylistManager.class);
		saveIntent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
				"Audio307803_playlist.json");
		Audio307803_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stopping also forces the label visible so a stop during the hidden phase does not leave
		// the time blank.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED adopts the manager's playlist with the stored modes, syncs and saves it; NOT_LOADED
	 * starts an expansion; EXPANDED adopts the result and hides the spinner; an ERROR with
	 * ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.pelverel.theoffspringlagulawas.Audio307803.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean updateService = true;
			if (loaded) {
				// The direct hand-over is skipped when there is no service or it plays a different
				// list, so audioService is never dereferenced null below.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio307803_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlayerControls();
					if (audioService != null && isPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.pelverel.theoffspringlagulawas.Audio307803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.pelverel.theoffspringlagulawas.Audio307803.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio307803_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshSpinner();
				return;
			}
			if (!"com.pelverel.theoffspringlagulawas.Audio307803.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.pelverel.theoffspringlagulawas.Audio307803.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist, then maps state, position,
	 * now-playing text and error messages onto the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.STATE");
				intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing shows the pause button at once and zeroes the bar before the
						// track starts.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// After any state change the rows are redrawn and a fresh cache reconciliation
				// runs so row statuses follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (syncTask != null) {
					syncTask.cancel(true);
				}
				syncTask = new TrackCacheSyncTask();
				syncTask.activity = Audio307803.this;
				syncTask.execute();
				return;
			}
			if ("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					// A non-empty text that arrives while stopped and a title is shown clears the
					// title instead; an empty text shows no_track.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			if (!"com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pelverel.theoffspringlagulawas.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Reconciles cached tracks with the files on disk and the current playback state.
	final class TrackCacheSyncTask extends AsyncTask {
		/**
		 * Set by the starter before execute; the background work reads the activity's fields
		 * directly.
		 */
		Audio307803 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// With the service known, each cached item has its downloaded flag matched to the file
			// on disk, queued items are re-queued when downloads are allowed, and the current item
			// gets STREAMING, PLAYING or PAUSED.
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkPolicy.isCachingAllowed();
				boolean networkAvailable = NetworkPolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this playlist is not active no item is treated as current, because
					// every use of isCurrent also requires active.
					AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked on each pass, so a newer task replacing this one
					// stops it between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded flag is dropped when caching is not allowed or
									// the file is gone.
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloadedFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloadedFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!active || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (active && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState playbackStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										playbackStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										playbackStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped service leaves the current item's status as it is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									playbackStatus = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, playbackStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the file reconciliation runs; a row already
					// matching the disk is skipped without marking a change.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloadedFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloadedFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
