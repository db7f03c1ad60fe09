/*
 * Shows one playlist as a scrolling track list and drives its playback through a bound
 * AudioService, while a bound and started AudioCacheService tracks which tracks are stored on the
 * device. The playlist is either built at once from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio307819_PlaylistManager through service intents whose results come
 * back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns service
 * broadcasts into seek bar, title, button and blink updates, then restarts CacheSyncTask so each
 * row's cache state follows playback. Shuffle and repeat modes live in shared preferences and are
 * pushed to both the activity's playlist and the service's. Services are bound and receivers
 * registered in onStart and released in onStop, so all live updates happen only between those two
 * calls.
 */
package com.pelverel.theoffspringlagulawas;

import android.Manifest;
import android.annotation.SuppressLint;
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

import com.pelverel.theoffspringlagulawas.AudioService.PlaybackState;
import com.pelverel.theoffspringlagulawas.Playlist.RepeatMode;
import com.pelverel.theoffspringlagulawas.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the music control buttons and for the AudioListAdapter's
 * row taps and context menus, so the adapter calls back into onItemClick and
 * onCreateContextMenu(ContextMenu, int) with a track index.
 */
public class Audio307819 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * -1 means the app-name resource is not resolved yet; onCreate fills it, and both share paths
     * use it to name the app when no track text can be built.
     */
    int shareStringRes = -1;

    /**
     * refreshItem is the refresh action in the options menu; it stays null until
     * onCreateOptionsMenu runs, and is reset to null when refreshNeeded is false because that item
     * is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved
     * across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; it is true only for playlists that are
     * loaded and expanded by the playlist manager.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that must be expanded by
     * Audio307819_PlaylistManager instead of being built directly; onRestart and onStop use it to
     * decide whether to reload or save the playlist.
     */
    private boolean playlistExpandable;

    /**
     * Set on a fresh launch that did not come from the notification; the first moment both
     * playlist and service exist (service connection or refreshAdapter) it may start track 0, and
     * it is then cleared so it fires at most once.
     */
    private boolean autoPlayPending;

    /**
     * The playlist shown in the list; it can be replaced by the service's instance on connect or
     * by the manager's result in PlaylistManagerReceiver, so code should not keep references to an
     * older value.
     */
    private Playlist playlist;
    private boolean configChanging;

    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop;
     * a non-null value therefore means it is currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;

    /**
     * At most one sync pass is kept; every place that starts a new one cancels the previous one
     * first, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;

    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioCacheService audioCacheService;
    private CacheEntry nowPlayingInfo;
    private boolean cacheBound;

    /**
     * Type and track index of a ringtone, notification or alarm request held across the
     * write-settings screen and the storage permission dialog; -1 means no request is pending, and
     * every outcome resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The item whose details are being fetched while progress dialog 3 is up; it is saved as a
     * parcelable so a recreated activity shows the progress dialog path again.
     */
    AudioItem pendingItem;
    /**
     * The running details fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and the callbacks set it to null when they finish.
     */
    MetadataTask pendingInfoTask;

    /**
     * Last text written to the title view, kept even when the view is missing; it is saved across
     * recreation and compared with the no_track string to decide whether a new title may overwrite
     * it.
     */
    private String statusText;
    /**
     * A single Toast is reused so a quick series of mode changes replaces the shown text instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Both colors start as 0xDFFFFFFF and are replaced by applyToolbarColors; primaryColor tints
     * active controls and accentColor the shuffle and repeat indicators in their off state.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background color for the music controls bar, taken from the toolbar swatch when one is
     * ready.
     */
    private int toolbarColor;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; bindRequested stops
     * onStart from issuing a second bindService while a bind is still waiting for its connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which entries the track context menu offers and whether the share action
     * appears in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Contents of track info dialog 2; the fetch callbacks fill them, onSaveInstanceState saves
     * them, and onPrepareDialog writes them into the dialog's views, so a recreated activity can
     * show the same details again.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the details dialog, captured in onSaveInstanceState while it shows and
     * reapplied in onPrepareDialog; each newly fetched set of details resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * A live stream URI equal to this value skips the metadata fetch and shows empty metadata
     * instead; it is saved and restored under the "LastBad7Html" key and read on the UI thread.
     */
    volatile String lastBadHtml;

    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted by the fetch callbacks run
     * on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; when set it
     * takes priority over autoPlayPending and both are cleared after the first attempt.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Each run flips the current-time label between visible and invisible, which makes the time
     * blink while playback is paused; stopBlink stops the controller and forces the label visible
     * again.
     */
    private BlinkController blinkController = new BlinkController(
        new Runnable() {

            @Override
            public void run() {

                // The label is looked up lazily by setCurrentTimeText, so it may still be null
                // when the blink runs.
                if( currentTimeView != null ) {
                    currentTimeView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
                    blinkOn = !blinkOn;
                }
            }
        }
    );

    /**
     * Rotation of the default display when the activity was created.
     */
    private int displayRotation = -1;

    /**
     * On connect it reconciles the activity's playlist with the service's, then handles any
     * pending auto play; playTrackAt relies on this path to refresh the UI after it binds.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The result of serviceRef.get() is used as it comes, and the code below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The playback UI is refreshed before the playlists are reconciled, so the seek bar
            // and title reflect the service as soon as the binding exists.
            refreshPlaybackUi();

            // A service already paused on this playlist resumes the blinking time label after the
            // activity reconnects.
            if (audioService != null && isPlayingThisPlaylist()) {
                if( audioService.getPlaybackState() == PlaybackState.Paused ) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist that isSameAs reports equal,
                // the activity adopts the service's instance and hands it to the adapter, so both
                // act on one object. Otherwise the service gets the activity's playlist. Either
                // way retryCount is set to 0 and the pending resume is cancelled.
                if( servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        AudioListAdapter adpt = (AudioListAdapter) recyclerView.getAdapter();
                        if( adpt != null ){
                            adpt.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                }

                // canAutoPlay is true when the service is stopped, or paused on a different
                // playlist; a pause on this playlist keeps its position, and anything playing is
                // left alone. Example: service paused on another playlist and pendingAutoPlayTrack
                // 2 gives playTrackAt(2).
                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !thisPlaylist);

                // The explicit track wins over the plain auto play flag, and both are cleared even
                // when nothing was played, so a later reconnect cannot start playback
                // unexpectedly.
                if (pendingAutoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators come from the stored preferences, so they show the user's last choice
            // whatever the service reported.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps the last reference, and onStart will bind
            // again because bindRequested is reset only in onStop.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is told its files and a fresh CacheSyncTask is started, because
     * sync passes run before this point skip work while audioCacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio307819_cache.dat");
            // Any older sync pass is cancelled so only the one started with the cache service
            // present runs.
            if( cacheSyncTask != null ) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio307819.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cached now-playing entry is dropped together with the service it came from.
            nowPlayingInfo = null;
        }
    };

    /**
     * Updates the seek bar and time label once a second while playback runs; it reschedules itself
     * only while the service reports playing and the seek bar is set, so pause, stop or onStop end
     * the loop and refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    int msec = audioService.getCurrentPosition();

                    // -1 means the service has no position; the seek bar still gets -1, which
                    // ProgressBar keeps within its range, while the label shows 0:00.
                    if( msec != -1 ) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText( TimeFormatter.format(msec));
                    }
                    else {
                        seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }

                    if( audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307819_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns "audio_event"; the lower-casing uses the default locale.
     */
    private static String getEventPrefix(){
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the ringtone type codes used by SetRingtoneService (1 ringtone, 2 notification, 4
     * alarm) to display labels; any other value throws IllegalArgumentException, and the callers
     * in this class pass only those three.
     */
    private String getRingtypeLabel( int RingtoneType ) {

        switch (RingtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + RingtoneType);
        }
    }

    /**
     * Starts an asynchronous expansion: an empty playlist shell carrying the current modes and
     * this class name goes into the manager's static slot, and the intent carries the ids of the
     * four track arrays. The manager answers with a PLAYLIST_EXPANDED or ERROR broadcast, and both
     * stop the refresh animation started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307819_PlaylistManager.class);

        Playlist.PlaylistExpander expansion = new Playlist.PlaylistExpander( this);
        expansion.path = "Audio307819/playlist_790759_495624_307819";
        expansion.source = Playlist.PlaylistSource.AUTOMATIC;
        expansion.shuffleMode = getShuffleMode();
        expansion.repeatMode = getRepeatMode();
        expansion.activityClassName = getClass().getName();

        // The shell must be in the static slot before startService, because the manager reads it
        // from there rather than from the intent.
        Audio307819_PlaylistManager.setCurrentPlaylist(expansion.build());

        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307819_track_files);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307819_track_titles);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307819_track_descriptions);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307819_track_types);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME", "Audio307819_playlist.json");
        // The manager is asked to write the expanded playlist to Audio307819_playlist.json, the
        // same file loadPlaylistFromCache reads.
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The current playlist goes through the static slot and the SAVE action names the file; onStop
     * calls this for expandable playlists when no save is already running.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.action.SAVE", null, this, Audio307819_PlaylistManager.class);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME", "Audio307819_playlist.json");
        Audio307819_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMillis; the
     * answer is PLAYLIST_LOADED, which installs it, or PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist. Callers pass 86400000 ms (24 hours) or 0.
     */
    private void loadPlaylistFromCache( long maxAgeMillis ) {

        Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.action.LOAD", null, this, Audio307819_PlaylistManager.class);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME", "Audio307819_playlist.json");
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
     * the saved scroll position, then runs any pending auto play once the service is also bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio307819
            ));
        }
        else {
            AudioListAdapter adpt = (AudioListAdapter) recyclerView.getAdapter();
            if( adpt != null ){
                adpt.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own file, separate from the named file getPrefs
        // returns, and holds the list position saved by savePlaybackState.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if( preferences != null ){
            int index = preferences.getInt("listIndex", 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition(index);
            }
        }

        if( playlist != null && audioService != null) {

            // Same rules as in onServiceConnected: the pending index wins, playback starts only if
            // the service is stopped or paused on another playlist, and both flags are cleared
            // either way.
            if( pendingAutoPlayTrack >= 0) {
                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
                autoPlayPending = false;

            }
            else if (autoPlayPending) {
                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * resolves for it exists; CacheSyncTask calls it from its background thread.
     */
    private boolean isFileCached( String uriString ) {
        return audioCacheService != null && uriString != null && uriString.length() > 0 &&
                (new File( audioCacheService.getFilePath(uriString))).exists();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the playlist's
     * playback state and current index; commit writes synchronously, which matters because it runs
     * in onPause and before an expansion.
     */
    private void savePlaybackState() {

        if( layoutManager != null ) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if( index == -1 )index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, read by every instance of this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.pelverel.theoffspringlagulawas.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL; valueOf never returns null, so the fallback
     * to the playlist or service mode is reached only when getSharedPreferences returns null, and
     * a stored name that is not a ShuffleMode makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;

        SharedPreferences p = getPrefs();

        if (p != null) {
            result = ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if( result == null ) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else{
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * "Playing" here means the service holds a playlist that isSameAs reports equal to ours,
     * whether or not audio is running.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, persists the mode and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {

        if( playlist != null ) {
            playlist.shuffleMode = mode;
            if( mode == ShuffleMode.SHUFFLE ){
                playlist.shuffle();
            }
        }

        if( audioService != null ) {
            Playlist p = audioService.getPlaylist();

            if( p != null ) {
                p.shuffleMode = mode;

                // The service copy is reshuffled only when its order differs from ours, so when
                // both fields hold the same object it is shuffled once rather than twice.
                if( mode == ShuffleMode.SHUFFLE ) {
                    if ((playlist != null && !p.hasSameOrder(playlist)) || playlist == null) {
                        p.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences p = getPrefs();

        if( p != null ) {
            SharedPreferences.Editor e = p.edit();

            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if( text != null && text.length() > 0 ) {
            showToast(text);
        }
    }

    /**
     * Same lookup as getShuffleMode with REPEAT_MODE and an OFF default; an unknown stored name
     * makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;

        SharedPreferences p = getPrefs();

        if (p != null) {
            result = RepeatMode.valueOf(p.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if( result == null ) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else{
                result = RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Sets the mode on the service first, then on the local playlist, so both follow the choice
     * even when they are different objects, then persists it.
     */
    private void setRepeatMode( RepeatMode mode, String text ) {

        if( audioService != null ) {
            audioService.setRepeatMode(mode);
        }

        if( playlist != null ) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences p = getPrefs();

        if( p != null ) {
            SharedPreferences.Editor e = p.edit();

            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if( text != null && text.length() > 0 ) {
            showToast(text);
        }
    }

    /**
     * From API 23 writing system settings needs the user grant that Settings.System.canWrite
     * reports; earlier versions need no such grant.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings(){

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsThen; if the grant is
     * now present the stored request continues into the storage permission step, otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if( requestCode == 50 ) {
            if( canWriteSettings() ) {
                if( pendingRequestType != -1 && pendingTrackIndex != -1 ) {
                    setAudioAsType(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and list, restores saved dialog and title state, then obtains the
     * playlist either from the manager or directly from resources, and finally loads the banner
     * and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle( R.string.Audio307819_activity_title);

        // The music controls are inflated from a stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if( stub != null ){
            stub.setLayoutResource(R.layout.music_controls);

            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if( inflated == null ){
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be set, so they are only looked up when still null.
        if( playButton == null ){
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if( pauseButton != null ){
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if( button != null ) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if( button != null ) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( button != null ) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if( button != null ) {
            button.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler; later methods call recyclerView without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( shareStringRes == -1 ){
            shareStringRes = AppInfoUtils.getAppNameResId(this);
        }

        // True when the details dialog was showing or a details fetch was in progress at save
        // time; the playlist is then loaded with maxAge 0 instead of 24 hours.
        boolean gettingTrackInfo = false;

        if( savedInstanceState != null ) {

            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if( pendingItem != null ){
                gettingTrackInfo = true;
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

            // Menu state is restored so the refresh item and its animation reappear as they were.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if( intent != null ) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a rotation has savedInstanceState, so no auto play; a launch from the
        // notification has fromNotification true, so the running playback is left alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // A load already in progress came from before this instance existed, so no new request is
        // made; on a fresh start only the expandable flag is computed, and an expansion in
        // progress restarts the animation.
        if( Audio307819_PlaylistManager.isLoading(this)) {

            if( savedInstanceState == null ){
                playlistExpandable =
                Playlist.isExpandable(
                this,
                R.array.Audio307819_track_types,
                R.array.Audio307819_track_files
                );
                refreshNeeded = playlistExpandable;
            }

            if( Audio307819_PlaylistManager.isExpanding(this)){
                startRefreshAnimation();
            }
        }
        else{
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio307819_track_types,
                R.array.Audio307819_track_files
            );

            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a normal start accepts a cached playlist up to 86400000 ms (24 hours)
                // old; with the details dialog open or pending the value 0 is passed instead.
                loadPlaylistFromCache(!trackInfoShowing && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A plain playlist is built right here from the resource arrays and shown at once,
                // so no manager broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio307819/playlist_790759_495624_307819";
                Playlist.PlaylistExpander filled = expander.withResources(this,
                    R.array.Audio307819_track_files,
                    R.array.Audio307819_track_titles,
                    R.array.Audio307819_track_descriptions,
                    R.array.Audio307819_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.activityClassName = getClass().getName();
                playlist = filled.build();

                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById( R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if( display != null ) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch accent, so colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the track details and dialog 3 is the indeterminate progress dialog shown
     * while they are fetched; onPrepareDialog fills the first and starts the fetch for the second.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId){
        Dialog result = null;

        switch( dialogId ){
            case 2:{

                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on close keeps a later save from restoring a dialog
                        // the user has dismissed.
                        trackInfoShowing = false;
                    }
                }
                )
                .setOnCancelListener(
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                }
                )
                .create();
            }
            break;

            case 3:{
                ProgressDialog progressDlg = new ProgressDialog(this);
                result = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);

                progressDlg.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds it again.
                        if( pendingInfoTask != null ){
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                }
                );
            }
            break;

            default:
            result = super.onCreateDialog(dialogId);
            break;
        }

        return result;
    }

    /**
     * Keeps the share action in the action bar or removes it, and keeps the refresh item only for
     * manager-built playlists, starting its animation if one was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if( shareMenuVisible ) {
            MenuItem item = menu.findItem(R.id.share);

            if( item != null ){
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);

                if( item != null ){
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else{
            menu.removeItem(R.id.share);
        }

        if( refreshNeeded ){
            refreshItem = menu.findItem(R.id.refresh);

            if( refreshAnimating ){
                startRefreshAnimation();
            }
        }
        else{
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById( R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * The fetch is cancelled so its callback does not post work to a destroyed activity.
     */
    @Override
    protected void onDestroy() {

        if( pendingInfoTask != null ){
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Cases that set isProcessed to false fall through to the superclass; the repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed = true;

        switch( item.getItemId()) {
            case R.id.repeat_mode_all: {
                isProcessed = false;

                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    isProcessed = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                isProcessed = false;

                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    isProcessed = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                isProcessed = false;

                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    isProcessed = true;
                }
            }
            break;

            case R.id.refresh: {
                // The list position is written before the expansion replaces the playlist, so
                // refreshAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.goto_current_track: {
                // The list scrolls to the playlist's current track; a toast tells when there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;

            // Share text comes from the service's now-playing text (unless it is the no_track
            // string) plus the URI of a remote item, else from the playlist's current track, else
            // from the app name.
            case R.id.share: {
                isProcessed = true;

                String where = "";

                if( audioService != null && audioService.isPrepared() ) {
                    final String uselessText = getString(R.string.no_track);
                    String temp = audioService.getNowPlayingText();

                    if( temp != null && temp.length() > 0 && !temp.equals(uselessText))
                    where = getString(R.string.listening_to, temp);

                    AudioItem item1 = audioService.getCurrentItem();

                    if( item1 != null && item1.isRemote()){

                        if( where.length() > 0 )
                        where += " ";

                        where += item1.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    where = buildNowPlayingText(item1);
                }

                if( where.length() == 0 ) {
                    String activityTitle = AppInfoUtils.getAppName(this, shareStringRes);
                    where = getString(R.string.listening_to, activityTitle);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, where);
                startActivity(intent);
            }
            break;

            // Both shuffle options apply the mode with no toast and still report unhandled.
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                isProcessed = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                isProcessed = false;
                break;

            // The stop request is sent as a service intent using the action string the service
            // itself provides.
            case R.id.stop:

                if( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isProcessed = true;
                break;

            default:
                isProcessed = false;
        }

        return isProcessed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so list position and playback state survive the activity being
        // killed.
        savePlaybackState();

        configChanging = false;
    }

    /**
     * For dialog 2 it copies the saved details into the views, hiding each section whose value is
     * empty; for dialog 3 it starts the details fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id,dialog);

        switch (id) {

            case 2: {

                if( trackInfoShowing && trackInfoView != null ) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (view != null) {
                        view.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title)
                        );
                    }

                    // Each section has a heading, a divider line and a text view that are shown or
                    // hidden together; the same pattern repeats for album, year, stream details
                    // and description.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the newly set text has been
                            // laid out, otherwise the view could not yet scroll to the saved
                            // offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                                );
                            }

                        }
                    }
                    else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3: {
                AudioItem item = pendingItem;

                if (item != null) {

                    // Live streams get station metadata; a URI equal to lastBadHtml skips the
                    // network fetch and shows the dialog with empty metadata.
                    if( item.type.isLiveStream() ){

                        if( isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback( this, item);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            pendingInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else{
                            showShoutcastInfo( item, TrackMetadata.empty());
                        }
                    }
                    else{
                        // Other items get their tags read from the file, from the app's assets for
                        // bundled tracks or from the URI otherwise.
                        pendingItem = item;
                        TrackInfoStreamCallback callback = new TrackInfoStreamCallback(this, item);

                        if(item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingInfoTask = task;
                            try {
                                String fileName = item.uri;

                                // Asset names are relative to the playlist folder. Example: folder
                                // "music" and uri "a.mp3" open "music/a.mp3"; an empty or null
                                // folder leaves the name unchanged.
                                if( playlist != null && playlist.folder != null && !"".equals(playlist.folder ))
                                fileName = playlist.folder + "/" + fileName;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoAssetFailure(this, item));
                                }
                            }
                        }
                        else {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            pendingInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // closed as soon as the current preparation ends.
                    if (handler != null) {
                        handler.post(new TrackInfoNoPending(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem item = menu.findItem( R.id.shuffle_mode);

        if( item != null ){
            SubMenu edit = item.getSubMenu();

            if( edit != null ){
                ShuffleMode mode = getShuffleMode();

                item = edit.findItem( mode == ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if( item != null ){
                    item.setChecked( true);
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode);

        if( item != null ){
            SubMenu edit = item.getSubMenu();

            if( edit != null ){
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch( mode ) {
                    case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                    case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                    default:
                    break;
                }

                item = edit.findItem( itemId);

                if( item != null ){
                    item.setChecked( true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For manager-built playlists the saved manager status decides the refresh: EXPANDED runs the
     * expansion again, SAVED reloads the file if it is at most 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio307819_PlaylistManager.readSavedStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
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
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key names here must match the ones read in onCreate, otherwise the restored dialog, title
     * and menu state would be lost.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if( pendingItem != null ){
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The scroll offset is captured only while the details dialog is showing.
        if( trackInfoShowing && trackInfoView != null ) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if( v != null ) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a binding exists or is pending, starts and binds the cache
     * service, and registers the three receivers, then refreshes the controls from whatever
     * service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent;
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and player type 0 are passed along with the bind; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if( !serviceBound && !bindRequested ){
            bindRequested = true;
            intent = new Intent(
            "com.pelverel.theoffspringlagulawas.audio.action.START",
            null,
            this,
            AudioService.class
            );
            intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Started as well as bound, so that a running download outlives the screen
        Intent cacheIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService( cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, which onStop restores, so
        // repeated onStart calls cannot register it twice.
        if( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED");
            filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if( audioReceiver != null ){
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ){
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null ){
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, stops the sync pass, unbinds both services and unregisters
     * every receiver, so no broadcast reaches this activity while it is stopped.
     */
    @Override
    protected void onStop () {
        super.onStop();

        // A save already in progress is not duplicated.
        if (playlistExpandable && !Audio307819_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if( serviceBound ) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if( cacheBound ) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if( audioReceiver != null ) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if( ringtoneReceiver != null ) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null ) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again; with seekBar null the
        // one-second progress loop does not reschedule itself.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * primary -1 means no swatch color, leaving the controls background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {

        if( primary != -1 ) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    /**
     * The text is recorded in statusText even when the view is not found, so it can be saved and
     * restored later.
     */
    private void setTrackTitle(String text){
        statusText = text;

        if( titleView == null ){
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if( titleView != null ){
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if( currentTimeView != null ){
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if( totalTimeView == null ){
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if( totalTimeView != null ){
            totalTimeView.setText(text);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {

        if( text != null && text.length() > 0 ) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Null counts as not new, so a live stream without a URI never triggers a metadata fetch.
     */
    private boolean isNewHtml( String html ) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void startRefreshAnimation(){
        // Expanding the refresh item's action view is what displays the refresh animation.
        if( refreshItem != null ){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        // Without a menu item yet, remember to start once the menu is created
        refreshAnimating = refreshItem == null;
    }

    /**
     * Collapses the action view and clears the pending flag so a later menu rebuild does not
     * restart the animation.
     */
    private void stopRefreshAnimation(){
        if( refreshItem != null ){
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    /**
     * Negative indexes, which the adapter may report for a tap outside any row, are ignored.
     */
    @Override
    public void onItemClick(int index){

        if( index < 0 )return;

        playTrackAt(index);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: the item id of every entry is the track index and
     * the group id is one of the TYPE_ constants, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {

        if( playlist != null && playlist.isValidIndex(index) ) {
            AudioItem item = playlist.getItem(index);

            if( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(TYPE_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(TYPE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(TYPE_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(TYPE_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(TYPE_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Makes index current in the local playlist, hands that playlist to the service and sends the
     * play action with the index; if the service is not bound yet it binds, and onServiceConnected
     * then refreshes the controls.
     */
    private void playTrackAt( int index ) {

        if( playlist != null ){
            playlist.setCurrentIndex(index);
        }

        // The track is taken from the adapter, which holds the same playlist as refreshAdapter
        // gave it.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped so the next refresh looks it up again and may replace it
            // with the new track's text.
            titleView = null;

            if( !serviceBound ) {
                bindRequested = true;
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else{
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    /**
     * accent -1 takes the toolbar theme's text color as primary; otherwise the given accent
     * becomes primary. The indicator color is then derived from primary by the theme's
     * inactive-color rule, and every control is tinted with one of the two.
     */
    private void applyToolbarColors(int accent){

        int toolbarTheme;

        if( accent != -1 ) {
            primaryColor = accent;
        }
        else{
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme)
                );
            }
        }

        accentColor = primaryColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if( toolbarTheme != 0 ){
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext( this, toolbarTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if( playButton != null ) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if( pauseButton != null ) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if( trackTitle != null ){
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if( currentTime != null ){
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if( prev != null ) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if( next != null ) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if( shuffle != null ) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if( repeat != null ) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if( totalTime != null ){
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Request codes are the TYPE_ constants given to requestPermissions; TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM map to ringtone types 1, 2 and 4. The pending request is
     * cleared whether or not the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(
    int requestCode,
    String permissions[],
    int[] grantResults) {

        switch( requestCode ) {

            case TYPE_RINGTONE:{
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 1);
                }
            }
            break;

            case TYPE_NOTIFICATION: {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 2);
                }
            }
            break;

            case TYPE_ALARM: {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 4);
                }
            }
            break;

            default:
            super.onRequestPermissionsResult( requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then either asks for the storage permission (first through a rationale
     * dialog when the platform wants one) or, if already granted, starts SetRingtoneService at
     * once and clears the request.
     */
    private void setAudioAsType( int type, int index ) {

        pendingRequestType = type;
        pendingTrackIndex = index;

        // First check to see whether we are allowed access to external storage.
        if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {

            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                String title = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from pendingRequestType when OK is pressed,
                            // which holds the type stored at the start of setAudioAsType.
                            ActivityCompat.requestPermissions(
                            Audio307819.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface p1){
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog( title, listener, cancelListener);
            }
            else{
                // The type itself is the request code, which onRequestPermissionsResult maps back
                // to a ringtone type.
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else{
            // TYPE_ALARM is 3 but SetRingtoneService gets 4, the alarm code getRingtypeLabel
            // expects.
            switch( type ) {

                case TYPE_RINGTONE:
                startSetRingtoneService(index, 1);
                break;

                case TYPE_NOTIFICATION:
                startSetRingtoneService(index, 2);
                break;

                case TYPE_ALARM:
                startSetRingtoneService(index, 4);
                break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(
    String title,
    DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener){

        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage( title)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();

    }

    /**
     * Stores the request, asks the user for confirmation, and on OK opens the system
     * write-settings page for this package with request code 50, which onActivityResult picks up;
     * any refusal clears the request.
     */
    private void requestWriteSettingsThen( int requestType, int trackIndex ) {

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        String title = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelverel.theoffspringlagulawas"));
                        startActivityForResult( intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface p1) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(title,listener, cancelListener);
    }

    /**
     * Refuses with a toast when external storage is not mounted, the track is a live stream, a
     * ringtone is asked for on a device without a phone radio, or the index or playlist is
     * missing; otherwise starts SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // Make sure the SD card is mounted before attempting
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? (AudioItem) playlist.getItem(trackIndex) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Ringtones can't be set from a live stream
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && ringtoneType == 1) {
                    // Ringtones need a phone line
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
                    return;
                }

                // The service gets the item, the playlist folder and the type; it reports back
                // through the RINGTONE_SET and ERROR broadcasts registered in onStart.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, adds the URI for remote items,
     * and uses only the URI when there is no title. Examples: title "Song", artist "A", year
     * "1999" gives "Song (A, 1999)"; album "B" alone gives "Song (B)". The result is wrapped in
     * the listening_to string even when empty.
     */
    private String buildNowPlayingText( AudioItem item ){
        String result = "";

        if( item != null ) {
            String title = item.title;

            if( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Title followed by "(artist, album, year)" for the parts that are present
                if( hasArtist || hasAlbum || hasYear ){
                    String text = title + " (";

                    if( hasArtist ){
                        text += artist;

                        if( hasAlbum ){
                            text += ", " + album;
                        }

                        if( hasYear ){
                            text += ", " + year;
                        }
                    }
                    else if( !hasAlbum ) {
                        if( hasYear ){
                            text += year;
                        }
                    }
                    else {
                        text += album;

                        if( hasYear ){
                            text += ", " + year;
                        }
                    }

                    title = text + ")";
                }

                if( item.isRemote() ){
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    result = title;
                }
            }
            else if( item.uri != null && item.uri.length() > 0 ) {
                result = item.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Null metadata, or the very object TrackMetadata.empty() returns, gives a title-only dialog;
     * otherwise the stream title is added below the item title after a blank line, and the station
     * status, listener counts and bitrate form the stream details. Artist, album and year are
     * cleared because stream metadata has none.
     */
    private void applyShoutcastInfo( AudioItem item, TrackMetadata metadata ){
        String shoutcastText;

        if( metadata != null && metadata != TrackMetadata.empty() ) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
            item.title + lineSeparator + lineSeparator +
            metadata.getStreamTitle()
            : item.title;

            StringBuilder temp = new StringBuilder();

            // Any non-zero status shows as online.
            temp.append( getString(metadata.status != 0 ?
            R.string.metadata_status_online :
            R.string.metadata_status_offline));

            temp.append(lineSeparator).append(
            getString(R.string.metadata_current_listeners,
            metadata.currentListeners, metadata.uniqueListeners));

            temp.append(lineSeparator).append(
            getString(R.string.metadata_peak_listeners,
            metadata.peakListeners));

            temp.append(lineSeparator).append(
            getString(R.string.metadata_max_listeners,
            metadata.maxListeners));

            temp.append(lineSeparator).append(
            getString(R.string.metadata_bitrate,
            metadata.bitrate));

            shoutcastText = temp.toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog swap to the UI thread, which lets
     * fetch callbacks call it from a background thread.
     */
    private void showShoutcastInfo( final AudioItem item, final TrackMetadata metadata ){
        pendingInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    applyShoutcastInfo(item, metadata);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Steps of showShoutcastInfo run by Audio307819_MetadataResultCallback, _TrackInfoCallback and
    // _TrackInfoFallback.
    static void showFetchedTrackInfo( Audio307819 activity, AudioItem item, TrackMetadata metadata ){
        activity.showShoutcastInfo(item, metadata);
    }

    /**
     * Marks the details fetch as finished without showing anything.
     */
    static void endTrackInfoFetch( Audio307819 activity ){
        activity.pendingInfoTask = null;
        activity.pendingItem = null;
    }

    /**
     * Makes the next details dialog open at its top.
     */
    static void scrollTrackInfoToTop( Audio307819 activity ){
        activity.trackInfoScrollY = 0;
    }

    /**
     * Without a TelephonyManager the device is treated as having phone service; otherwise any
     * phone type other than PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if( manager != null ){
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * Rebuilds the controls from the service: when it holds this playlist the seek bar is enabled
     * and synced to position and duration, the title is filled if empty and seeking is wired up;
     * otherwise every control is reset to the no-track state and the list redrawn.
     */
    private void refreshPlaybackUi(){
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int msec = audioService.getDuration();

                    seekBar.setMax( msec);

                    // The service's text replaces the title only when there is no view, no text
                    // yet or the no_track placeholder, so an error message shown there is not
                    // overwritten.
                    if( titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    msec = audioService.getCurrentPosition();

                    if( msec != -1 ){
                        seekBar.setProgress( msec);
                    }
                    else{
                        seekBar.setProgress( 0);
                    }

                    setCurrentTimeText( msec != -1 ? TimeFormatter.format(msec) : "0:00");

                    msec = audioService.getDuration();

                    setTotalTimeText( msec != -1 ? TimeFormatter.format(msec) : "0:00");

                    // Starts the one-second progress loop only while audio is actually running.
                    if( audioService.isPlaying()){
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek; progress set by code also fires this listener and
                        // must not move playback.
                        if( fromUser && audioService != null ) {

                            // The label follows the drag even when the service has moved to
                            // another playlist, but the service is told to seek only for this
                            // playlist.
                            if( isPlayingThisPlaylist() ) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText( TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar){
                    }
                }
                );

                updatePlayPauseButtons( audioService.isPlaying());
            }
            else{
                // The not-this-playlist branch also stops the blink and redraws the rows so no row
                // keeps a playing or paused mark.
                seekBar.setEnabled( false);
                seekBar.setProgress( 0);
                updatePlayPauseButtons( false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle( getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adpt = recyclerView.getAdapter();

                if( adpt != null ){
                    adpt.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play hands the playlist to the service and asks it to play the playlist's current index;
     * prev and next go through the service when it holds this playlist, otherwise they only move
     * the local current index and redraw the list.
     */
    @Override
    public void onClick( View v) {

        if( v != null ) {
            switch( v.getId()) {
                //
                // Handlers for buttons on music controls
                //
                case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                break;

                case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

                case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

                case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adpt = recyclerView.getAdapter();
                    if( adpt != null ){
                        adpt.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

                case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adpt = recyclerView.getAdapter();
                    if( adpt != null ){
                        adpt.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

                // The indicator toggles between SEQUENTIAL and SHUFFLE and confirms the new mode
                // with a toast.
                case R.id.indicator_shuffle: {

                    ShuffleMode shuffleMode = getShuffleMode();

                    if( shuffleMode == ShuffleMode.SEQUENTIAL ){
                        setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                        );
                    }
                    else{
                        setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                        );
                    }
                }
                break;

                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                case R.id.indicator_repeat: {
                    RepeatMode mode = getRepeatMode();
                    switch( mode ) {
                        case OFF:
                        setRepeatMode( RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                        case ONE_TRACK:
                        setRepeatMode( RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                        case ALL_TRACKS:
                        setRepeatMode( RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                        default:
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The item id is the track index passed to menu.add in onCreateContextMenu, and the
        // group id is one of the TYPE_ constants.
        if( itemId != -1) {

            switch (item.getGroupId()) {

                // The item is stored and the progress dialog shown; onPrepareDialog for dialog 3
                // starts the actual fetch.
                case TYPE_TRACK_INFO:{

                    if( playlist != null) {
                        AudioItem clickedItem = playlist.getItem(itemId);

                        if (clickedItem != null) {
                            clickedItem.type.isLiveStream();
                            pendingItem = clickedItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                // Write-settings access is checked first; with it the flow goes straight to the
                // storage permission step, without it the user is sent to the settings screen and
                // the flow resumes in onActivityResult.
                case TYPE_RINGTONE: {

                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAudioAsType(TYPE_RINGTONE, itemId);
                            return true;
                        }

                        requestWriteSettingsThen(TYPE_RINGTONE, itemId);
                        return true;
                    }
                }
                break;

                case TYPE_NOTIFICATION: {

                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAudioAsType(TYPE_NOTIFICATION, itemId);
                            return true;
                        }

                        requestWriteSettingsThen(TYPE_NOTIFICATION, itemId);
                        return true;
                    }
                }
                break;

                case TYPE_ALARM: {

                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAudioAsType(TYPE_ALARM, itemId);
                            return true;
                        }

                        requestWriteSettingsThen(TYPE_ALARM, itemId);
                        return true;
                    }
                }
                break;

                case TYPE_SHARE: {

                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem clickedItem = playlist.getItem(itemId);

                            if (clickedItem != null) {
                                String msg = buildNowPlayingText(clickedItem);

                                if (msg.length() == 0) {
                                    String activityTitle2 = AppInfoUtils.getAppName(this, shareStringRes);
                                    msg = getString(R.string.listening_to, activityTitle2);
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if( intent != null ){
                            startActivity(intent);
                            return true;
                        }
                    }
                }
                break;

                // Builds a play intent for the track, wraps it in a PendingIntent with a fresh
                // request code so it does not replace another one, adds a playlist-reload
                // PendingIntent, and hands the play request to the cache service's download, or to
                // a DOWNLOAD intent with autoplay when the service is not bound.
                case TYPE_PLAY_TRACK_CACHING: {

                    if( playlist != null ) {
                        AudioItem clickedItem = playlist.getItem(itemId);

                        if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
                            int playRequest = RequestCodes.next();
                            boolean hasTitle = clickedItem.title != null && !clickedItem.title.isEmpty();
                            Intent intent = new Intent("com.pelverel.theoffspringlagulawas.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_MANAGER_PREFIX", Audio307819_PlaylistManager.getActionPrefix());

                            if (hasTitle) {
                                intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TITLE", clickedItem.title);
                            }

                            Intent refreshIntent = Audio307819_PlaylistManager.createLoadIntent( this, "Audio307819_playlist.json");

                            PendingIntent callback =
                            PendingIntent.getService( this, RequestCodes.next(), refreshIntent, 0);

                            intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_LOAD_INTENT", callback);
                            PendingIntent serviceRequest = PendingIntent.getService(this, playRequest, intent, 0);

                            if (serviceRequest != null) {

                                if (audioCacheService != null) {
                                    audioCacheService.download(clickedItem.uri, false, true, serviceRequest);
                                }
                                else {
                                    intent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", clickedItem.uri);
                                    intent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT", serviceRequest);
                                    startService(intent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;

                // Both entries play the track the same way; playTrackAt decides nothing about the
                // cache.
                case TYPE_PLAY_TRACK_CACHED:
                case TYPE_PLAY_TRACK: {
                    playTrackAt(itemId);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                break;

                // Queues a download when caching suits the item; live streams and items that are
                // not cacheable are skipped.
                case TYPE_START_TRACK_CACHING: {

                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(itemId);

                        if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(clickedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", clickedItem.uri);
                                intent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                }
                break;

                case TYPE_STOP_TRACK_CACHING: {

                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem clickedItem = playlist.getItem(itemId);

                            if (clickedItem != null) {
                                audioCacheService.cancelDownload(clickedItem.uri);
                                return true;
                            }
                        }
                    }
                }
                break;

                // Pause and stop act only when the tapped row is the service's current track on
                // this playlist.
                case TYPE_PAUSE_TRACK: {

                    if (audioService != null && playlist != null) {
                        boolean current = playlist.isSameAs( audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId);

                        if( current ){
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent( audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

                case TYPE_STOP_TRACK: {

                    if ( audioService != null && playlist != null) {
                        boolean current = playlist.isSameAs( audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId);

                        if( current ){
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

                // For the service's current track playback seeks to 0; for any track the stored
                // progress is reset to 0 when the cache service is bound, and the list is redrawn
                // so rows show the change.
                case TYPE_START_TRACK_OVER: {

                    if( audioService != null && playlist != null){
                        boolean modified = false  ;
                        boolean current = playlist.isSameAs( audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId);

                        if( current ){
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);

                            if( audioCacheService != null ){
                                audioCacheService.setProgress2(
                                    playlist.getUri(itemId)
                                    , 0);
                            }

                            modified = true;
                        }
                        else if( audioCacheService != null ){
                            audioCacheService.setProgress2(
                                playlist.getUri(itemId)
                                , 0);
                            modified = true;
                        }

                        if( modified ){
                            RecyclerView.Adapter adpt = recyclerView.getAdapter();

                            if( adpt != null ){
                                adpt.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;

                case TYPE_DELETE_FROM_CACHE: {

                    if( playlist != null) {
                        AudioItem clickedItem = playlist.getItem(itemId);

                        if (clickedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(clickedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", clickedItem.uri);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                }
                break;

                default:
                return super.onContextItemSelected(item);
            }

            // After a break every listed group counts as handled, even when its checks failed, so
            // the superclass sees only unknown groups and items with id -1.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Group ids for the track context menu; TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM also
     * serve as permission request codes.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;
    private static final int TYPE_SHARE = 4;
    private static final int TYPE_TRACK_INFO = 6;
    private static final int TYPE_PLAY_TRACK_CACHING = 11;
    private static final int TYPE_START_TRACK_CACHING = 12;
    private static final int TYPE_STOP_TRACK_CACHING = 13;
    private static final int TYPE_PLAY_TRACK_CACHED = 14;
    private static final int TYPE_PLAY_TRACK = 15;
    private static final int TYPE_PAUSE_TRACK = 16;
    private static final int TYPE_STOP_TRACK = 17;
    private static final int TYPE_START_TRACK_OVER = 18;
    private static final int TYPE_DELETE_FROM_CACHE = 19;

    /**
     * Posted after an asset could not be opened; it closes the progress dialog once the current
     * dialog preparation has ended.
     */
    private class TrackInfoAssetFailure implements Runnable {
        private Audio307819 owner;
        private AudioItem item;

        TrackInfoAssetFailure(Audio307819 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void run() {
            owner.removeDialog(3);
        }
    }

    /**
     * Posted when the progress dialog opens without a pending item, to close it again.
     */
    private class TrackInfoNoPending implements Runnable {
        private Audio307819 owner;

        TrackInfoNoPending( Audio307819 owner ) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.removeDialog(3);
        }
    }

    /**
     * Receives tag details for file tracks; it clears the pending fetch at once, then on the UI
     * thread replaces the progress dialog with the details dialog, falling back to the item title
     * when the tags have none.
     */
    private class TrackInfoStreamCallback implements InfoCallback {

        Audio307819 owner;
        AudioItem item;

        TrackInfoStreamCallback( Audio307819 owner, AudioItem item ){
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onTrackInfo( final TrackInfo info ){
            owner.pendingInfoTask = null;
            owner.pendingItem = null;

            if (owner.handler != null) {
                owner.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        owner.removeDialog(3);

                        if( info != null ) {
                            owner.trackInfoTitle = info.title != null && info.title.length() > 0 ?
                            info.title : item.title;

                            owner.trackInfoArtist = info.artist;
                            owner.trackInfoAlbum = info.album;
                            owner.trackInfoYear = info.year;
                        }
                        else {
                            owner.trackInfoTitle = item.title;
                            owner.trackInfoArtist = "";
                            owner.trackInfoAlbum = "";
                            owner.trackInfoYear = "";
                        }

                        owner.trackInfoShoutcast = "";
                        owner.trackInfoDescription = item.description;
                        owner.trackInfoScrollY = 0;
                        owner.trackInfoShowing = true;
                        owner.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Receives live stream metadata and forwards it to showShoutcastInfo, which posts the dialog
     * work to the handler.
     */
    private class TrackInfoMetadataCallback implements MetadataTask.Listener {

        Audio307819 owner;
        AudioItem item;

        TrackInfoMetadataCallback( Audio307819 owner, AudioItem item ){
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onMetadataReady( TrackMetadata metadata ){
            owner.showShoutcastInfo(item, metadata);
        }
    }

    /**
     * The content view of the details dialog, created in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Reconciles each playlist item's cache record with the files on disk, the network policy and
     * the service's current playback, on a background thread; it returns true when any record
     * changed, and onPostExecute then redraws the list. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio307819 owner;

        @Override
        protected void onCancelled(){
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // Results of a cancelled pass are dropped, since a newer pass has been started.
            if( !isCancelled() && changed && owner.recyclerView != null ) {
                RecyclerView.Adapter adpt = owner.recyclerView.getAdapter();

                if( adpt != null ){
                    adpt.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean result = false;

            if( owner.playlist != null && owner.audioCacheService != null ){
                // Policy is read once per pass, so every item in the pass is judged by the same
                // settings.
                final boolean cacheEnabled = NetworkPolicy.isCachingAllowed();
                final boolean downloadEnabled = NetworkPolicy.isDownloadAllowed();

                if( owner.audioService != null ) {
                    boolean currentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // For a different playlist AudioItem.empty() stands in for the current item,
                    // so no row is treated as current.
                    AudioItem currentItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int len = owner.playlist.size();

                    for( int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if( item != null ) {
                            final String uriString = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if( owner.audioCacheService.isLoaded(uriString)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uriString);

                                // A record flagged as downloaded loses the flag when caching is
                                // off or the file is gone.
                                if( cacheItem.downloaded ) {

                                    if( !cacheEnabled || !owner.isFileCached(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloadedFlag(
                                            uriString,false);
                                        result = true;
                                    }
                                }
                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {

                                    if( cacheEnabled && owner.isFileCached(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloadedFlag( uriString,true);
                                    }
                                    else{
                                        owner.audioCacheService.setStatus(
                                            uriString, CacheItem.CacheState.NONE );
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are queued again with the cache service when
                                // downloading is allowed and the item suits caching.
                                if( downloadEnabled && state == CacheItem.CacheState.QUEUED ){

                                    if( item.isCacheable() && !item.type.isLiveStream() ){
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if( (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (!currentPlaylist || !isCurrent) ){
                                    owner.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while audio runs, PAUSED when paused; in any other state it is left
                            // as it is.
                            if( currentPlaylist && isCurrent ) {
                                CacheItem.CacheState state;

                                if( owner.audioService.isPlaying()) {
                                    state =
                                    owner.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if( !owner.audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                owner.audioCacheService.setStatus( uriString, state);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the downloaded checks run, since no
                    // current track is known.
                    int len = owner.playlist.size();

                    for( int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if( item != null ) {
                            final String uriString = item.uri;

                            if (owner.audioCacheService.isLoaded(uriString)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uriString);

                                if( cacheItem.downloaded ) {

                                    if( !cacheEnabled || !owner.isFileCached(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloadedFlag(
                                            uriString, false);
                                        result = true;
                                    }
                                }
                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {

                                    if( cacheEnabled && owner.isFileCached(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloadedFlag(
                                            uriString,true);
                                    }
                                    else{
                                        owner.audioCacheService.setStatus(
                                            uriString, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if( owner.playlist != null ) {
                AudioCacheService svc = owner.audioCacheService;
            }

            return new Boolean(result);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            }
            else if( "com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles manager results: LOADED and EXPANDED install the manager's playlist with the stored
     * modes and sync it into the service; LOADED also saves it and refreshes the controls,
     * NOT_LOADED falls back to expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = false;

            if( "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: the service is counted as using this
                // playlist when it holds none or one that matches the old playlist.
                if( audioService != null &&
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist))) {
                    isPlaying = true;
                }

                // The stored modes override whatever modes the loaded file carried.
                RepeatMode rpt = getRepeatMode();
                ShuffleMode shf = getShuffleMode();

                Playlist p = Audio307819_PlaylistManager.getCurrentPlaylist();

                if( p != null ){
                    playlist = p;
                    playlist.repeatMode = rpt;
                    playlist.shuffleMode = shf;

                    // syncPlaylistWithService reads the playlist field, so it must be assigned
                    // first.
                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if( isPlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if( audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if( "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from its sources instead.
                expandPlaylist();
            }
            else if( "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if( audioService != null &&
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist))) {
                    isPlaying = true;
                }

                RepeatMode rpt = getRepeatMode();
                ShuffleMode shf = getShuffleMode();

                Playlist p = Audio307819_PlaylistManager.getCurrentPlaylist();

                if( p != null ){
                    playlist = p;
                    playlist.repeatMode = rpt;
                    playlist.shuffleMode = shf;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if( isPlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if( "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if( "com.pelverel.theoffspringlagulawas.Audio307819.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.STATUS");

                if( status != null ) {
                    // valueOf throws on a status name that is not a PlaylistStatus.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf( status);

                    switch( statusCode ){

                        case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        break;

                        default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service to a newly loaded playlist while keeping its current track: if the
     * service's playlist is the same playlist but does not match the field, the service's current
     * track is found again in the new list. Example: track X at index 3 in the service and at
     * index 5 in the new list makes index 5 current.
     */
    private void syncPlaylistWithService( Playlist otherPlaylist ){

        if( audioService != null && otherPlaylist != null ) {
            Playlist thisPlaylist = audioService.getPlaylist();

            if( thisPlaylist != null ){
                Playlist.resetIds();

                // Callers set the playlist field to otherPlaylist before calling, so this compares
                // the service's playlist with the new one.
                if( !thisPlaylist.matches((Object) playlist) ){

                    // A service playing some other playlist keeps it untouched.
                    if( !thisPlaylist.isSameAs(otherPlaylist)){
                        return;
                    }

                    // The stored index is used only when it still points at the service's current
                    // item; otherwise the item is searched by identity and then by URI, and -1
                    // results leave the current index unchanged.
                    int position = thisPlaylist.getCurrentIndex();

                    // Find the service's current track in the new playlist
                    if (position == -1 || !AudioItem.areSame(
                        thisPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if( item != null ){
                            position = otherPlaylist.indexOf(item);

                            if( position == -1 ){
                                position = otherPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }

                    if(otherPlaylist.isValidIndex(position)){
                        otherPlaylist.setCurrentIndex(position);
                    }
                }

                // The service's playback state is copied before setPlaylist. This keeps
                // playbackState, which savePlaybackState writes out, in step with the service.
                otherPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service held no playlist, so the new playlist is handed over
            // in that case too.
            audioService.setPlaylist(otherPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(RepeatMode mode){
        ImageView repeat = (ImageView) findViewById (R.id.indicator_repeat);
        if( repeat != null ) {

            int color = accentColor;

            switch( mode ) {
                case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;
                case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
                case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(Audio307819.this, R.attr.colorPrimary));
                color = primaryColor;
                break;
                default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE keeps the current icon and
     * switches it to the active color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById( R.id.indicator_shuffle);
        if( shuffle != null ) {
            int color = accentColor;

            switch( mode ){
                case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;
                case SHUFFLE:
                color = primaryColor;
                break;
                default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when audio is running on this playlist,
     * play in every other case.
     */
    private void updatePlayPauseButtons( boolean isPlaying){

        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if( playButton != null ) {
            if (showPause) {
                playButton.setVisibility( View.GONE);
            }
            else {
                playButton.setVisibility( View.VISIBLE);
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if( pauseButton != null ){
            if( showPause ){
                pauseButton.setVisibility( View.VISIBLE);
            }
            else{
                pauseButton.setVisibility( View.GONE);
            }
        }
    }

    /**
     * Forces the label visible so a blink stopped in its hidden phase does not leave the time
     * hidden.
     */
    private void stopBlink(){
        if( blinkController != null && currentTimeView != null ) {
            blinkController.stop();
            currentTimeView.setVisibility( View.VISIBLE);
        }
    }

    /**
     * Updates the controls from service broadcasts; every broadcast is ignored while the service
     * is not on this playlist, including when no service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( !isPlayingThisPlaylist()) {
                return;
            }

            // Each state change sets the buttons and title, then redraws the list and restarts the
            // cache sync so row marks follow the new state.
            if( "com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra( "com.pelverel.theoffspringlagulawas.extra.STATE");
                intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);

                switch( PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new track's text and the pause button at once and resets
                    // the time, before the track has started.
                    case Preparing:
                    if( audioService != null ) {
                        setTrackTitle( audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons( true);
                    stopBlink();

                    if( seekBar != null ){
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;
                    // A real title is replaced by empty text on stop, while the no_track
                    // placeholder stays.
                    case Stopped:

                    if( seekBar == null ) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if( seekBar != null ) {
                        seekBar.setProgress( 0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons( false);
                    stopBlink();

                    if( statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                    // Playing rebuilds the controls through refreshPlaybackUi, which also restarts
                    // the one-second progress loop.
                    case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons( true);
                    stopBlink();
                    break;
                    // Paused shows the play button and starts the time blink.
                    case Paused:
                    updatePlayPauseButtons( false);

                    if( blinkController != null ) {
                        blinkController.start();
                    }
                    break;
                    default:
                    break;
                }

                RecyclerView.Adapter adpt = recyclerView.getAdapter();

                if( adpt != null ){
                    adpt.notifyDataSetChanged();
                }

                if( cacheSyncTask != null ) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Audio307819.this;
                cacheSyncTask.execute();
            }
            else if( "com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED".equals(action)) {

                // Jumps the seek bar and label to the position the service reports.
                if( seekBar != null ) {
                    int seekPosition = intent.getIntExtra( "com.pelverel.theoffspringlagulawas.extra.SEEK_POSITION", 0);
                    seekBar.setProgress( seekPosition);
                    setCurrentTimeText( TimeFormatter.format(seekPosition));
                }
            }
            else if( "com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra( "com.pelverel.theoffspringlagulawas.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder; while stopped, a real title already
                // shown is cleared instead of replaced.
                if( text == null || text.length() == 0 ) {
                    text = getString( R.string.no_track);
                }
                else if( audioService != null ){

                    if( audioService.getPlaybackState() == PlaybackState.Stopped ) {

                        if( statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle( text);
            }
            else if( "com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if( "com.pelverel.theoffspringlagulawas.broadcast.ERROR".equals(action)) {
                // The error text is shown in the title area until a later update replaces it.
                String errorMessage = intent.getStringExtra( "com.pelverel.theoffspringlagulawas.extra.ERROR_MESSAGE");

                if( errorMessage != null ) {
                    setTrackTitle( errorMessage);
                }
            }
        }
    }

}
