/*
 * Runs one audio playlist screen: it shows the tracks, drives a bound playback service and keeps
 * per-track cache states in step with files and playback. onCreate builds the playlist from
 * resource arrays, or asks the playlist manager service to load or expand it; the result comes
 * back as a local broadcast, and PlaylistManagerReceiver installs it, syncs it into the playback
 * service and refreshes the list. onStart binds the playback and cache services and registers
 * three receivers, and onStop saves, unbinds and unregisters them in turn. Transport buttons and
 * menus send action intents to the service, and service broadcasts update the seek bar, buttons
 * and title. The context menu runs a permission chain for setting tones, sharing, cache downloads
 * and a track-info dialog filled by background metadata tasks, while CacheSyncTask reconciles
 * cache entries off the main thread.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is itself the click listener for the transport buttons and both callbacks of the
 * playlist adapter; refreshPlaylistAdapter passes this three times when it creates the adapter.
 */
public class Audio307787 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuCreator {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Last toolbar background colour from onToolbarSwatchReady, also painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the view is missing. It is saved as
     * StatusText, and comparing it with the no_track string decides whether a later update may
     * overwrite or blank the title.
     */
    private String statusText;
    /**
     * Playback service taken from the binder. It is null until the first connection and again
     * after onDestroy, so nearly every control checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection arrives and cleared on disconnect or in onStop, so that
     * unbindService is only called while bound.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync pass is kept: a new one replaces the old, which is cancelled first, on each
     * cache connection and each STATE_CHANGED broadcast, and onStop cancels it.
     */
    private Audio307787.CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and refilled by onPrepareDialog
     * before each show.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it from the live ScrollView
     * and onPrepareDialog scrolls back to it once the layout is done.
     */
    int trackInfoScrollY;
    /**
     * The info dialog shows a section only when its string is non-empty, so clearing a field hides
     * that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching. It is saved as GettingTrackInfo, so a recreated
     * activity treats itself as restoring track info and restarts the lookup when dialog 3 is
     * prepared again.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata lookup; the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask pendingTask;
    /**
     * isNewBadHtml compares a stream uri with this value, and a stream uri equal to it skips the
     * metadata fetch and opens the dialog with empty metadata. It is saved and restored under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays call for expanding through the playlist manager. It gates loading
     * in onCreate, re-loading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start the first track once both playlist and service exist. It is set
     * only on a fresh launch that did not come from a notification.
     */
    private boolean resumeFromStart;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view acts as the spinner; it stays null when needsRefresh
     * removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Marks a spinner start that had to wait because the menu item did not exist yet;
     * onCreateOptionsMenu starts the spinner when it sees this.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu. It is saved in the bundle so recreation
     * keeps it.
     */
    private boolean needsRefresh;
    /**
     * True while dialog 2 is up; the dialog's OK and cancel handlers clear it, so a dismissed
     * dialog is not shown again after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheEntry pendingCacheEntry;
    /**
     * The views below are looked up lazily and cached; onStop nulls seekBar and trackTitleView, so
     * the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the resource id from AppInfoUtils.getAppNameResId and is passed back to
     * AppInfoUtils.getAppName for the fallback share text.
     */
    int artworkId;
    /**
     * Pending permission flow: the code is 1, 2 or 3 (ringtone, notification, alarm) and the index
     * is the playlist track; -1 in both means nothing is pending, and every exit path puts them
     * back to -1.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Active colour for the transport controls and active mode icons; themeIconColor is the
     * inactive variant that applyThemeColors derives from it.
     */
    private int defaultIconColor;
    private int themeIconColor;
    /**
     * serviceBindRequested stops onStart from binding a second time while a bind is still in
     * flight; onStop clears both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * These switches gate the context menu entries and their actions; every one starts true here.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Phase of the current-time blink, flipped on each blink tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity, which is the main thread; dialog work from lookup callbacks is posted through it.
     */
    private final Handler handler;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once used.
     */
    private int autoPlayTrack;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinkHelper;
    private Runnable progressUpdater;

