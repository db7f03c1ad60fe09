/*
 * The activity shows a list of audio tracks above a control bar. It drives playback through a
 * bound AudioService, caching through a bound AudioCacheService, and playlist loading, expansion
 * and saving through Audio307788_PlaylistManager, which answers with local broadcasts. onStart
 * binds both services and registers three receivers, and onStop saves an expandable playlist,
 * unbinds and unregisters them. The playlist field is the shared state: onCreate builds it from
 * resource arrays, or a LOADED or EXPANDED broadcast replaces it, and it is then handed to the
 * service and the list adapter. Context menu items set a track as a sound after permission checks,
 * share it, manage its cached copy or show its info in dialogs 2 and 3.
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

public class Audio307788 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    private static boolean defaultEnabled = true;
    /**
     * Shared across instances. isParentReachable asks it, with the "material" argument, whether
     * the parent screen can be reached for up navigation.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Background color taken from onToolbarSwatchReady and painted onto the music_controls bar. It
     * stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is absent. It survives
     * recreation under the "StatusText" key. refreshPlayerUi and the state receiver compare it
     * with R.string.no_track to decide whether a real title is on screen.
     */
    private String statusText;
    /**
     * Taken from the ServiceBinder's serviceRef when the player connection completes. It is
     * cleared in onDestroy, not on unbind, so it can outlive a binding. Every use checks it for
     * null first.
     */
    private AudioService audioService;
    /**
     * Registered on the local broadcast manager in onStart, then unregistered and nulled in
     * onStop, so there is at most one registration per visible period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect. onStop
     * unbinds the cache connection only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Set when the cache connection completes. The context menu calls it directly when present and
     * otherwise falls back to intents that start AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate before any receiver is registered. All three receivers go through it,
     * so they only see broadcasts sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The single CacheSyncTask kept. Every place that starts one first cancels the previous one,
     * and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved under "TrackInfoScrollY" and
     * reapplied by a posted scrollTo, and a freshly built info dialog starts at 0.
     */
    int trackInfoScrollY;
    /**
     * Text blocks shown by dialog 2. A non-empty field shows its heading, line and text views, and
     * a null or empty one hides all three. All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", and a restored non-null value makes onCreate treat the info dialog as
     * open.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * URI compared by hasNewHtml: a live stream whose URI equals it skips the network fetch and
     * gets empty metadata. It is read from and written to the instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource track list needs the playlist
     * manager. It decides whether onCreate loads the list or builds it in place, whether onStop
     * saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. The first autoplay
     * attempt, in refreshPlaylistAdapter or onServiceConnected, clears it whether or not playback
     * started.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the framework retains a non-configuration instance, and false again in
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the options menu, or null when the menu has none. Its action view is
     * expanded while the manager expands the playlist and collapsed by stopRefreshAnimation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that an expansion began while refreshMenuItem was still null, so onCreateOptionsMenu
     * starts the animation once the item exists. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and survives recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo asks for dialog 2 until its OK button or a cancel.
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It comes from the resource arrays in onCreate, from the
     * manager on LOADED or EXPANDED, or from the service when the service already holds the same
     * list. It may be null until one of these happens.
     */
    private Playlist playlist;
    private CacheEntry mediaHelper;
    /**
     * View references looked up lazily by their setters and helpers. onStop drops the seek bar and
     * title references so they are found again when the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name, looked up once in onCreate. Share falls back to
     * "listening to" this name when no track text can be built.
     */
    int nowPlayingSource = -1;
    /**
     * The pending set-as-sound request. Codes 1, 2 and 3 stand for ringtone, notification and
     * alarm and map to ringtone types 1, 2 and 4, and the index is a playlist position. Both are
     * -1 when nothing is pending and are reset after every outcome.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * on screen instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Initial values only. applyToolbarTheme, called at the end of onCreate and again from
     * onToolbarSwatchReady, replaces both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the player connection callback, and serviceBinding marks that a bind
     * call was made. onStart binds only when neither is set, and playTrackAt binds when
     * serviceBound is false. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Per-screen switches for the context menu entries and the share action. onContextItemSelected
     * checks them again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Phase of the pause blink, flipped by each blinker tick.
     */
    private boolean statusTextVisible = false;
    /**
     * Bound to the thread that builds the activity, so runnables posted to it touch dialogs and
     * views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. It takes
     * priority over plain autoplay of track 0 and is cleared after the first attempt.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the AudioService bind completes. It refreshes the player UI, restarts the
        // pause blink, reconciles the service's playlist with this screen's, carries out any
        // pending autoplay and repaints the indicators from the saved modes.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The service is reached through a ServiceBinder's serviceRef, so this cast relies on
            // AudioService binding with that binder.
            Audio307788.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio307788.this.serviceBound = true;
            // Runs before the playlist reconciliation below, so it sees whatever playlist field
            // the screen had at connect time.
            Audio307788.this.refreshPlayerUi();
            // A service already paused on our playlist makes the current time blink at once.
            if (Audio307788.this.audioService != null && Audio307788.this.isPlayingCurrentPlaylist()
                    && Audio307788.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio307788.this.statusBlinker != null) {
                    Audio307788.this.statusBlinker.start();
                }
            }
            if (Audio307788.this.playlist != null && Audio307788.this.audioService != null) {
                final Playlist servicePlaylist = Audio307788.this.audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ours replaces our instance, so
                // screen, adapter and service share one current index and state. A non-empty but
                // different one is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio307788.this.playlist.isSameAs(servicePlaylist)) {
                        Audio307788.this.playlist = servicePlaylist;
                        // Retries are reset and automatic resume is turned off whenever the
                        // service's playlist is adopted or replaced here.
                        Audio307788.this.audioService.retryCount = 0;
                        Audio307788.this.audioService.setResumePlayback(false);
                        final AudioListAdapter adapter = (AudioListAdapter) Audio307788.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no tracks yet, so it is given ours with automatic resume off.
                    Audio307788.this.audioService.setPlaylist(Audio307788.this.playlist);
                    Audio307788.this.audioService.retryCount = 0;
                    Audio307788.this.audioService.setResumePlayback(false);
                }
                // An explicit track from the launching intent wins over the plain autoplay of
                // track 0. Both requests are cleared so that a later reconnect does not play
                // again.
                // As in refreshPlaylistAdapter, autoplay starts only when the service is stopped,
                // or paused on another playlist.
                final boolean canAutoPlay = Audio307788.this.audioService.isStopped() || (Audio307788.this.audioService.isPaused() && !Audio307788.this.playlist.isSameAs(Audio307788.this.audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is stopped,
                // playTrackAt(3) runs and both requests clear. If the service is playing, nothing
                // starts, but the requests still clear.
                if (Audio307788.this.autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        Audio307788.this.playTrackAt(Audio307788.this.autoPlayTrackIndex);
                    }
                    Audio307788.this.autoPlayTrackIndex = -1;
                    Audio307788.this.autoPlayPending = false;
                }
                else if (Audio307788.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Audio307788.this.playTrackAt(0);
                    }
                    Audio307788.this.autoPlayPending = false;
                }
            }
            // The indicators are painted from getShuffleMode and getRepeatMode, which read the
            // stored preferences first.
            Audio307788.this.updateShuffleIndicator(Audio307788.this.getShuffleMode());
            Audio307788.this.updateRepeatIndicator(Audio307788.this.getRepeatMode());
        }

        // Only the flag is cleared; the audioService reference is left as it was.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio307788.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service bind completes. The service gets its working file names, and
        // a fresh CacheSyncTask reconciles the track cache states with it.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio307788.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio307788.this.cacheServiceBound = true;
            Audio307788.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio307788.this.audioCacheService.preloadCache("Audio307788_cache.dat");
            // An earlier sync task is cancelled before the replacement starts, so only the newest
            // one is kept in cacheTask.
            if (Audio307788.this.cacheTask != null) {
                Audio307788.this.cacheTask.cancel(true);
            }
            Audio307788.this.cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            Audio307788.this.cacheTask.activity = Audio307788.this;
            Audio307788.this.cacheTask.execute();
        }

        // Clears the bound flag, so onStop will not unbind, and drops mediaHelper.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio307788.this.cacheServiceBound = false;
            Audio307788.this.mediaHelper = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkController statusBlinker = new BlinkController(new Runnable() {
        // One tick of the pause blink. Example: with statusTextVisible false the tick hides the
        // time and flips the flag to true, and the next tick shows it again.
        @Override
        public final void run() {
            if (Audio307788.this.currentTimeText != null) {
                if (Audio307788.this.statusTextVisible) {
                    Audio307788.this.currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    Audio307788.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Audio307788.this.statusTextVisible = !Audio307788.this.statusTextVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        // Polls the service position into the seek bar and the current-time text. It then reposts
        // itself 1000 ms later on the seek bar, but only while the service is still playing, so
        // the loop ends by itself on pause or stop. refreshPlayerUi starts it.
        @Override
        public final void run() {
            if (Audio307788.this.audioService != null) {
                if (Audio307788.this.seekBar != null) {
                    final int currentPosition = Audio307788.this.audioService.getCurrentPosition();
                    // -1 means the service reports no position, and the time then reads 0:00.
                    if (currentPosition != -1) {
                        Audio307788.this.seekBar.setProgress(currentPosition);
                        Audio307788.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        Audio307788.this.seekBar.setProgress(currentPosition);
                        Audio307788.this.setCurrentTimeText("0:00");
                    }
                    if (Audio307788.this.audioService.isPlaying()) {
                        Audio307788.this.seekBar.postDelayed(Audio307788.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for an item. Example: title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". A remote item gets a space and its URI appended, and with no
     * title the URI alone is used. The result always goes through R.string.listening_to, even when
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum  = album != null && album.length() > 0;
                final boolean haveYear   = year != null && year.length() > 0;
                // The parenthesised part appears only when at least one of artist, album and year
                // is non-empty. The fields present are joined with ", " in that order.
                if (haveArtist || haveAlbum || haveYear) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    if (haveArtist) {
                        sb.append(artist);
                        if (haveAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (haveAlbum) {
                        sb.append(album);
                        if (haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (haveYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // Remote items get their URI after a space.
                if (item.isRemote()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    nowPlayingText = title;
                }
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { nowPlayingText });
    }

    /**
     * Second permission stage of set-as-sound. The pending code and index are stored first so that
     * dialog callbacks, onRequestPermissionsResult and onActivityResult can find them. With
     * storage already granted the sound is set at once; otherwise a rationale dialog or the system
     * request follows.
     */
    private void setAsSoundWithPermission(final int permissionRequestCode, final int permissionTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = permissionTrackIndex;
        // Anything but PERMISSION_GRANTED means storage access has to be
        // requested first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the rationale is due, the request is made only after the user presses OK.
            // Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String message = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio307788.this.permissionRequestCode = -1;
                                Audio307788.this.permissionTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored code becomes the request code, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio307788.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio307788.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Audio307788.this.permissionRequestCode = -1;
                                Audio307788.this.permissionTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio307788.this.permissionRequestCode = -1;
                        Audio307788.this.permissionTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            }
        }
        else {
            // Code 3 means alarm and maps to ringtone type 4, as in onRequestPermissionsResult. An
            // unknown code sets nothing but still clears the pending request.
            switch (permissionRequestCode) {
                case 1: {
                    this.setAsSound(permissionTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(permissionTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(permissionTrackIndex, 4);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * maxAgeMillis is the maximum age of a saved playlist file; 86400000 is one day. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The same file name is used by savePlaylist and expandPlaylist, so a load reads what
        // those wrote.
        final Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.action.LOAD", null, this, Audio307788_PlaylistManager.class);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME", "Audio307788_playlist.json");
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a metadata fetch. The task and pending item are cleared at once. The rest is posted to
     * the handler: progress dialog 3 is removed, the info fields are filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio307788.this.removeDialog(3);
                    String streamDetails;
                    // Null and the shared TrackMetadata.empty() instance both mean no stream data;
                    // the comparison is by identity.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title is placed under the item title after a blank
                        // line.
                        if (metadata.getStreamTitle().length() > 0) {
                            Audio307788.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        }
                        else {
                            Audio307788.this.trackInfoTitle = item.title;
                        }
                        final StringBuilder sb = new StringBuilder();
                        int statusResId;
                        // Any non-zero status reads as online.
                        if (metadata.status != 0) {
                            statusResId = R.string.metadata_status_online;
                        }
                        else {
                            statusResId = R.string.metadata_status_offline;
                        }
                        // Five lines are built: status, current and unique listeners, peak,
                        // maximum and bitrate, separated by the platform line separator.
                        streamDetails = sb.append(Audio307788.this.getString(statusResId)).append(lineSeparator).append(Audio307788.this.getString(R.string.metadata_current_listeners, new Object[] { metadata.currentListeners, metadata.uniqueListeners })).append(lineSeparator).append(Audio307788.this.getString(R.string.metadata_peak_listeners, new Object[] { metadata.peakListeners })).append(lineSeparator).append(Audio307788.this.getString(R.string.metadata_max_listeners, new Object[] { metadata.maxListeners })).append(lineSeparator).append(Audio307788.this.getString(R.string.metadata_bitrate, new Object[] { metadata.bitrate })).toString();
                    }
                    else {
                        Audio307788.this.trackInfoTitle = item.title;
                        streamDetails = "";
                    }
                    Audio307788.this.trackInfoShoutcast = streamDetails;
                    // Only title, stream details and description are filled here, so the artist,
                    // album and year rows stay hidden in dialog 2.
                    Audio307788.this.trackInfoArtist = "";
                    Audio307788.this.trackInfoAlbum = "";
                    Audio307788.this.trackInfoYear = "";
                    Audio307788.this.trackInfoDescription = item.description;
                    Audio307788.this.trackInfoScrollY = 0;
                    Audio307788.this.showingTrackInfo = true;
                    Audio307788.this.showDialog(2);
                    Audio307788.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    // Audio307788_MetadataResultCallback hands the fetched stream metadata to showTrackInfo.
    static void showFetchedTrackInfo(final Audio307788 activity, final AudioItem item, final TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    // Ends the fetch: the task and the pending item are cleared, as in showTrackInfo.
    static void endTrackInfoFetch(final Audio307788 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    // A new info dialog starts scrolled to the top.
    static void scrollTrackInfoToTop(final Audio307788 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL restores the shuffle icon and tints it inactive. SHUFFLE keeps the current icon
     * and tints it active. Any other value falls back to the inactive look.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Changes the shuffle mode of both this screen's and the service's playlist and repaints the
     * indicator. It stores the mode under "PLAYLIST_MODE" for getShuffleMode and shows an optional
     * toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Our copy is reshuffled every time SHUFFLE is chosen, even if it was already
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled again only when hasSameOrder reports that it
            // differs from ours. Otherwise only its mode flag changes.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so an immediate getShuffleMode call, as in
                // onPrepareOptionsMenu, reads the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint. Any other value falls back to the
     * inactive look.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service, then on this screen's playlist, and repaints the
     * indicator. It stores the name under "REPEAT_MODE" for getRepeatMode and shows an optional
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * outside taps reach the cancel listener instead.
     */
    private void showPermissionDialog( final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service plays
     * this screen's playlist. 8 is GONE and 0 is VISIBLE.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        // The buttons are looked up lazily, so the call works before and after onCreate has cached
        // them.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service has a file of this name on disk.
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URI other than lastBadHtml. With lastBadHtml null, every non-null URI
     * counts as new.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First permission stage for set-as-sound. After OK, the system write-settings screen for this
     * package opens with request code 50. onActivityResult then rechecks and continues into
     * setAsSoundWithPermission with the stored code and index.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int permissionTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = permissionTrackIndex;
        final String message = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio307788.this.permissionRequestCode = -1;
                        Audio307788.this.permissionTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.pelverel.theoffspringlagulawas"));
                        Audio307788.this.startActivityForResult(settingsIntent, 50);
                        return;
                    }
                    default: {
                        Audio307788.this.permissionRequestCode = -1;
                        Audio307788.this.permissionTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio307788.this.permissionRequestCode = -1;
                Audio307788.this.permissionTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetIds();
                // When the service still holds our previous playlist, only its playback state
                // carries over. Otherwise a service on an unrelated list is left alone, and for an
                // equivalent list the service's current track is located in the new one.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Example: index 2 now holds another item, but the playing
                    // item sits at 5 in the new list, so 5 is used. Lookup is by item first and
                    // then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state into the new playlist, so the list shows the
                // right playing or paused mark.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Unless the early return was taken, the service ends up with the new instance and a
            // retry count of 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Computes the active and inactive tints and applies them to the control bar. -1 means use the
     * text color of the toolbar theme, and without that theme the previous active color stays. The
     * inactive tint is derived from the active one and goes to shuffle and repeat, which the
     * indicator methods later retint by mode.
     */
    private void applyToolbarTheme(final int activeColor) {
        if (activeColor == -1) {
            final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * trackIndex is a playlist index and ringtoneType is 1, 2 or 4; any other type throws when an
     * error message is built. External storage must be mounted, the item must exist, and it must
     * not be a live stream.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        // Only the "mounted" storage state is accepted. Any other state shows a toast naming the
        // sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone needs telephony; notification and alarm sounds can be set on
                        // any device.
                        if (this.hasTelephony() || ringtoneType != 1) {
                            // SetRingtoneService does the work and reports back with RINGTONE_SET
                            // or ERROR broadcasts.
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringtoneIntent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(ringtoneIntent);
                            return;
                        }
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use. If the view cannot be found, the call does nothing.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * Plays one track. It marks the track current in our playlist, hands the playlist to the
     * service with retries reset and resume off, and sends the play action with the index. Nothing
     * is sent when the adapter has no item at that position or there is no service reference.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        final Object item = adapter != null ? adapter.getItem(currentIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setResumePlayback(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the title reference makes the next refreshPlayerUi write the new track's
            // text, because that method rewrites the title whenever the reference is null.
            this.trackTitleText = null;
            // When unbound, the same play intent is used to bind, and onServiceConnected refreshes
            // the player UI. When bound, the UI is refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
        }
    }

    /**
     * The text is stored even when the title view cannot be found, so it can still be written to
     * the instance state.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(statusText);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A skeleton playlist with the current modes goes into the manager's static slot
     * first, then the EXPAND intent is sent and the refresh animation started. The answer arrives
     * as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio307788_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio307788/playlist_790759_495624_307788";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.activityClassName = this.getClass().getName();
        Audio307788_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307788_track_files);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307788_track_titles);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307788_track_descriptions);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307788_track_types);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME", "Audio307788_playlist.json");
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenuItem();
    }

    /**
     * Shows the playlist in the list. It creates the adapter on first use and otherwise swaps its
     * playlist. It then restores the scroll position saved by saveListState and carries out a
     * pending autoplay once the service is known.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio307788));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // With no service yet, the autoplay requests stay pending for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another
                // playlist, so a service that is playing is not redirected. Either way the request
                // is cleared after this first attempt.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. The list position and last track use the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.pelverel.theoffspringlagulawas.AudioActivity", 0);
    }

    /**
     * The stored name wins, with OFF as its default. The playlist and service are consulted only
     * if no preferences object is available. Enum.valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        Playlist.RepeatMode resolvedMode;
        if ((resolvedMode = repeatMode) == null) {
            if (this.playlist != null) {
                resolvedMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                resolvedMode = this.audioService.getRepeatMode();
            }
            else {
                resolvedMode = Playlist.RepeatMode.OFF;
            }
        }
        return resolvedMode;
    }

    /**
     * Same resolution as getRepeatMode, with SEQUENTIAL as the default and "PLAYLIST_MODE" as the
     * key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        Playlist.ShuffleMode resolvedMode;
        if ((resolvedMode = shuffleMode) == null) {
            if (this.playlist != null) {
                resolvedMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                resolvedMode = this.audioService.getShuffleMode();
            }
            else {
                resolvedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return resolvedMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is. With a playlist it also stores the
     * playback state name and the current index. refreshPlaylistAdapter scrolls back to the stored
     * row.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex;
            if ((listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for most UI updates: true only when the service exists and its playlist isSameAs
     * this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Writing system settings needs this grant only from API 23; below that the check always
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager is treated as a phone. Only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present, the progress view is shown at once and the flag cleared. Without
     * it, the flag is set so onCreateOptionsMenu can start the animation later.
     */
    private void updateRefreshMenuItem() {
        boolean refreshAnimating = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshAnimating = false;
        }
        this.refreshAnimating = refreshAnimating;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays our playlist, the bar is enabled, filled from position and duration, and the poll
     * started. Otherwise everything resets to 0:00 and "no track" and the list is redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it reads
                    // "no track", so a title set by a broadcast is kept.
                    if (this.trackTitleText == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    String durationText;
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    else {
                        durationText = "0:00";
                    }
                    this.setTotalTimeText(durationText);
                    // Starts the one-second poll of progressUpdater only while the service is
                    // actually playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while the service plays our playlist. The
                        // time text follows the thumb either way.
                        if (fromUser && Audio307788.this.audioService != null) {
                            if (Audio307788.this.isPlayingCurrentPlaylist()) {
                                Audio307788.this.audioService.seekTo(progress);
                            }
                            Audio307788.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                // Stops any pause blink so the reset time stays visible.
                this.resetStatusBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is passed through the manager's static slot rather than the intent, so it must
     * be set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.action.SAVE", null, this, Audio307788_PlaylistManager.class);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME", "Audio307788_playlist.json");
        Audio307788_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Acts only when both the blinker and the time view exist, and leaves the time visible.
     */
    private void resetStatusBlink() {
        if (this.statusBlinker != null && this.currentTimeText != null) {
            this.statusBlinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions from the adapter are ignored; any other position starts playback of that
     * track.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the track menu. The group id encodes the action (6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share), and the item id is the track index, which onContextItemSelected reads
     * back. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && this.hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The screen title from resources, also used as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio307788_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is delegated to the shared NavigationHelper.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio307788.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant was given, the pending
     * request moves on to the storage permission stage; otherwise it is dropped. super always
     * runs.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.setAsSoundWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar taps by view id. Play and pause go to the service as intents. Prev
     * and next go to the service only while it plays our playlist; otherwise they just move our
     * playlist's current index and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                // Play sends the screen's current index, or 0 without a playlist, after handing
                // the playlist to the service.
                final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                default:
                    return;
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The group id carries the action and the item id carries the track index, as set up in
        // onCreateContextMenu. Every group listed here consumes the event, even when its action
        // could not run. Unknown groups go to super.
        switch (menuItem.getGroupId()) {
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The item is held for onPrepareDialog(3), which starts the matching
                        // metadata fetch when the progress dialog appears.
                        this.pendingTrackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Ringtone, notification and alarm each pass two gates: write-settings first, via
            // requestWriteSettingsPermission, then storage, via setAsSoundWithPermission.
            case 1: {
                if (this.showRingtoneOption) {
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    this.setAsSoundWithPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.showNotificationOption) {
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    this.setAsSoundWithPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.showAlarmOption) {
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    this.setAsSoundWithPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (this.showShareOption) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { AppInfoUtils.getAppName(this, this.nowPlayingSource) });
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Downloads the track and plays it when done. The autoplay PendingIntent carries the
            // play request with track index, playlist id, manager prefix and title, plus a second
            // PendingIntent that loads the saved playlist file. Live streams and non-cacheable
            // items fall through to the final return.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next keep the two PendingIntents
                        // from matching each other or earlier ones, since PendingIntents with
                        // equal intents and request codes are reused.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.pelverel.theoffspringlagulawas.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_MANAGER_PREFIX", Audio307788_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio307788_PlaylistManager.createLoadIntent(this, "Audio307788_playlist.json");
                        playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent starts the service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Queues a download without autoplay, either by a direct call or by intent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service. Without it the event is still consumed.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            // Both ids play the track at itemId.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the track is the current one of our playlist on the
            // service.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Restart: for the current track, the service seeks to 0 and its stored progress is
            // reset. For another track, only the stored progress is reset, which needs the cache
            // service. The list is redrawn after a change.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file by a direct call, or by a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores the track-info and menu state, reads the
     * autoplay extras and obtains a playlist. Expandable lists are loaded by the manager unless it
     * is already loading; others are built here from the resource arrays.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio307788_activity_title);
        boolean showingTrackInfo = false;
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The control bar is inflated into the stub before any control is looked up, so the
            // findViewById calls below can find them.
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        if (this.nowPlayingSource == -1) {
            this.nowPlayingSource = AppInfoUtils.getAppNameResId(this);
        }

        // Restores what onSaveInstanceState wrote, so the key names must match those there.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                // A pending fetch counts as an open info dialog for the load below.
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = this.getIntent();
        boolean fromNotification = false;
        if (launchIntent != null) {
            this.autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gets autoplay of track 0. A recreation, or a
        // launch with "fromNotification" true, does not.
        this.autoPlayPending = (bundle == null && !fromNotification);

        // When the manager is already loading, for example after a rotation, no second request is
        // sent; the result arrives by broadcast.
        if (!Audio307788_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio307788_track_types, R.array.Audio307788_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The saved playlist may be up to one day old, but 0 is passed while the info
                // dialog is showing or being fetched.
                this.loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
            }
            else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays. Its path and activityClassName must stay equal to those in
                // expandPlaylist.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio307788/playlist_790759_495624_307788";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio307788_track_files, R.array.Audio307788_track_titles, R.array.Audio307788_track_descriptions, R.array.Audio307788_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.activityClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // A fresh screen attached to a running load recomputes whether the list is expandable;
            // a recreated one keeps the restored flags.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio307788_track_types, R.array.Audio307788_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio307788_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenuItem();
            }
        }
        // With STREAM_MUSIC the volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Tints are computed here from the theme and again when the toolbar swatch is ready.
        this.applyToolbarTheme(-1);
    }

    /**
     * Builds the legacy managed dialogs: 2 is the track info dialog on the inflated
     * audio_track_info view, and 3 is the indeterminate progress dialog for a fetch. The framework
     * calls this once per id and calls onPrepareDialog before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2 : {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio307788.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio307788.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3 : {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels a running fetch and removes the
                        // dialog, so the next request builds a fresh one.
                        if (Audio307788.this.trackInfoTask != null) {
                            Audio307788.this.trackInfoTask.cancel(true);
                            Audio307788.this.trackInfoTask = null;
                            Audio307788.this.pendingTrackInfoItem = null;
                            Audio307788.this.removeDialog(3);
                        }
                    }
                });
                return (Dialog)progressDialog;
            }
            default : {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenu) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists, and an expansion that began
        // earlier starts its animation now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.updateRefreshMenuItem();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the fetch keeps its result from being delivered after destruction. The service
     * reference is dropped too.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that return true here stop; anything else also goes to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // The list scrolls to the playlist's current track; a toast tells when there is none.
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // The list position is saved first so the rebuilt list can scroll back to it.
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items need a playlist; without one they fall through to super.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // Share prefers what the service is playing, even from another playlist, and
                // appends the URI for remote items. Without a current service track, the playlist's
                // current item is used, and as a last resort the app title.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText;
                if ((shareText = nowPlayingText).length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppInfoUtils.getAppName(this, this.nowPlayingSource) });
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            // These items report unhandled after changing the mode, so super.onOptionsItemSelected
            // also receives them.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.configChanging = false;
    }

    /**
     * For dialog 2, fills the title and shows or hides each section from the trackInfo fields. For
     * dialog 3, starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty or null title shows R.string.track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }
                    else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    // Without a description view, the scroll position is not restored either.
                    if (descriptionText == null) {
                        return;
                    }
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it happens after the dialog has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio307788.this.trackInfoScrollY);
                            }
                        });
                    }
                }
                else {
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
        }
        else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams use MetadataFetchTask unless hasNewHtml rejects the URI, in which
                // case empty metadata is shown at once.
                if (item.type.isLiveStream()) {
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        final MetadataFetchTask.ResultCallback listener = new Audio307788_MetadataResultCallback(this, item);
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                final InfoCallback listener = new Audio307788_TrackInfoCallback(this, item);
                // Asset tracks are read through a file descriptor from the app's assets, prefixed
                // with the playlist folder when one is set. Example: folder "a" and uri "b.mp3"
                // open "a/b.mp3".
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // When the open fails, the fetch state is cleared and a fallback is posted
                        // to the handler instead.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio307788_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                // Any other item is probed by URI with StreamMetadataTask.
                final StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[] { item.uri });
                return;
            }
            if (this.handler != null) {
                // There is no item to fetch for, so the progress dialog is removed and a failure
                // toast shown. This is posted so it runs after the current showDialog call has finished.
                this.handler.post(new Audio307788_TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes. Repeat defaults to
     * the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                MenuItem checkedItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default: {
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setAsSoundWithPermission and map to ringtone types 1, 2
     * and 4, and 0 in grantResults is PERMISSION_GRANTED. A denial sets nothing, other codes go to
     * super, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.permissionTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.permissionTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.permissionTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists only, the manager's saved status decides what follows. EXPANDED
     * expands again, SAVED loads with the one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio307788_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate restores. The info dialog's scroll is read from the live view
     * only while the dialog shows; otherwise no scroll key is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service unless a bind is done or in progress, and starts and binds the
     * cache service. It then registers the three local receivers and refreshes the player UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent playerIntent = new Intent("com.pelverel.theoffspringlagulawas.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
            this.bindService(playerIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Started as well as bound, so that a running download outlives the screen
        Intent cacheIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.START", null, this, AudioCacheService.class);
        this.startService(cacheIntent);
        this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created only when null. onStop unregisters and nulls it, so the next
        // onStart registers it again.
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops view references. The started
     * services are not stopped here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio307788_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleText = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the control bar color as it is. The icon color goes to
     * applyToolbarTheme, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int iconColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout controlBar = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates audio_main, which holds the stub for the controls and the recycler.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, registered in
     * onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored modes, sync it to the service and refresh the list and indicators.
     * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING, like EXPANDED, stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist.
                final boolean serviceIdleOrOurs = Audio307788.this.audioService != null && (Audio307788.this.audioService.getPlaylist() == null || Audio307788.this.audioService.getPlaylist().isSameAs(Audio307788.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio307788.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio307788.this.getShuffleMode();
                final Playlist currentPlaylist = Audio307788_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio307788.this.playlist = currentPlaylist;
                    Audio307788.this.playlist.repeatMode = repeatMode;
                    Audio307788.this.playlist.shuffleMode = shuffleMode;
                    Audio307788.this.syncServicePlaylist(Audio307788.this.playlist);
                    Audio307788.this.refreshPlaylistAdapter();
                    Audio307788.this.updateShuffleIndicator(Audio307788.this.getShuffleMode());
                    Audio307788.this.updateRepeatIndicator(Audio307788.this.getRepeatMode());
                    // A loaded list is saved again at once.
                    Audio307788.this.savePlaylist();
                    // Only a service that was idle or on our old list is forced onto the new
                    // instance. syncServicePlaylist has usually done this already, and repeating
                    // it resets the retry count to 0.
                    if (serviceIdleOrOurs) {
                        Audio307788.this.audioService.setPlaylist(Audio307788.this.playlist);
                        Audio307788.this.audioService.retryCount = 0;
                    }
                    Audio307788.this.refreshPlayerUi();
                    // Restarts the blink when the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (Audio307788.this.audioService != null && Audio307788.this.isPlayingCurrentPlaylist()
                            && Audio307788.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio307788.this.statusBlinker != null) {
                            Audio307788.this.statusBlinker.start();
                        }
                    }
                }
            }
            else if ("com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio307788.this.expandPlaylist();
            }
            else if ("com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceIdleOrOurs = Audio307788.this.audioService != null && (Audio307788.this.audioService.getPlaylist() == null || Audio307788.this.audioService.getPlaylist().isSameAs(Audio307788.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio307788.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio307788.this.getShuffleMode();
                final Playlist currentPlaylist = Audio307788_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio307788.this.playlist = currentPlaylist;
                    Audio307788.this.playlist.repeatMode = repeatMode;
                    Audio307788.this.playlist.shuffleMode = shuffleMode;
                    Audio307788.this.syncServicePlaylist(Audio307788.this.playlist);
                    Audio307788.this.refreshPlaylistAdapter();
                    Audio307788.this.updateShuffleIndicator(Audio307788.this.getShuffleMode());
                    Audio307788.this.updateRepeatIndicator(Audio307788.this.getRepeatMode());
                    if (serviceIdleOrOurs) {
                        Audio307788.this.audioService.setPlaylist(Audio307788.this.playlist);
                        Audio307788.this.audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager had no playlist.
                Audio307788.this.stopRefreshAnimation();
            }
            else {
                if ("com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                if ("com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // Enum.valueOf throws IllegalArgumentException for an unknown status name.
                        // ERROR_SAVING and ERROR_LOADING end here with no UI change.
                        switch (PlaylistStatus.valueOf(statusName)) {
                            default:
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                break;
                        }
                        Audio307788.this.stopRefreshAnimation();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service plays this
     * screen's playlist; other broadcasts are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio307788.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.STATE");
                intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing: {
                        if (Audio307788.this.audioService != null) {
                            Audio307788.this.setTrackTitle(Audio307788.this.audioService.getNowPlayingText());
                        }
                        Audio307788.this.updatePlayPauseButtons(true);
                        Audio307788.this.resetStatusBlink();
                        if (Audio307788.this.seekBar != null) {
                            Audio307788.this.seekBar.setProgress(0);
                        }
                        Audio307788.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio307788.this.seekBar == null) {
                            Audio307788.this.seekBar = (SeekBar)Audio307788.this.findViewById(R.id.seekbar);
                        }
                        if (Audio307788.this.seekBar != null) {
                            Audio307788.this.seekBar.setProgress(0);
                        }
                        Audio307788.this.setCurrentTimeText("0:00");
                        Audio307788.this.updatePlayPauseButtons(false);
                        Audio307788.this.resetStatusBlink();
                        // A stopped player blanks a real title but leaves "no track" as it is.
                        if (Audio307788.this.statusText != null && !Audio307788.this.statusText.equals(Audio307788.this.getString(R.string.no_track))) {
                            Audio307788.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing re-reads everything through refreshPlayerUi, which also starts the
                    // progress poll.
                    case Playing: {
                        Audio307788.this.refreshPlayerUi();
                        Audio307788.this.updatePlayPauseButtons(true);
                        Audio307788.this.resetStatusBlink();
                        break;
                    }
                    case Paused: {
                        Audio307788.this.updatePlayPauseButtons(false);
                        if (Audio307788.this.statusBlinker != null) {
                            Audio307788.this.statusBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change the list is redrawn and a new CacheSyncTask replaces the
                // old one, since the cache marks follow the player state.
                final RecyclerView.Adapter adapter = Audio307788.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (Audio307788.this.cacheTask != null) {
                    Audio307788.this.cacheTask.cancel(true);
                }
                Audio307788.this.cacheTask = new CacheSyncTask();
                Audio307788.this.cacheTask.activity = Audio307788.this;
                Audio307788.this.cacheTask.execute();
            }
            else if ("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio307788.this.seekBar != null) {
                    // The position arrives in the SEEK_POSITION extra, and is 0 when missing.
                    final int position = intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.SEEK_POSITION", 0);
                    Audio307788.this.seekBar.setProgress(position);
                    Audio307788.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText;
                // A missing or empty text shows "no track". A text arriving while the service is
                // stopped and a real title is showing blanks the title.
                if ((nowPlayingText = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.NOW_PLAYING_TEXT")) != null && nowPlayingText.length() != 0) {
                    if (Audio307788.this.audioService != null && Audio307788.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio307788.this.statusText != null && !Audio307788.this.statusText.equals(Audio307788.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = Audio307788.this.getString(R.string.no_track);
                }
                Audio307788.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED".equals(action) && "com.pelverel.theoffspringlagulawas.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio307788.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the code that creates the task, before execute. Every read of the playlist and
         * services goes through it.
         */
        Audio307788 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // A downloaded mark survives only when caching is allowed and the file still
                // exists.
                final boolean keepCachedFiles = NetworkPolicy.isCachingAllowed();
                final boolean autoDownloadQueued = NetworkPolicy.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and no track is marked as playing.
                    final AudioItem currentItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isLoaded(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // Example: the flag is set but the file was removed, so the flag
                                // is cleared. A DOWNLOADED state without the flag gets the flag
                                // back if the file exists, or falls to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(keepCachedFiles && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloadedFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are handed to the download queue again when
                                // downloads are allowed. Live streams and non-cacheable items are
                                // skipped.
                                if (autoDownloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other player state leaves
                            // the mark unchanged.
                            if (sameAs && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isLoaded(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepCachedFiles && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloadedFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloadedFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            // The Boolean tells onPostExecute whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