    /**
     * Sets the field defaults and builds the two service connections, the blink runnable and the
     * progress updater; these capture this, so all of them see the activity's fields as they are
     * when they run.
     */
    public Audio307787() {
        artworkId = -1;
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        defaultIconColor = -1 ^ 0x20000000;
        themeIconColor = -1 ^ 0x20000000;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneEnabled = true;
        notificationSoundEnabled = true;
        alarmSoundEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;

        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service is read through the binder's serviceRef, and the checks below allow
                // the result to be null.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Now that the service is known, the seek bar, times, title and buttons are
                // redrawn from its state.
                bindPlaybackViews();
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
                // Playlist adoption: when the service already holds a non-empty list that isSameAs
                // ours, the activity takes the service's instance so both share one index and
                // order. An empty or missing service list is given ours instead, and a different
                // non-empty list is left playing untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Retries are reset and resume is turned off whenever the service's
                            // list is taken over or replaced here.
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                    }
                    // A track requested by the launching intent ("AutoPlayTrack") wins over
                    // starting from the top. Both are one-shot and are cleared once used, so a
                    // later rebind does not restart playback. Playback starts only when the
                    // service is stopped, or paused on another list.
                    boolean canAutoPlay = audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        resumeFromStart = false;
                    } else if (resumeFromStart) {
                        if (canAutoPlay) playTrackAt(0);
                        resumeFromStart = false;
                    }
                }
                // The shuffle and repeat icons follow the persisted modes now that the service is
                // also available as a fallback.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag changes; audioService keeps its last value.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The cache service is pointed at its working file and the activity's cache file
                // is preloaded before the first sync pass reads cache entries.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadCache("Audio307787_cache.dat");
                // Any earlier pass is cancelled so that only one task writes cache states at a
                // time.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio307787.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                pendingCacheEntry = null;
            }
        };
        // Makes the current time blink while playback is paused.
        blinkHelper = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips visibility and then the phase: blinkVisible starts false, so the
                // first tick hides the time, the second shows it, and so on.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Redraws the seek bar and current time from the service once a second, and only
        // reschedules itself while the service reports playing, so pausing ends the loop.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // A position of -1 means no position is known, and the time then reads
                        // 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Posted on the seek bar, so the next run happens on the UI thread.
                            seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one track. For title "Song" with artist "A" and year "1999" it
     * gives "Song (A, 1999)"; with only album "B" it gives "Song (B)"; with only the year it gives
     * "Song (1999)". A remote item gets its uri after a space, and a track without a title falls
     * back to its uri.
     */
    private String formatNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For remote items the uri is appended so the receiver of the share can open the
                // stream.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format, even when the text inside is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of the ringtone chain. The pending code and index are stored first because the
     * dialog and permission callbacks only see these fields. When permission is already granted
     * the action runs at once; otherwise the answer continues in onRequestPermissionsResult with
     * the same code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        // Anything but PERMISSION_GRANTED means the permission must still
        // be asked for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation dialog comes first and its OK
            // button makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Any answer other than positive drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio307787.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            // No rationale needed, so the system prompt is shown directly.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Request codes map to tone types: 1 gives 1 (ringtone), 2 gives 2 (notification), 3 gives
        // 4 (alarm). Any other code does nothing.
        switch (requestCode) {
            case 1:
                setAsRingtoneOrSound(trackIndex, 1);
                break;
            case 2:
                setAsRingtoneOrSound(trackIndex, 2);
                break;
            case 3:
                setAsRingtoneOrSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // The flow is finished, so the pending markers are cleared.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age. onCreate
     * and onRestart pass 86400000 ms, which is 24 hours, and onCreate passes 0 while track info is
     * shown or being restored. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager.action.LOAD",
                null, this, Audio307787_PlaylistManager.class);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
                "Audio307787_playlist.json");
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for a live stream. Artist, album and year are cleared, so only
     * title, status and description sections can show.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackMetadata metadata) {
        String text;
        // Metadata is compared by reference with the object TrackMetadata.empty() returns, and
        // that value is handled like null.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // With a stream title, the station title and stream title are separated by a blank
            // line; for title "Radio" and stream title "Live" the result is "Radio", an empty
            // line, then "Live".
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            // One status line per value: online or offline, current and unique listeners, peak,
            // maximum and bitrate, joined with the platform line separator.
            text = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the info dialog for a finished lookup. The pending task and track are cleared first,
     * so the progress dialog's cancel listener finds nothing to cancel. The dialog work is posted
     * through handler and runs on its looper thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 means the next lookup builds a new progress dialog instead
                    // of reusing this one.
                    removeDialog(3);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the fields filled above into
                    // the views.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup for Audio307787_TrackInfoCallback and Audio307787_TrackInfoFallback: the
     * pending task and track are cleared.
     */
    void unbindTrackInfoService() {
        pendingTask = null;
        pendingTrack = null;
    }

    /**
     * New info opens scrolled to the top.
     */
    void setAudioActivityTitle() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing is left to do before dialog 2 is shown.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the inactive colour, and SHUFFLE keeps the
     * current drawable in the active colour. Any other value gets the plain icon in the inactive
     * colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = themeIconColor;
                    break;
                case SHUFFLE:
                    color = defaultIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, shows the new
     * icon, persists the mode and optionally toasts. The service list is shuffled only when it is
     * missing from ours or hasSameOrder reports a different order, so a list shared with the
     * service is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored by enum name under PLAYLIST_MODE, which getShuffleMode reads back with valueOf;
        // commit writes synchronously.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu paths pass null, so only the toolbar toggle shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active colour. For ALL_TRACKS the setColorFilter
     * at the end replaces the primary-colour filter set just before it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = themeIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service and the activity's list get the mode, then the
     * icon, the REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Pause is shown only when the service is playing this screen's list; otherwise play is shown.
     * Exactly one of the two buttons is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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

    /**
     * Resolves the cache file name through the cache service. It is false with no service or an
     * empty name, and it runs on the CacheSyncTask background thread.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml; null gives false, so such a stream skips
     * the fetch.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone chain on devices that need the write-settings grant. OK opens the
     * system screen for this package with request code 50, and onActivityResult then moves on to
     * the storage step with the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.pelverel.theoffspringlagulawas"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded list to the service without losing its place. When the service list
     * neither matches the current list nor isSameAs the new one, the service keeps playing what it
     * has. In the callers shown here playlist already refers to newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetIds();
                // For a list that isSameAs the new one, the service's index is kept only if its
                // item equals the service's current item. Otherwise that item is found in the new
                // list by item and then by uri; a current item with uri "a.mp3" at position 5
                // makes 5 the new index.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list carries the service's playback state so that rows and buttons show
                // the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused so a new message replaces the current one instead of queueing behind it.
     */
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
     * A colour of -1 means the toolbar theme's text colour is used; without that theme the
     * previous defaultIconColor stays. themeIconColor is the theme's inactive variant of it.
     * Controls get the active colour and the shuffle and repeat icons the inactive one, until
     * updateShuffleIndicator and updateRepeatIndicator recolour them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                defaultIconColor = color;
            }
        } else {
            defaultIconColor = color;
        }
        themeIconColor = defaultIconColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            themeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes),
                    defaultIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultIconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(defaultIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(defaultIconColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track, where type 1 is ringtone, 2 notification and 4
     * alarm. The checks run in this order, each ending with a long toast: storage mounted,
     * playlist present, valid index, not a live stream, and a phone for ringtones. The outcome
     * comes back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without a phone only the ringtone type is refused; notification and alarm
                    // sounds still go ahead.
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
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
     * Plays one track. The activity's list moves to the index first so the row highlights; nothing
     * else happens unless the adapter has an item there and the service is known. The service is
     * given this list and sent a play intent carrying the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", index);
            startService(intent);
            // With trackTitleView null, bindPlaybackViews looks the view up again and refreshes
            // the title from the service.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind and onServiceConnected
            // redraws the views; otherwise they are redrawn now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindPlaybackViews();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a tone type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, including request code 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameRes;
        if (type != 4) {
            switch (type) {
                case 1:
                    nameRes = R.string.ringtone;
                    break;
                case 2:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * statusText is set even when no view exists yet, so saved state and the no_track checks see
     * the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A base list
     * with the current modes is handed over through setLoadedPlaylist before the EXPAND intent,
     * which names the resource arrays and asks for a save afterwards. The manager answers with
     * PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio307787_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio307787/playlist_790759_495624_307787";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio307787_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio307787_track_files);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio307787_track_titles);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio307787_track_descriptions);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio307787_track_types);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
                "Audio307787_playlist.json");
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Points the list at the current playlist, creating the adapter once and swapping lists
     * afterwards, and restores the scroll position saved under listIndex. Then it applies the
     * one-shot autoplay, AutoPlayTrack first and the first track second, but only when the service
     * is known; otherwise the flags wait for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio307787));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's private file, separate from the shared file holding
        // the modes.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another list, so
                // a track already running is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!resumeFromStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            resumeFromStart = false;
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pelverel.theoffspringlagulawas.AudioActivity", 0);
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF; valueOf throws if a stored name is not
     * an enum constant. The fallbacks to the playlist, the service and OFF are reached only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, with the list's playback
     * state and current index. refreshPlaylistAdapter reads listIndex back; onPause and refresh
     * call this.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when service and list exist and the service is playing this same list; most
     * playback UI updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs a separate user grant; older versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device with no telephony manager at all is still treated as having a phone.
     */
    private boolean hasPhoneService() {
        // A device without a telephony manager counts as having a phone, so only PHONE_TYPE_NONE
        // blocks ringtones.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a spinner. Without the menu item yet,
     * refreshInProgress remembers the request for onCreateOptionsMenu; after a direct start it
     * stays false.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the spinner if it exists and clears any waiting request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Central view refresh. When the service plays this list the seek bar is enabled, its maximum
     * is set from the duration once prepared, times and title are filled and the one-second
     * updater is scheduled while playing. Otherwise the controls reset to the no-track state and
     * list rows are redrawn.
     */
    private void bindPlaybackViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view has been looked up, no
                    // text has been set, or the no-track text is showing, so a shown error message
                    // or title is not replaced.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. The fromUser check keeps programmatic
                // setProgress calls from turning into seeks, and seeks reach the service only
                // while it plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
            stopTimeBlink();
            // Rows are redrawn so no track stays marked as playing.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current list to the playlist manager through setLoadedPlaylist, then asks it to
     * write the JSON file; the answer is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager.action.SAVE",
                null, this, Audio307787_PlaylistManager.class);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
                "Audio307787_playlist.json");
        Audio307787_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * The time is made visible again after stopping, so a blink never leaves it hidden; nothing
     * happens before the view has been looked up.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the persisted modes, not the playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds context entries for one track. The group id chooses the action in onContextItemSelected
     * and the item id carries the track index: 6 info, 1 ringtone (phone only), 2 notification, 3
     * alarm, 4 share. Info is offered only when the item exists.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307787_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. Once the grant is present, the
     * pending flow moves on to the storage step; otherwise it is dropped. super always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this list before the play intent, which carries the
                    // list's current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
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
                // Previous and next go to the service only when it plays this list. Otherwise only
                // the list's own pointer moves and rows redraw, so nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode, so the icon, menu checks and click stay
                // consistent.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist index of the track; onCreateContextMenu passes
        // index as the id.
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track and goes straight to super.
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Group 6 shows the track info; the other groups act on the selected track.
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                groups:
                switch (groupId) {
                    case 1:
                        // Each tone entry runs the permission chain: with the write-settings grant
                        // it goes to the storage step, otherwise to the write-settings screen
                        // first. Codes 1, 2 and 3 stand for ringtone, notification and alarm.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Share builds the text for the selected track and sends a plain-text SEND
                        // intent. The intent stays null on error, and the case then ends with the
                        // toast shown.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(itemId);
                                if (item != null) {
                                    String text = formatNowPlayingText(item);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppInfoUtils.getAppName(this, artworkId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Groups 11 to 19 act on the cache or on playback of the chosen track; any
                    // other group goes to super.
                    default: {
                        switch (groupId) {
                            // Download then play. A PendingIntent for the playback service carries
                            // the index, playlist id, manager prefix, title and a pending load
                            // intent for the saved playlist, and it is handed to the cache
                            // service, or sent with a DOWNLOAD intent when the service is not
                            // bound. Only cacheable non-live tracks qualify.
                            case 11:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                        // Separate request codes from RequestCodes.next keep the
                                        // play and load PendingIntents from matching and replacing
                                        // each other.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = item.title;
                                        Intent playIntent = new Intent(
                                                "com.pelverel.theoffspringlagulawas.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX",
                                                itemId);
                                        playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra(
                                                    "com.pelverel.theoffspringlagulawas.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra(
                                                "com.pelverel.theoffspringlagulawas.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio307787_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TITLE",
                                                    title);
                                        }
                                        Intent loadIntent = Audio307787_PlaylistManager.createLoadIntent(this,
                                                "Audio307787_playlist.json");
                                        playIntent.putExtra(
                                                "com.pelverel.theoffspringlagulawas.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                        if (service != null) {
                                            if (cacheService != null) {
                                                cacheService.download(item.uri, false, true, service);
                                                // break leaves only the inner switch, so the code
                                                // below records the event and returns true.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI",
                                                    item.uri);
                                            downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra(
                                                    "com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT",
                                                    service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent ends with an error toast.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // break groups leaves both switches and lands on the final return
                                // true.
                                break groups;
                            // Queue a download without autoplay, directly through the bound cache
                            // service or with a DOWNLOAD intent whose AUTOPLAY extra is false.
                            case 12:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.queueDownload(item.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent(
                                                "com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI",
                                                item.uri);
                                        downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling needs the bound cache service; without it the case only
                            // ends.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null) {
                                        cacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            // Pause and stop act only when this row is the current track of the
                            // list the service is playing.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.retryCount = 0;
                                    audioService.setResumePlayback(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.retryCount = 0;
                                    audioService.setResumePlayback(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Restart from zero. For the service's current track this seeks to 0
                            // and clears the stored cache progress; for any other track only the
                            // cache progress is cleared, and rows redraw in both cases.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
                                        audioService.retryCount = 0;
                                        audioService.setResumePlayback(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Delete the cached file, directly or through a DELETE intent to the
                            // cache service.
                            case 19:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteFromCache(item.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                                "com.pelverel.theoffspringlagulawas.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI",
                                                item.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                // Track info: the item is stored before showDialog(3), because onPrepareDialog
                // reads pendingTrack to start the lookup.
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingTrack = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen: controls, list and theme colours, restored state, autoplay flags, and
     * then the playlist, directly or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Taken first because onStart registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio307787_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout;
            // onToolbarSwatchReady looks it up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is wired only if the inflated layout contains it.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view must exist; later code calls getAdapter on it without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (artworkId == -1) {
            artworkId = AppInfoUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // A saved pendingTrack also counts as restoring track info, which makes the playlist load
        // below pass a maximum age of 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needsRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The launching intent can name a track to start and say it came from a notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Starting from the top is wanted only on a fresh start that did not come from a
        // notification.
        resumeFromStart = bundle == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded from the saved JSON and arrives
        // later as a broadcast, and any other list is built from the resource arrays at once.
        if (!Audio307787_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307787_track_types,
                    R.array.Audio307787_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio307787/playlist_790759_495624_307787";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio307787_track_files,
                        R.array.Audio307787_track_titles, R.array.Audio307787_track_descriptions,
                        R.array.Audio307787_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy and its result arrives as a broadcast after onStart
            // registers the receiver; the flags are worked out again only on a fresh start,
            // because a bundle already restored them.
            if (bundle == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio307787_track_types,
                        R.array.Audio307787_track_files);
            }
            if (Audio307787_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // With STREAM_MUSIC the volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the current rotation is recorded once.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies the toolbar's own.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog of a running lookup.
     * Each is built once, prepared before each show, and removeDialog forces it to be rebuilt.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so a
                // new lookup builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is always shown as an action. Refresh stays only when needsRefresh is set, and a
     * spinner start that was waiting runs now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ends any running lookup and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // The list scrolls to the current track, or shows a toast when there is none.
            case R.id.goto_current_track:
                // The list scrolls to the playlist's current track; a toast tells when there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistAdapter
            // can restore it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries need a playlist; without one they count as unhandled and go to
            // super.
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
            case R.id.share: {
                String text = "";
                // Share text comes from the prepared service when possible: for now-playing text
                // "X" from a remote item it is listening_to(X), a space and the uri. Otherwise the
                // list's current track is formatted, and the app name is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfoUtils.getAppName(this, artworkId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries set the mode without a toast and count as unhandled, so super
            // still gets the item.
            case R.id.shuffle_mode_off:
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
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the scroll, state and index each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 copies the stored strings into the info view, hiding each empty section with its
     * heading and divider. Dialog 3 starts a lookup that fits the pending track: a stream metadata
     * fetch, an asset read or a remote file read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text show or hide together; the same pattern repeats for
                // each section below.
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
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // ScrollView can scroll that far.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                // Live streams fetch stream metadata unless the uri equals lastBadHtml; in that
                // case the dialog opens with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrack = item;
                        MetadataFetchTask.ResultCallback streamCallback = new Audio307787_MetadataResultCallback(this, item);
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingTrack = item;
                InfoCallback fileCallback = new Audio307787_TrackInfoCallback(this, item);
                // Asset tracks are read from the APK through a file descriptor, and other tracks
                // by uri.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the uri: folder "music"
                        // with "a.mp3" gives "music/a.mp3", and a null or empty folder leaves
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        // The progress dialog gives way to the info dialog with only title and
                        // description, posted since this runs while that dialog is being prepared.
                        if (handler != null) {
                            handler.post(new Audio307787_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                StreamMetadataTask remoteTask = new StreamMetadataTask(fileCallback);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending track (for example after the lookup finished before recreation), the
            // empty progress dialog is dismissed and a failure toast shown.
            if (handler != null) {
                handler.post(new Audio307787_TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Checks the radio entries that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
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
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // Any mode but ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ends the storage step: for codes 1, 2 and 3 a grant sets tone type 1, 2 or 4 for the stored
     * track. Other codes go to super, and every path clears the pending markers.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Coming back to an expandable list: an EXPANDED status re-expands from resources and SAVED
     * reloads the file with a one-day maximum age. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio307787_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores under the same keys. The dialog scroll is read from the live
     * view only while the info dialog is shown, and otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Connects the screen for the visible lifetime. It binds the playback service once, starts and
     * binds the cache service, registers each receiver once, and draws the no-service state until
     * a connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.pelverel.theoffspringlagulawas.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE: binding creates the service if it is not running.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Started as well as bound, so that a running download outlives the screen
        Intent cacheIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, keeping one registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED");
            filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        bindPlaybackViews();
    }

    /**
     * Undoes onStart in reverse order: it saves an expandable list unless the manager is already
     * saving or expanding, cancels the sync pass, unbinds both services, unregisters the
     * receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio307787_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the icon colour goes on to
     * applyThemeColors, where -1 means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles playlist manager results. LOADED and EXPANDED install the delivered list, NOT_LOADED
     * falls back to expanding from resources, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUsesPlaylist = true;
            if ("com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is decided before the list is replaced, so it compares the service with the
                // old list: no service, or a service playing some other list, means the new list
                // is not pushed to it below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio307787_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The delivered list takes the persisted modes, so its saved modes do not
                    // override the user's choice.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded list is saved again at once; the expanded path relies on
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    bindPlaybackViews();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file was loaded, so the list is built from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio307787_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Expansion was started by a refresh or the load fallback, so its spinner stops
                // here.
                stopRefreshProgress();
                return;
            }
            if (!"com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.pelverel.theoffspringlagulawas.Audio307787.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            // Cache broadcasts need no handling in this screen.
        }
    }

    /**
     * Reacts to playback service broadcasts, but only while the service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.STATE");
                intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name; valueOf throws for null or
                // unknown names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and restarts the time at
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopping blanks a shown title but keeps the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything from the service, which also restarts the
                    // one-second updater.
                    case Playing:
                        bindPlaybackViews();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Each state change starts a new sync pass so cache rows show PLAYING, STREAMING,
                // PAUSED or STOPPED.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio307787.this;
                cacheSyncTask.execute();
                return;
            }
            if ("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While stopped, a new text blanks a shown title
                // instead of replacing it.
                String text = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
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

    /**
     * Background pass that lines each track's cache entry up with the files on disk and with
     * playback, returning whether anything changed so rows are redrawn. activity must be set
     * before execute, and the fields it reads belong to the activity.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio307787 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean checkFiles = NetworkPolicy.isCachingAllowed();
                boolean processQueue = NetworkPolicy.isDownloadAllowed();
                // With a service, a full pass runs; without one, only the file checks run.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is taken only when the service plays this list, and
                    // isCurrentItem is used only together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry whose file is gone, or any downloaded
                                    // entry while caching is not allowed, loses its downloaded
                                    // flag.
                                    if (!(checkFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries get their download queued once downloads are
                                // allowed, if the track is cacheable and not live.
                                if (processQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // An entry still marked playing or streaming that is no longer
                                    // the service's current track is marked STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change when it is neither.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags and file states are reconciled,
                    // using the same rules as the full pass.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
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

        /**
         * Rows redraw only for a pass that finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
