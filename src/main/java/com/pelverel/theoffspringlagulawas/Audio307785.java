/*
 * Shows a playable track list in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks the download and cache state of each track. The playlist
 * is built directly from resource arrays, or, when those arrays make it expandable, it comes from
 * a playlist manager service that loads, expands and saves it as a JSON file and answers with
 * local broadcasts. onStart binds both services and registers three broadcast receivers, and
 * onStop undoes this, so audioService, cacheService and the receivers can be null whenever a
 * method runs. Repeat and shuffle modes are persisted in shared preferences and copied onto both
 * this screen's playlist and the service's playlist. Context-menu choices set a track as a
 * ringtone, notification or alarm sound after permission steps, share it, queue downloads, or load
 * its metadata into a dialog.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the button, row-click and context-menu callbacks itself, so the adapter and every
 * player control report back to this one object.
 */
public class Audio307785 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set only when onToolbarSwatchReady gets a real colour hint, and then painted onto the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Created in onCreate and used to register the receivers in onStart and to unregister them in
     * onStop, so onCreate must run before either.
     */
    private LocalBroadcastManager broadcastManager;

    // Content view:
    protected RecyclerView recyclerView;
    /**
     * Read by savePlaylistState to find the first fully visible row, and used by
     * refreshPlaylistView and the go-to-current-track menu item to scroll.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Stays -1 until onCreate resolves it, and is used only to build the fallback share text from
     * the app name.
     */
    int appNameId = -1;
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;

    private TextView trackTitleView;
    /**
     * Holds the last text given to setTrackTitle and survives rotation through the saved state.
     * Several paths compare it with the no_track string to decide whether a real title is on
     * screen.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Text for the track-info dialog, filled by fillTrackInfo, written into the dialog by
     * onPrepareDialog, and saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose metadata is being loaded. A non-null value restored in onCreate counts as
     * restoring the info dialog, and onPrepareDialog for LOADING_DIALOG starts the fetch from it.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; the loading dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    MetadataTask metadataLoader;
    /**
     * isNewHtml compares live-stream URIs with this value, and a matching URI skips the network
     * fetch and shows empty metadata. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog is up; its OK button and its cancel listener clear it, and
     * it controls whether onSaveInstanceState captures the scroll position.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's description, reset to 0 for each newly shown track and
     * captured in onSaveInstanceState so rotation keeps it.
     */
    int trackInfoScrollY;

    /**
     * This screen's own list; the playlist manager broadcasts may replace it, and the service can
     * hold this same object or a different one.
     */
    private Playlist playlist;
    /**
     * True only for a fresh launch that did not come from a notification. It allows at most one
     * automatic start of track 0 and is cleared after the first chance to use it.
     */
    private boolean autoStartPending;
    /**
     * Whether the track resources need the playlist manager; it decides whether onRestart reloads
     * and whether onStop saves the playlist file.
     */
    private boolean playlistExpandable;

    /**
     * Carry the request code and the track index (passed as type) through the write-settings
     * screen, the rationale dialog and the permission result; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1, pendingType = -1;

    /**
     * Set when the refresh progress must show before the options menu exists; onCreateOptionsMenu
     * then calls showRefreshIcon again once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; it is set only for expandable playlists and
     * survives rotation.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamPreference = PlayerType.STREAM;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Ids for the managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int LOADING_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Constructed on the main thread with the activity, so runnables posted to it run where
     * dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * These three codes go both to ActivityCompat.requestPermissions and to the switches that map
     * them to ringtone, notification and alarm types.
     */
    private static final int REQUEST_CODE_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_SET_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks it to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    // Context menu groups:
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Each group id picks the action in onContextItemSelected, while the item id of the same entry
     * carries the track index.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_ON_WEB = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_IMMEDIATE = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_SET_PROGRESS = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Set on connection from the binder and nulled in onDestroy; onServiceDisconnected leaves it
     * set and only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or disconnection; onStop unbinds only when it is
     * set.
     */
    private boolean serviceBound = false;
    /**
     * Blocks a second bindService from onStart or playTrack while an earlier bind request is still
     * in effect.
     */
    private boolean bindRequested = false;
    /**
     * Receives the AudioService binding. On connection it refreshes the player UI, merges this
     * screen's playlist with the service's one and performs any pending automatic start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service ) {
            // Cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The null checks below allow for audioService being null after this lookup.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist merge, so the seek bar, times and buttons reflect the
            // service's state as soon as it connects.
            updatePlayerUi();

            // A track of this list that is paused in the service makes the current-time view
            // blink.
            if ( audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                startBlinking();

            if ( playlist != null && audioService != null ) {
                Playlist p = audioService.getPlaylist();
                if ( p != null && p.size() != 0 ) {
                    // When the service already plays an equivalent list, the service's object is
                    // adopted so both sides share one current index and playback state.
                    if ( playlist.isSameAs( p ) ) {
                        playlist = p;
                        // Clears the service's retry counter and resume flag whenever it is given
                        // a list from this screen; the same pair of calls recurs before each
                        // playback request.
                        audioService.retryCount = 0;
                        audioService.setResumePlayback( false );

                        // Just give the new playlist to the adapter:
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                } else {
                    // The service has no playlist yet, so hand it ours:
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    audioService.setResumePlayback( false );
                }

                // An explicit AutoPlayTrack from the launching intent wins over the plain auto
                // start of track 0. Both flags are cleared so playback starts only once per
                // launch. As in refreshPlaylistView, playback starts only when the service is
                // stopped, or paused on another list.
                boolean canAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() );
                // Example: AutoPlayTrack 3 with a stopped service plays track 3; with the service
                // playing this list nothing starts, but both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else {
                    if (autoStartPending) {
                        if (canAutoPlay) playTrack(0);

                        autoStartPending = false;
                    }
                }
            }

            // Syncronize the Playlist's repeat/shuffle modes with ours again:
            updateShuffleAndRepeatFromSaved();
        }

        @Override
        public final void onServiceDisconnected( ComponentName arg0 ) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Receives the AudioCacheService binding. On connection it sets the cache's current file,
     * preloads this screen's cache file and restarts the playlist cache task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service ) {
            // Cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Both calls happen before the cache task starts, so the task sees the cache entries
            // for this screen.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Audio307785_cache.dat");
            // Cancelling any earlier task keeps at most one reconciliation running against the
            // shared cache state.
            if ( parallelPlaylistCacheTask != null )
                parallelPlaylistCacheTask.cancel( true );
            parallelPlaylistCacheTask = new PlaylistCacheTask();
            parallelPlaylistCacheTask.activity = Audio307785.this;
            parallelPlaylistCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected( ComponentName arg0 ) {
            cacheBound = false;
            // The pending cache callback is dropped together with the binding it belongs to.
            pendingCallback = null;
        }
    };

    private CacheEntry pendingCallback;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Started on cache connection and on each playback state change, then cancelled in onStop.
     */
    private PlaylistCacheTask parallelPlaylistCacheTask;

    /**
     * Gate the context-menu entries and the share toolbar item; all start true and nothing in this
     * class changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * highlightColor tints active controls and indicators, normalColor tints inactive ones;
     * applyToolbarTheme recomputes both from the toolbar theme.
     */
    private int highlightColor = 0xdfffffff;
    private int normalColor = 0xdfffffff;

    /**
     * One Toast is reused, so showToast replaces the previous message's text instead of stacking
     * new toasts.
     */
    private Toast toast = null;

    private boolean blinkOn = false;
    /**
     * Each run of the runnable toggles the current-time view between visible and invisible;
     * startBlinking runs it while a track is paused, and stopBlinking leaves the view visible.
     */
    private BlinkController blinkTimer = new BlinkController( new Runnable()
    {
        @Override
        public final void run()
        {
            if ( timeCurrentView != null )
            {
                // blinkOn is flipped after it is used, so successive runs alternate visible and
                // invisible.
                if ( blinkOn )
                    timeCurrentView.setVisibility( View.VISIBLE );
                else
                    timeCurrentView.setVisibility( View.INVISIBLE );
                blinkOn = !blinkOn;
            }
        }
    } );

    /**
     * Updates the seek bar and current time once, then reposts itself every 1000 ms only while the
     * service is playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int elapsedSecs = audioService.getCurrentPosition();
                    // -1 means the position is unknown; setProgress clamps it to the bar's
                    // minimum, and the time reads 0:00.
                    if (elapsedSecs != -1) {
                        seekBar.setProgress(elapsedSecs);
                        setCurrentTime(TimeFormatter.format(elapsedSecs));
                    } else {
                        seekBar.setProgress(elapsedSecs);
                        setCurrentTime("0:00");
                    }

                    // The self-repost uses the seek bar, so onStop dropping seekBar also stops the
                    // next round from reaching a bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio307785.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lowercases a constant, so the result is always audio_event.
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when both the service and this screen have a list and the service's list isSameAs
     * this one; most player-UI updates and the service receiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Builds the share line for one item. Example: title Song, artist Band, no album and year 1999
     * give Song (Band, 1999); album LP and year 1999 with no artist give Song (LP, 1999); year
     * alone gives Song (1999).
     */
    private String getShareText( AudioItem item )
    {
        String text = "";
        if ( item != null )
        {
            String title = item.title;
            if ( title != null && title.length() > 0 )
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; otherwise the bare title is used.
                if ( hasArtist || hasAlbum || hasYear )
                {
                    String details = title + " (";
                    if ( hasArtist )
                    {
                        details = details + artist;
                        if ( hasAlbum )
                            details = details + ", " + album;
                        if ( hasYear )
                            details = details + ", " + year;
                    }
                    else if ( !hasAlbum )
                    {
                        // With neither artist nor album, only the year goes inside the
                        // parentheses, with no leading comma.
                        if ( hasYear )
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if ( hasYear )
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Remote items get a space and their URI after the title; local items share only
                // the title.
                text = item.isRemote() ? ( title.length() > 0 ? title + " " : title ) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 )
                    text = item.uri;
            }
        }
        // Every branch ends in the listening_to format, so an item with neither a title nor a URI
        // still yields that format's text around an empty value.
        return getString( R.string.listening_to, text );
    }

    /**
     * Colours the player controls. A hint of -1 means none was given, so the toolbar theme's text
     * colour is used; normalColor is then derived from highlightColor as its inactive form.
     */
    private void applyToolbarTheme( int swatchBgColor )
    {
        // onCreate passes -1, while onToolbarSwatchReady passes its body text colour hint, which
        // may also be -1.
        if ( swatchBgColor == -1 )
        {
            int theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( theme != 0 )
            {
                highlightColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, theme ) );
            }
        } else
            highlightColor = swatchBgColor;

        // Without a toolbar theme attribute, inactive indicators keep the same colour as active
        // ones.
        normalColor = highlightColor;
        int theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( theme != 0 )
        {
            normalColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, theme ),
                    highlightColor );
        }

        ImageView play = ( ImageView ) findViewById( R.id.play );
        if ( play != null )
        {
            play.setColorFilter( highlightColor,
                    PorterDuff.Mode.SRC_IN );
        }

        ImageView pause = ( ImageView ) findViewById( R.id.pause );
        if ( pause != null )
        {
            pause.setColorFilter( highlightColor,
                    PorterDuff.Mode.SRC_IN );
        }

        TextView title = ( TextView ) findViewById( R.id.track_title );
        if ( title != null )
        {
            title.setTextColor( highlightColor );
        }

        TextView timeCur = ( TextView ) findViewById( R.id.time_current );
        if ( timeCur != null )
        {
            timeCur.setTextColor( highlightColor );
        }

        ImageView prev = ( ImageView ) findViewById( R.id.prev );
        if ( prev != null )
        {
            prev.setColorFilter( highlightColor,
                    PorterDuff.Mode.SRC_IN );
        }

        ImageView next = ( ImageView ) findViewById( R.id.next );
        if ( next != null )
        {
            next.setColorFilter( highlightColor,
                    PorterDuff.Mode.SRC_IN );
        }

        // Both indicators are repainted here with the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator are what switch them to highlightColor for an active mode.
        ImageView shuffle1 = ( ImageView ) findViewById(R.id.indicator_shuffle);
        if (shuffle1 != null)
        {
            shuffle1.setColorFilter( normalColor,
                    PorterDuff.Mode.SRC_IN );
        }

        ImageView repeat = ( ImageView ) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = ( TextView ) findViewById( R.id.time_total );
        if ( total != null )
        {
            total.setTextColor( highlightColor );
        }
    }

    /**
     * Starts the blink timer even if timeCurrentView has not been looked up yet, since the
     * runnable checks the view itself.
     */
    private void startBlinking()
    {
        if ( blinkTimer != null )
            blinkTimer.start();
    }

    /**
     * Stops only when the view exists, and then forces it visible so a blink cannot leave the time
     * hidden.
     */
    private void stopBlinking()
    {
        if ( blinkTimer != null && timeCurrentView != null )
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Both indicators follow the persisted modes, not the playlist's fields, so preferences decide
     * what is shown.
     */
    private void updateShuffleAndRepeatFromSaved()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Asks the playlist manager to write this screen's playlist to its JSON file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent( "com.pelverel.theoffspringlagulawas.Audio307785.PlaylistManager.action.SAVE",
                null, this, Audio307785_PlaylistManager.class );
        intent.putExtra( "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
                "Audio307785_playlist.json" );
        // The playlist is handed over through the manager's static setter rather than the intent,
        // and is set before the SAVE request is sent.
        Audio307785_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * App-wide preferences holding REPEAT_MODE and PLAYLIST_MODE; the list position lives in the
     * activity's own preferences from getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelverel.theoffspringlagulawas.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, and, when there is a playlist, its playback state name
     * and current index. It runs on every onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if ( layoutManager != null ) {
            // Get the first completely visible item position:
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 occurs when no row is completely visible, for example a single row taller than
            // the list, so the saved position falls back to 0.
            if ( firstVisibleIndex == -1 )
                firstVisibleIndex = 0;
            // refreshPlaylistView reads listIndex back from these same activity preferences to
            // restore the scroll position.
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", firstVisibleIndex );

                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, updates the
     * indicator, persists it as PLAYLIST_MODE and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist p = playlist;
        if (p != null)
        {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                p.shuffle();
        }

        // The service's list is handled separately because it may be a different object from this
        // screen's list.
        Playlist p2 = audioService != null ? audioService.getPlaylist() : null;
        if (p2 != null)
        {
            p2.shuffleMode = mode;
            // If both references point to one object, it was already shuffled above and
            // hasSameOrder keeps it from being shuffled twice; a different list with another order
            // is shuffled on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if ( p != null ? !p2.hasSameOrder( p ) : true )
                    p2.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which getSavedShuffleMode reads back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null messages are ignored, so callers may pass null to skip the toast.
     */
    private void showToast( String toastMessage)
    {
        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            // The Toast is created lazily on first use with an empty text that is replaced before
            // showing.
            if (toast == null) {
                // Create if does not exist:
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; types other than ringtone, notification and alarm
     * throw.
     */
    private String getRingtoneTypeLabel( int type )
    {
        int label;
        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;

            default:
                // Callers in this class pass only the three RingtoneManager constants, so this
                // path is reached only by a new caller passing another value.
                throw new IllegalArgumentException(
                        new StringBuilder("Invalid type: ").append(type).toString() );
        }

        return getString( label );
    }

    /**
     * True when the device has a phone type, and also when no TelephonyManager is returned; only
     * PHONE_TYPE_NONE, as on Wi-Fi-only devices, gives false.
     */
    private boolean isCellularDevice()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        // This check both hides the ringtone menu entry and refuses to set a ringtone in
        // setAsRingtoneType.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M the permission is granted at install, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                true : Settings.System.canWrite( this );
    }

    /**
     * Records the pending request, then explains why system settings access is needed; confirming
     * opens the system screen, and its result comes back to onActivityResult.
     */
    private void showRequestWriteSettings( int requestCode, int type )
    {
        pendingRequestCode = requestCode;
        pendingType = type;

        showConfirmDialog( getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface dialog, int which ) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI takes the user straight to this app's
                                // write-settings switch.
                                intent.setData( Uri.parse( "package:com.pelverel.theoffspringlagulawas" ) );
                                // Request code 50 lets onActivityResult recognise the return from
                                // this screen.
                                startActivityForResult( intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION );
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Declining clears the pending pair, so a later settings result
                                // cannot resume the request.
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingType = -1;
                    }
                }
        );
    }

    /**
     * Second step of setting a sound: it needs storage permission and then calls setAsRingtoneType
     * directly or through onRequestPermissionsResult. The type parameter carries the track index.
     */
    private void requestStorageAndSetAudio( final int requestCode, final int type )
    {
        pendingRequestCode = requestCode;
        pendingType = type;

        if ( ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            // When the user has declined before, a rationale dialog comes first and the system
            // request is made only after they confirm.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialog, int which )
                            {
                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode was set from requestCode above, so
                                        // the result returns with the same code the switches
                                        // expect.
                                        ActivityCompat.requestPermissions(Audio307785.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                pendingRequestCode = -1;
                                pendingType = -1;
                            }
                        }
                );
            }
            else
            {
                // Without a rationale the system request is made straight away; the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions( this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode );
            }
        }
        else
        {
            // Permission is already granted, so the request code maps straight to a ringtone type
            // and the sound is set now.
            switch ( requestCode )
            {
                case REQUEST_CODE_SET_RINGTONE_PERMISSION:
                    setAsRingtoneType( type, RingtoneManager.TYPE_RINGTONE );
                    break;

                case REQUEST_CODE_SET_NOTIFICATION_PERMISSION:
                    setAsRingtoneType( type, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case REQUEST_CODE_SET_ALARM_PERMISSION:
                    setAsRingtoneType( type, RingtoneManager.TYPE_ALARM );
                    break;
            }

            // Clear pending request and type:
            pendingRequestCode = -1;
            // Cleared here because no asynchronous permission result will arrive for this request.
            pendingType = -1;
        }
    }

    /**
     * Finishes a storage permission request started by requestStorageAndSetAudio, using the track
     * index kept in pendingType.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE_PERMISSION:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtoneType( pendingType, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_PERMISSION:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtoneType( pendingType, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_PERMISSION:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtoneType( pendingType, RingtoneManager.TYPE_ALARM );
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            }
        }

        // Cleared after every result, including codes passed to super, so a finished request
        // cannot be resumed by a later settings result.
        pendingRequestCode = -1;
        pendingType = -1;
    }

    /**
     * Checks storage, playlist, index, stream type and device in that order, with a toast for each
     * failure, then starts SetRingtoneService with the item, the playlist folder and the ringtone
     * type.
     */
    private void setAsRingtoneType( int position, final int type ) {
        // External storage must be mounted before any sound can be set.
        if ( ! Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            Toast.makeText( this, getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel( type ) ),
                    Toast.LENGTH_LONG ).show();
            return;
        }

        if ( playlist != null ) {
            AudioItem item = null;
            if ( playlist.isValidIndex( position ) )
                item = playlist.getItem( position );

            if ( item != null ) {
                // Live streams have no fixed file, so they cannot become a sound.
                if ( item.type.isLiveStream() ) {
                    // Cannot set ringtone of a live stream.
                    Toast.makeText( this, getString( R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
                } else {
                    // Notification and alarm sounds are allowed on devices without phone hardware;
                    // only ringtones are refused there.
                    if ( !isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The service gets the whole AudioItem plus the folder, so it can find the
                        // file without this screen's playlist.
                        Intent ringtoneSet = new Intent(this,
                                SetRingtoneService.class);
                        ringtoneSet.putExtra(
                                "com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneSet.putExtra(
                                "com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneSet.putExtra(
                                "com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneSet);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf never returns null, so the fallbacks
     * below are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Load the repeat mode from preferences:
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        if ( prefs != null )
            mode = Playlist.RepeatMode.valueOf( prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        // Fallback order: this screen's playlist, then the service, then OFF.
        if ( mode == null )
        {
            // If it was not found in preferences, use one from playlist:
            if ( playlist != null )
                mode = playlist.repeatMode;
            else {
                if ( audioService != null )
                    mode = audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Mirror of getSavedRepeatMode for PLAYLIST_MODE with SEQUENTIAL as the default; the same
     * valueOf rule applies.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Load the playlist mode from preferences:
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
            mode = Playlist.ShuffleMode.valueOf( prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        if ( mode == null )
        {
            // If it was not found in preferences, use one from playlist:
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else {
                if ( audioService != null )
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the repeat mode to the service and to this screen's list, which may be separate
     * objects, then updates the indicator, persists it and optionally shows a toast.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage )
    {
        // The service is told first so its current playback follows the mode immediately.
        if ( audioService != null )
            audioService.setRepeatMode( mode );
        if ( playlist != null )
            playlist.repeatMode = mode;

        updateRepeatIndicator( mode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                // Persisted under the same key that getSavedRepeatMode reads.
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
            showToast( toastMessage );
    }

    /**
     * Picks the icon and tint for a repeat mode: OFF uses the plain icon in the inactive colour,
     * ONE_TRACK the repeat-one icon highlighted, and ALL_TRACKS the plain icon highlighted.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode newMode)
    {
        ImageView repeat = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( repeat != null )
        {
            switch ( newMode ) {
                case OFF:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The second setColorFilter call replaces the first, so the icon ends up tinted
                // with highlightColor.
                case ALL_TRACKS:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Tints the shuffle indicator: SEQUENTIAL and unknown modes reset the icon and use the
     * inactive colour, while SHUFFLE only changes the tint.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode newMode )
    {
        ImageButton shuffle = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( shuffle != null )
        {
            switch ( newMode )
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
                    break;

                // The drawable is left as it is, so the icon set by the sequential branch stays
                // and only its colour changes.
                case SHUFFLE:
                    shuffle.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; without a menu item yet,
     * the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshIcon()
    {
        boolean startWhenReady = true;

        if ( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView(
                    refreshItem );
            // The request is done, so nothing is left for onCreateOptionsMenu to repeat.
            startWhenReady = false;
        }

        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the refresh action view and cancels any deferred request, so a later menu creation
     * will not show progress.
     */
    private void hideRefreshIcon()
    {
        if ( refreshItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView(
                    refreshItem );

        // Cleared even when there is no menu item, which also covers the case of no refresh menu
        // at all.
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. It starts
     * from an expander that carries the saved modes and this class name as its owner. The result
     * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void requestPlaylistExpand()
    {
        Intent intent = new Intent( "com.pelverel.theoffspringlagulawas.Audio307785.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio307785_PlaylistManager.class );

        // The expander carries the persisted modes and this class's name as the owner of the
        // playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio307785/playlist_790759_495624_307785";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();
        // The built playlist goes to the manager through its static setter before the EXPAND
        // request starts.
        Audio307785_PlaylistManager.setCurrentPlaylist( expander.build() );

        intent.putExtra( "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio307785_track_files );
        intent.putExtra( "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio307785_track_titles );
        intent.putExtra( "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio307785_track_descriptions );
        intent.putExtra( "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio307785_track_types );
        intent.putExtra( "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
                "Audio307785_playlist.json" );
        // The extras name the four track resource arrays and the JSON file, and ask the manager to
        // save after expanding.
        intent.putExtra( "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        hideRefreshIcon();
    }

    /**
     * Puts this screen's playlist into the list, restores the saved scroll row, and then makes the
     * same automatic-start decision as onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if ( recyclerView == null )
            return;

        // The adapter is created once; later calls only hand it the new playlist so the
        // RecyclerView keeps its state.
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter(
                    new AudioListAdapter( this, this, this, playlist,
                            R.layout.audio_list_row_audio307785 ) );
        }
        else {
            // Already has an adapter. Set the new data:
            AudioListAdapter adapter =
                    ( AudioListAdapter ) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences( MODE_PRIVATE );

        if ( preferences != null )
        {
            // Missing or old values give row 0; the stored row comes from savePlaylistState.
            int listIndex = preferences.getInt( "listIndex", 0 );

            if ( layoutManager != null ) layoutManager.scrollToPosition( listIndex );
        }

        // Without a connected service the flags stay set, so onServiceConnected can start playback
        // later.
        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                // Playback starts only when the service is stopped, or paused on another list; a
                // service playing or paused on this list is left alone.
                boolean sameList = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused() && !sameList )
                    playTrack( autoPlayTrack );
                autoPlayTrack = -1;
            }
            else
            {
                // Returning here leaves autoStartPending false and skips the clearing below.
                if ( !autoStartPending )
                    return;
                boolean sameList = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused() && !sameList )
                    playTrack( 0 );
            }
            // Cleared after any attempt, so a launch causes at most one automatic start.
            autoStartPending = false;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist( long maxAgeMillisForReuse )
    {
        Intent intent = new Intent( "com.pelverel.theoffspringlagulawas.Audio307785.PlaylistManager.action.LOAD",
                null, this, Audio307785_PlaylistManager.class );
        intent.putExtra( "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
                "Audio307785_playlist.json" );
        // Callers pass 86400000 (one day) or 0, and the value travels as the MAX_AGE_MILLISECS
        // extra.
        intent.putExtra( "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisForReuse );
        startService( intent );
    }

    /**
     * Plays the track at a position: it moves this list's current index, hands the list to the
     * service, sends the play action with the index, and binds if needed.
     */
    private void playTrack( int position )
    {
        // Moves the current index before the service gets the list, so the service starts from the
        // same position.
        if ( playlist != null )
            playlist.setCurrentIndex( position );

        // recyclerView is set in onCreate, so this method must not run before it.
        AudioListAdapter adapter = ( AudioListAdapter ) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if ( adapter != null )
        {
            selectedItem = ( AudioItem ) adapter.getItem( position );
        }

        if ( selectedItem != null && audioService != null )
        {
            // The service always gets this screen's list, so a row click switches the player to
            // this playlist.
            audioService.setPlaylist( playlist );
            audioService.retryCount = 0;
            audioService.setResumePlayback( false );
            // The play request is sent to the service's own class with its play action, whichever
            // AudioService subclass is bound.
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", position );
            startService( intent );
            // With the cached view dropped, updatePlayerUi rewrites the title from the service's
            // now-playing text once the service is prepared.
            trackTitleView = null;	// To force text update when connected

            // If the service is not bound yet, the same intent binds it, and onServiceConnected
            // then updates the UI.
            if ( !serviceBound )
            {
                bindRequested = true;
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            } else
                updatePlayerUi();
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when the service plays this screen's list,
     * play in every other case.
     */
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // A playing service counts only for this list; another screen's playback shows the play
        // button here.
        if ( isPlaying && isPlayingCurrentPlaylist() )
            isPlaying = true;
        else
            isPlaying = false;

        if ( playButton == null )
            playButton = ( ImageButton ) findViewById( R.id.play );
        if ( playButton != null )
        {
            if ( isPlaying )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }

        if ( pauseButton == null )
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            if ( isPlaying )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * Looks up the seek bar if onStop dropped it, then sets it and the time to zero.
     */
    private void resetSeekBar()
    {
        if ( seekBar == null )
            seekBar = ( SeekBar ) findViewById( R.id.seekbar );
        if ( seekBar != null )
            seekBar.setProgress( 0 );
        setCurrentTime( "0:00" );
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. When the service
     * is not playing this list, it disables the bar, resets the times and shows no_track.
     */
    private void updatePlayerUi()
    {
        // Looked up again each time, since onStop drops the reference and the view could have been
        // recreated.
        seekBar = ( SeekBar ) findViewById( R.id.seekbar );

        if ( seekBar == null )
            return;

        // Everything in this branch applies only while the service plays this screen's list.
        if ( audioService != null && isPlayingCurrentPlaylist() )
        {
            seekBar.setEnabled( true );

            // Position and duration are read only from a prepared player; before that the bar
            // stays at 0.
            if ( audioService.isPrepared() )
            {
                seekBar.setMax( audioService.getDuration() );

                // The title is overwritten only when nothing real is shown, so error or status
                // text set by the receiver stays.
                if ( trackTitleView == null || statusText == null ||
                        statusText.equals( getString(R.string.no_track) ) )
                    setTrackTitle( audioService.getNowPlayingText() );

                int seekSeconds = audioService.getCurrentPosition();
                String timeStr;
                // -1 from getCurrentPosition means no position, shown as 0:00 with the bar at 0.
                if ( seekSeconds != -1 )
                {
                    seekBar.setProgress( seekSeconds );
                    timeStr = TimeFormatter.format( seekSeconds );
                }
                else
                {
                    seekBar.setProgress( 0 );
                    timeStr = "0:00";
                }
                setCurrentTime( timeStr );

                // Duration -1 also shows 0:00, and the bar's maximum was set from the same call
                // above.
                int totalSeconds = audioService.getDuration();
                setTotalTime( totalSeconds != -1 ?
                        TimeFormatter.format( totalSeconds ) : "0:00" );

                // Starts the one-second progress loop; progressUpdater keeps going only while the
                // service stays playing.
                if ( audioService.isPlaying() )
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress( 0);

            // The listener is set again on each call and replaces the previous one, so only one is
            // active.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onStopTrackingTouch( SeekBar bar ) { }

                @Override
                public final void onStartTrackingTouch( SeekBar bar ) { }

                @Override
                public final void onProgressChanged( SeekBar bar, int seekPosition, boolean fromUser )
                {
                    // Only drags by the user seek; progress set by code is ignored. A drag while
                    // another list plays updates only the time text.
                    if ( fromUser && audioService != null )
                    {
                        if ( isPlayingCurrentPlaylist() )
                            audioService.seekTo( seekPosition );
                        setCurrentTime( TimeFormatter.format( seekPosition ) );
                    }
                }
            });

            // Passes the service's real playing state; updatePlayPauseButtons checks the list
            // again.
            updatePlayPauseButtons( audioService.isPlaying() );
        } else
        {
            // The bar is disabled so the user cannot seek a list that is not playing.
            seekBar.setEnabled( false );
            seekBar.setProgress( 0);
            updatePlayPauseButtons( false);
            setCurrentTime( "0:00" );
            setTotalTime( "0:00" );
            setTrackTitle( getString(R.string.no_track) );
            stopBlinking();
            // The rows are redrawn because their playing markers may depend on the service's
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Records the text in statusText even if the view is missing, so the saved state and later
     * checks still see it.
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
     * Looks up the view lazily; a missing view makes the call do nothing.
     */
    private void setTotalTime(String formattedTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(formattedTime);
        }
    }

    private void setCurrentTime(String formattedTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(formattedTime);
        }
    }

    /**
     * Background task that reconciles cache entries with files on disk and with the service's
     * playback. It returns whether anything changed, and onPostExecute then redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio307785 activity;

        /**
         * Reads and updates the activity's fields from the background thread through the activity
         * reference set before execute.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean needToSave = false;
            // Nothing happens without a playlist or a connected cache service, and the result is
            // then false.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both policy answers are read once, so one run applies a single decision to every
                // track.
                boolean cacheUsable = NetworkPolicy.isCachingAllowed();
                boolean resumeDownloading = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingMyPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared against instead
                    // of the service's item, and every later check also requires
                    // playingMyPlaylist.
                    AudioItem currentTrack = playingMyPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int totalTracks = activity.playlist.size();
                    // The loop stops early when cancelled, for example by a newer state change or
                    // by onStop.
                    for (int i = 0; i < totalTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem itemInfo = activity.cacheService.getItem(url);
                                // A track marked downloaded keeps its mark only while caching is
                                // allowed and its file exists; otherwise the mark is cleared and a
                                // save is needed.
                                if (itemInfo.downloaded) {
                                    if (!(cacheUsable && activity.isCacheFileExisting(itemInfo.fileName))) {
                                        activity.cacheService.setDownloadedFlag(url, false);
                                        needToSave = true;
                                    }
                                } else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file exists, or is reset to NONE when it does not.
                                    if (cacheUsable && activity.isCacheFileExisting(itemInfo.fileName)) {
                                        activity.cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needToSave = true;
                                }

                                CacheItem.CacheState cacheStatus = itemInfo.state;
                                // Queued downloads are requeued only when downloading is allowed,
                                // and only for cacheable, non-live tracks.
                                if (resumeDownloading && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                                        cacheStatus == CacheItem.CacheState.STREAMING) &&
                                        (!playingMyPlaylist || !isCurrentTrack)) {
                                    // A track still marked playing or streaming that is not the
                                    // service's current track of this list is set to STOPPED.
                                    // Example: after skipping from track 2 to 3, track 2 becomes
                                    // STOPPED here.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needToSave = true;
                                }
                            }
                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingMyPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    newStatus = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Any other service state, such as stopped, leaves the entry
                                    // unchanged and needs no save.
                                    continue;
                                }
                                activity.cacheService.setStatus(url, newStatus);
                                needToSave = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, since nothing can be playing.
                    int totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem itemInfo = activity.cacheService.getItem(url);
                                // A downloaded track whose file is still usable is skipped, and
                                // only a stale one is cleared.
                                if (itemInfo.downloaded) {
                                    if (cacheUsable && activity.isCacheFileExisting(itemInfo.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadedFlag(url, false);
                                } else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCacheFileExisting(itemInfo.fileName)) {
                                        activity.cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                needToSave = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(needToSave);
        }

        @Override
        protected final void onPostExecute(Object saveChanges) {
            Boolean needToSave = (Boolean) saveChanges;
            // A cancelled task never redraws, so only the newest task's result reaches the list.
            if (!isCancelled() && needToSave.booleanValue() &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Fills the dialog fields from an item and optional metadata. Artist, album and year are
     * always cleared, so those sections stay hidden and only the title, stream details and
     * description can show.
     */
    private void fillTrackInfo( AudioItem item, TrackMetadata info )
    {
        String shoutcast;
        // Null or the TrackMetadata.empty() instance, compared by reference, means there is no
        // metadata and only the item title is shown.
        if ( info != null && info != TrackMetadata.empty() )
        {
            String lineSep = System.getProperty( "line.separator" );

            // A current stream title is added below the item title after two line separators.
            if ( info.getStreamTitle().length() > 0 )
                trackTitle = item.title
                        + lineSep + lineSep + info.getStreamTitle();
            else
                trackTitle = item.title;

            // Five lines: online or offline from a non-zero status, current and unique listeners,
            // peak, maximum, and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline))
                    .append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners))
                    .append(lineSep)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners))
                    .append(lineSep)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate))
                    .toString();
        }
        else
        {
            trackTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        // Cleared explicitly so values from an earlier track or from restored state do not show
        // for this one.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Ends a metadata load: it clears the loader and pending item first, so a rotation from now on
     * cannot restart the load, and then swaps the loading dialog for the info dialog on the
     * handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info )
    {
        metadataLoader = null;
        pendingItem = null;

        if ( handler != null )
        {
            // The listener callbacks may run off the main thread, so the dialog work is posted to
            // the handler.
            handler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio307785.this.removeDialog( LOADING_DIALOG );
                    fillTrackInfo( item, info );

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            } );
        }
    }

    /**
     * True for a non-null URI different from lastBadHtml.
     */
    private boolean isNewHtml( String currentHtml )
    {
        return currentHtml != null && !currentHtml.equals( lastBadHtml );
    }

    /**
     * False for an empty or null file name or without a cache service. Otherwise the path comes
     * from cacheService.getFilePath.
     */
    private boolean isCacheFileExisting( String currentHtml )
    {
        return cacheService != null && currentHtml != null && currentHtml.length() > 0
                && new File( cacheService.getFilePath( currentHtml ) ).exists();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back-press or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener )
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );

        builder.setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * Hands a newly loaded list to the service. When the service's list neither matches this
     * screen's previous list nor isSameAs the new one, the service is left untouched; otherwise
     * the playing position and playback state carry over.
     */
    private void updateServicePlaylist( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist p = audioService.getPlaylist();
            if ( p != null )
            {
                Playlist.resetIds();
                // When the service's list matches this screen's previous list, the index search is
                // skipped and only the playback state is copied.
                if ( !p.matches( ( Object ) this.playlist ) )
                {
                    if ( !p.isSameAs( newPlaylist ) )
                        return;

                    // Keep the currently-playing position in the new playlist:
                    int trackIndex = p.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item;
                    // otherwise the item is searched for in the new list.
                    if ( trackIndex == -1 ||
                            !AudioItem.areSame( p.getItem( trackIndex ),
                                    audioService.getCurrentItem() ) )
                    {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if ( nowPlayingItem != null )
                        {
                            // Searched by item first and by URI second. Example: the current item
                            // at index 2 sits at index 5 in the new list, so 5 becomes the new
                            // current index.
                            trackIndex = newPlaylist.indexOf( nowPlayingItem );
                            if ( trackIndex == -1 )
                                trackIndex = newPlaylist.indexOfUri( nowPlayingItem.uri );
                        }
                        else
                            trackIndex = -1;
                    }
                    // An item that is not found leaves -1, and the new list keeps its own current
                    // index.
                    if ( newPlaylist.isValidIndex( trackIndex ) )
                        newPlaylist.setCurrentIndex( trackIndex );
                }

                // The new list takes over the service's playback state so it shows the same
                // playing or paused status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.retryCount = 0;
        }
    }

    /**
     * Row clicks from the adapter play the clicked track.
     */
    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if ( index < 0 )
            return;

        playTrack( index );

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a track. Every entry uses the track index as its item id, so
     * onContextItemSelected gets the track back from the id and the action from the group.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        if ( playlist == null)
            return;
        if ( !playlist.isValidIndex( trackIndex ) )
            return;

        AudioItem item = playlist.getItem( trackIndex );
        // The info entry is added only when the item exists; otherwise a generic header is used.
        if ( item != null )
        {
            menu.setHeaderTitle( item.title );
            menu.add( GROUP_TRACK_INFO, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_track_info );
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Might not be a cellular device, if Wi-Fi-only:
        if ( showRingtoneOption && isCellularDevice() )
            menu.add( GROUP_SET_RINGTONE, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_ringtone );
        if ( showNotificationOption )
            menu.add( GROUP_SET_NOTIFICATION_SOUND, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_notification_sound );
        if ( showAlarmOption )
            menu.add( GROUP_SET_ALARM_SOUND, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound );
        if ( showShareOption )
            menu.add( GROUP_SHARE_ON_WEB, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_share );
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio307785_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Lists the activities this screen may treat as its parent, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The answer comes from the shared static helper with the material style name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen: if writing is now allowed the
     * pending request goes on to the storage step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        if ( requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION )
        {
            if ( canWriteSettings() )
            {
                // Both values must still be pending; a dialog cancel in between has already
                // cleared them.
                if ( pendingRequestCode != -1 && pendingType != -1 )
                    requestStorageAndSetAudio( pendingRequestCode, pendingType );
            } else
            {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, intent );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the player control buttons by view id; every branch that needs the service does
     * nothing while it is not connected.
     */
    @Override
    public void onClick( View view )
    {
        if ( view == null )
            return;

        int id = view.getId();
        if ( id == R.id.play )
        {
            // Play works only with a connected service; unlike playTrack it does not bind.
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.retryCount = 0;
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                // Resumes at the playlist's current index, or track 0 when there is no playlist.
                intent.putExtra( "com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0 );
                intent.putExtra( "com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0 );
                startService( intent );
                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
                startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
        }
        else if ( id == R.id.prev )
        {
            // While this list is playing, the service moves to the previous track itself.
            if ( isPlayingCurrentPlaylist() )
            {
                startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
                return;
            }
            // When nothing from this list is playing, only the list's cursor moves and the rows
            // are redrawn; no sound starts.
            if ( playlist != null )
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else if ( id == R.id.next )
        {
            if ( isPlayingCurrentPlaylist() )
            {
                startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                return;
            }
            if ( playlist != null )
            {
                playlist.advance( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // Toggles between the two modes based on the persisted value, not the playlist's
            // field.
            if ( getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                        getString( R.string.audio_shuffle_is_on ) );
            else
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                        getString( R.string.audio_shuffle_is_off ) );
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Cycles repeat modes OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            switch ( getSavedRepeatMode() )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                            getString( R.string.repeating_current_song ) );
                    break;

                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                            getString( R.string.repeating_all_songs ) );
                    break;

                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF,
                            getString( R.string.repeat_is_off ) );
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // An id of -1 means the item was not made by onCreateContextMenu, so it goes to super.
        int trackIndex = item.getItemId();
        if ( trackIndex == -1 ) {
            return super.onContextItemSelected( item );
        }

        // Track info is handled before the switch: it shows the loading dialog, and
        // onPrepareDialog starts the fetch for pendingItem.
        int groupId = item.getGroupId();
        if ( groupId == GROUP_TRACK_INFO )
        {
            if ( playlist != null ) {
                AudioItem track = playlist.getItem( trackIndex );
                if ( track != null ) {
                    track.type.isLiveStream();
                    pendingItem = track;
                    showDialog( LOADING_DIALOG );
                }
            }
            return true;
        }

        // Most cases return true themselves; only the download path and the play groups break out
        // to the analytics calls at the end.
        switch ( groupId )
        {
            case GROUP_SET_RINGTONE:
                if ( showRingtoneOption )
                {
                    // Setting a sound needs write-settings access first and storage permission
                    // second; both paths carry the request code and track index.
                    if ( canWriteSettings() )
                        requestStorageAndSetAudio( REQUEST_CODE_SET_RINGTONE_PERMISSION, trackIndex );
                    else
                        showRequestWriteSettings( REQUEST_CODE_SET_RINGTONE_PERMISSION, trackIndex );
                }
                return true;

            case GROUP_SET_NOTIFICATION_SOUND:
                if ( showNotificationOption )
                {
                    if ( canWriteSettings() )
                        requestStorageAndSetAudio( REQUEST_CODE_SET_NOTIFICATION_PERMISSION, trackIndex );
                    else
                        showRequestWriteSettings( REQUEST_CODE_SET_NOTIFICATION_PERMISSION, trackIndex );
                }
                return true;

            case GROUP_SET_ALARM_SOUND:
                if ( showAlarmOption )
                {
                    if ( canWriteSettings() )
                        requestStorageAndSetAudio( REQUEST_CODE_SET_ALARM_PERMISSION, trackIndex );
                    else
                        showRequestWriteSettings( REQUEST_CODE_SET_ALARM_PERMISSION, trackIndex );
                }
                return true;

            case GROUP_SHARE_ON_WEB:
                if ( showShareOption )
                {
                    Intent intent = null;
                    if ( playlist != null ) {
                        AudioItem track = playlist.getItem( trackIndex );
                        if ( track != null ) {
                            String text = getShareText( track );
                            // The app-name text is used only when getShareText returns an empty
                            // string.
                            String shareText = text.length() == 0 ?
                                    getString( R.string.listening_to,
                                            AppInfoUtils.getAppName( this, appNameId ) ) : text;
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, shareText );
                        } else
                            Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show();
                    } else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                    if ( intent != null )
                        startActivity( intent );
                }
                return true;

            case GROUP_DOWNLOAD:
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem( trackIndex );
                    if ( track != null && track.isCacheable() && !track.type.isLiveStream() ) {
                        // Each download gets a new request code, so its PendingIntent is not
                        // merged with one from an earlier download.
                        int pendingIntentId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        // Plays the track once its download has completed:
                        Intent playIntent = new Intent( "com.pelverel.theoffspringlagulawas.audio.action.PLAY",
                                null, this, AudioService.class );
                        playIntent.putExtra( "com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX",
                                trackIndex );
                        playIntent.putExtra( "com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0 );

                        if ( currentPlaylist != null ) {
                            playIntent.putExtra( "com.pelverel.theoffspringlagulawas.extra.PLAYLIST_ID",
                                    currentPlaylist.id );
                        }

                        playIntent.putExtra( "com.pelverel.theoffspringlagulawas.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio307785_PlaylistManager.getActionPrefix() );

                        if ( title != null && !title.isEmpty() ) {
                            playIntent.putExtra( "com.pelverel.theoffspringlagulawas.extra.TITLE", title );
                        }

                        // The play intent carries a second PendingIntent that loads this screen's
                        // saved playlist file.
                        Intent loadIntent =
                                Audio307785_PlaylistManager.createLoadIntent( this,
                                        "Audio307785_playlist.json" );
                        playIntent.putExtra(
                                "com.pelverel.theoffspringlagulawas.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this,
                                        RequestCodes.next(),
                                        loadIntent, 0 ) );

                        // With flags 0 a matching existing PendingIntent would be returned
                        // unchanged, which the distinct request codes above avoid.
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                pendingIntentId, playIntent, 0 );

                        if ( pendingIntent == null ) {
                            Toast.makeText( this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG ).show();
                            return true;
                        }

                        // A bound cache service takes the download directly; otherwise the same
                        // request goes to it by intent with AUTOPLAY set.
                        if ( cacheService != null )
                            cacheService.download( track.uri, false, true, pendingIntent );
                        else {
                            Intent svcIntent = new Intent(
                                    "com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class );
                            svcIntent.putExtra( "com.pelverel.theoffspringlagulawas.extra.FROM_URI",
                                    track.uri );
                            svcIntent.putExtra( "com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", true );
                            svcIntent.putExtra( "com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT",
                                    pendingIntent );
                            startService( svcIntent );
                        }
                        // Leaves the switch, so the analytics calls after it run for this case.
                        break;
                    }
                }
                return true;

            case GROUP_CACHE:
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem( trackIndex );
                    if ( track != null && track.isCacheable() && !track.type.isLiveStream() ) {
                        // Queues the download without autoplay; without a bound service the
                        // DOWNLOAD intent asks for the same with AUTOPLAY false.
                        if ( cacheService != null ) {
                            cacheService.queueDownload( track.uri );
                            return true;
                        }
                        Intent svcIntent = new Intent(
                                "com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class );
                        svcIntent.putExtra( "com.pelverel.theoffspringlagulawas.extra.FROM_URI",
                                track.uri );
                        svcIntent.putExtra( "com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", false );
                        startService( svcIntent );
                        return true;
                    }
                }
                return true;

            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one the choice is consumed and
                // nothing happens.
                if ( playlist != null && cacheService != null ) {
                    AudioItem track = playlist.getItem( trackIndex );
                    if ( track != null ) {
                        cacheService.cancelDownload( track.uri );
                        return true;
                    }
                }
                return true;

            // Both play groups start the track through playTrack and then run the analytics calls.
            case GROUP_PLAY_IMMEDIATE:
            case GROUP_PLAY:
                playTrack( trackIndex );
                break;

            case GROUP_PAUSE:
                // Pause and stop act only on the track the service is currently playing from this
                // list; other tracks are ignored.
                if ( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() )
                        && playlist.isCurrentIndex( trackIndex ) )
                {
                    audioService.retryCount = 0;
                    audioService.setResumePlayback( false );
                    startService( new Intent( audioService.getPauseAction(), null,
                            this, audioService.getClass() ) );
                }
                return true;

            case GROUP_STOP:
                if ( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() )
                        && playlist.isCurrentIndex( trackIndex ) )
                {
                    audioService.retryCount = 0;
                    audioService.setResumePlayback( false );
                    startService( new Intent( audioService.getStopAction(), null,
                            this, audioService.getClass() ) );
                }
                return true;

            // Resets a track's saved progress to 0. The current track is also sought to 0 in the
            // service, and the list is redrawn after any change.
            case GROUP_SET_PROGRESS:
                if ( audioService != null && playlist != null ) {
                    boolean changed = false;
                    // Example: a resume point on track 4 while another list plays clears only the
                    // cache's progress, and only when the cache service is bound.
                    if ( playlist.isSameAs( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( trackIndex ) )
                    {
                        audioService.retryCount = 0;
                        audioService.setResumePlayback( false );
                        audioService.seekTo( 0 );
                        if ( cacheService != null )
                            cacheService.setProgress2( playlist.getUri( trackIndex ), 0 );
                        changed = true;
                    }
                    else if ( cacheService != null )
                    {
                        cacheService.setProgress2( playlist.getUri( trackIndex ), 0 );
                        changed = true;
                    }

                    if ( changed ) {
                        // Refresh the list:
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case GROUP_DELETE_DOWNLOAD:
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem( trackIndex );
                    if ( track != null ) {
                        // Deletes through the bound service, or sends a DELETE intent for the
                        // track's URI when it is not bound.
                        if ( cacheService != null ) {
                            cacheService.deleteFromCache( track.uri );
                            return true;
                        }
                        Intent svcIntent = new Intent( "com.pelverel.theoffspringlagulawas.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class );
                        svcIntent.putExtra( "com.pelverel.theoffspringlagulawas.extra.FROM_URI", track.uri );
                        startService( svcIntent );
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected( item );
        }

        // Both calls run only for the cases that break out of the switch.
        getEventKey();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up views and listeners, restores dialog and menu state after recreation, reads the
     * launch extras, and then either starts a playlist load or expansion or builds the playlist
     * directly from resources.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio307785_activity_title );

        ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );
        if ( stub != null )
        {
            // The stub is replaced by the music controls layout; if inflation yields nothing the
            // stub is hidden.
            stub.setLayoutResource( R.layout.music_controls );
            // With View.NO_ID the inflated layout keeps the id it declares.
            // onToolbarSwatchReady finds it by R.id.music_controls.
            stub.setInflatedId( View.NO_ID );
            if ( stub.inflate() == null )
                stub.setVisibility( View.GONE );
        }

        if ( playButton == null )
            playButton = ( ImageButton ) findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener( this );

        if ( pauseButton == null )
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );

        ImageButton prev = ( ImageButton ) findViewById( R.id.prev );
        if ( prev != null )
            prev.setOnClickListener( this );

        ImageButton next = ( ImageButton ) findViewById( R.id.next );
        if ( next != null )
            next.setOnClickListener( this );

        ImageButton shuffle = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( shuffle != null )
            shuffle.setOnClickListener( this );

        ImageButton repeat = ( ImageButton ) findViewById( R.id.indicator_repeat );
        if ( repeat != null )
            repeat.setOnClickListener( this );

        recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
        // The list's size does not depend on its contents, so the RecyclerView can skip layout
        // passes when items change.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Resolved only once, since the field starts at -1.
        if ( appNameId == -1 )
            appNameId = AppInfoUtils.getAppNameResId( this );

        boolean restoringTrackInfo;
        // The state is restored before the playlist request, because the track-info flags decide
        // the maximum age passed to loadPlaylist.
        if ( savedInstanceState != null )
        {
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = ( AudioItem ) savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A restored pending item means a metadata load was running, so the info dialog counts
            // as being restored.
            if ( pendingItem != null )
                restoringTrackInfo = true;
            trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackYear = savedInstanceState.getString( "TrackInfoYear" );
            trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // Restoring the shown title keeps any error or status text across rotation.
            if ( statusText != null )
                setTrackTitle( statusText );
            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        boolean fromNotification = false;
        if ( intent != null )
        {
            // A missing AutoPlayTrack extra gives -1, which means no explicit track.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            fromNotification = intent.getBooleanExtra( "fromNotification", false );
        }
        // Example: a launch from the app list gives true; a launch from a notification or any
        // recreation gives false.
        autoStartPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no request is sent; the screen waits
        // for the manager's broadcast.
        if ( !Audio307785_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            // Expandable means the track resources need the playlist manager; otherwise the list
            // is built here in one step.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio307785_track_types,
                    R.array.Audio307785_track_files );
            if ( playlistExpandable )
            {
                needRefresh = true;
                // A fresh launch accepts a saved file up to one day old, while a restored info
                // dialog passes 0.
                loadPlaylist( !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L );
            }
            else
            {
                // The non-expandable path builds the list from the four resource arrays with the
                // persisted modes and this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.path = "Audio307785/playlist_790759_495624_307785";
                Playlist.PlaylistExpander loaded = expander.withResources( this,
                        R.array.Audio307785_track_files,
                        R.array.Audio307785_track_titles,
                        R.array.Audio307785_track_descriptions,
                        R.array.Audio307785_track_types );
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.activityClassName = getClass().getName();
                // refreshPlaylistView runs at once; a service that connects later still triggers
                // the automatic start.
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh launch the flags are computed so the refresh item shows; after recreation
            // they come from the saved state.
            if ( savedInstanceState == null )
                needRefresh = playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio307785_track_types, R.array.Audio307785_track_files );
            // Expansion in progress shows refresh progress, deferred until the menu exists.
            if ( Audio307785_PlaylistManager.isExpanding( this ) )
                showRefreshIcon();
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadBanner( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );

        // The current rotation is recorded once per creation.
        Display display = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();

        // -1 means no swatch colour yet, so the toolbar theme supplies the colours until
        // onToolbarSwatchReady calls this again.
        applyToolbarTheme( -1 );
    }

    /**
     * Creates the two managed dialogs; their contents are filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch ( id )
        {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its widgets.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                return new android.support.v7.app.AlertDialog.Builder( this ).setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick( DialogInterface dialog, int which )
                            {
                                showingTrackInfo = false;
                            }
                        } ).setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } ).create();

            case LOADING_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage( getString( R.string.getting_track_info ) );
                dialog.setIndeterminate( true );
                // Cancelling the loading dialog stops the running metadata task and clears the
                // pending item, so rotation will not restart it.
                dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface )
                    {
                        // Without a running task the cancel only closes the dialog, and the
                        // managed instance stays cached.
                        if ( metadataLoader != null )
                        {
                            metadataLoader.cancel( true );
                            metadataLoader = null;
                            pendingItem = null;
                            removeDialog( LOADING_DIALOG );
                        }
                    }
                } );
                return dialog;
            }

            default:
                return super.onCreateDialog( id );
        }
    }

    /**
     * Inflates the list's options menu, keeps or removes the share and refresh items, and shows
     * refresh progress that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );
        // When sharing is on, the share item is always shown as an action with the share icon.
        if ( showShareMenu )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        // The refresh item stays only for expandable playlists; refreshItem is null otherwise, so
        // showRefreshIcon only defers.
        if ( needRefresh )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady )
                showRefreshIcon();
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner( this,
                ( LinearLayout ) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Cancels the metadata task and drops the service reference; unbinding was already done in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if ( metadataLoader != null )
        {
            metadataLoader.cancel( true );
            metadataLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Cases that leave handled false, including both shuffle items, also
     * go to super after their own work.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled;
        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
                // The list scrolls to the playlist's current track; a toast tells when there is none.
                if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    layoutManager.scrollToPosition( playlist.getCurrentIndex() );
                else
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;

            // The scroll position is saved first so the list can return to it after the expanded
            // playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                requestPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items act only when there is a playlist; without one they fall through to
            // super.
            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Builds the share text from what is actually playing when the service is prepared,
            // and from this list's current item otherwise.
            case R.id.share:
            {
                String text = "";
                if ( audioService != null && audioService.isPrepared() )
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // No text is used when nothing is playing, so the app-name fallback below
                    // applies.
                    if ( nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals( getString( R.string.no_track ) ) )
                        text = getString( R.string.listening_to, nowPlaying );
                    AudioItem current = audioService.getCurrentItem();
                    // A remote stream adds its URI after a space, as getShareText does.
                    if ( current != null && current.isRemote() )
                    {
                        if ( text.length() > 0 )
                            text = text + " ";
                        text = text + current.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    text = getShareText( playlist.getCurrentItem() );

                // Example: with no prepared service and no current track, text stays empty and the
                // app name is shared.
                String shareText = text.length() == 0 ?
                        getString( R.string.listening_to, AppInfoUtils.getAppName( this, appNameId ) ) : text;
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, shareText );
                startActivity( intent );
                handled = true;
                break;
            }

            // The mode is applied here, and super then also receives the item because handled
            // stays false.
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;

            // Stop is handled even without a service, so super never sees it.
            case R.id.stop:
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Everything not handled above goes to the parent activity.
        if ( !handled )
            return super.onOptionsItemSelected( item );
        return true;
    }

    /**
     * Saves the list position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        // Cleared here, so retainingConfig reads true only between a retain call and the following
        // pause.
        retainingConfig = false;
    }

    /**
     * Fills the track-info dialog from the stored fields each time it shows, and for the loading
     * dialog picks and starts the right metadata task.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if ( id == TRACK_INFO_DIALOG )
        {
            // Nothing is filled once the dialog was closed or before its view exists.
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView title = ( TextView ) trackInfoView.findViewById( R.id.title_text );
                if ( title != null )
                    title.setText( trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString( R.string.track_has_no_title ) );

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
                // Each section, heading, divider and text, shows only when its value is non-empty
                // and is hidden otherwise; the same rule repeats for album, year, stream details
                // and description.
                if ( trackArtist != null && trackArtist.length() > 0 )
                {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.VISIBLE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.VISIBLE );
                    if ( artistText != null )
                    {
                        artistText.setText( trackArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.GONE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.GONE );
                    if ( artistText != null )
                        artistText.setVisibility( View.GONE );
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = ( TextView ) trackInfoView.findViewById( R.id.album_text );
                if ( trackAlbum != null && trackAlbum.length() > 0 )
                {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.VISIBLE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.VISIBLE );
                    if ( albumText != null )
                    {
                        albumText.setText( trackAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.GONE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.GONE );
                    if ( albumText != null )
                        albumText.setVisibility( View.GONE );
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = ( TextView ) trackInfoView.findViewById( R.id.year_text );
                if ( trackYear != null && trackYear.length() > 0 )
                {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.VISIBLE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.VISIBLE );
                    if ( yearText != null )
                    {
                        yearText.setText( trackYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.GONE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.GONE );
                    if ( yearText != null )
                        yearText.setVisibility( View.GONE );
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackShoutcast != null && trackShoutcast.length() > 0 )
                {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.VISIBLE );
                    if ( shoutcastText != null )
                    {
                        shoutcastText.setText( trackShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.GONE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.GONE );
                    if ( shoutcastText != null )
                        shoutcastText.setVisibility( View.GONE );
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = ( TextView ) trackInfoView.findViewById( R.id.description_text );
                if ( trackDescription != null && trackDescription.length() > 0 )
                {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.VISIBLE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.VISIBLE );
                    if ( descriptionText != null )
                    {
                        descriptionText.setText( trackDescription );
                        descriptionText.setVisibility( View.VISIBLE );
                        final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
                        // The scroll is restored after layout, since scrollTo before layout would
                        // be limited to the unmeasured height.
                        if ( scrollView != null )
                        {
                            // Restore the previous scroll position once laid out:
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.GONE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.GONE );
                    if ( descriptionText != null )
                        descriptionText.setVisibility( View.GONE );
                }
            }
        }
        else if ( id == LOADING_DIALOG )
        {
            // Chooses a metadata task by item kind: live streams use MetadataFetchTask, assets
            // AssetMetadataTask and everything else StreamMetadataTask; each ends in
            // showTrackInfo.
            final AudioItem item = pendingItem;
            if ( item != null )
            {
                if ( item.type.isLiveStream() )
                {
                    // A URI equal to lastBadHtml skips the fetch and shows empty metadata at once.
                    if ( isNewHtml( item.uri ) )
                    {
                        pendingItem = item;
                        MetadataTask.Listener listener = new MetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataReady( TrackMetadata metadata )
                            {
                                showTrackInfo( item, metadata );
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask( listener );
                        metadataLoader = task;
                        task.execute( new String[] { item.uri } );
                        return;
                    }
                    showTrackInfo( item, TrackMetadata.empty() );
                    return;
                }

                pendingItem = item;
                MetadataTask.Listener listener = new MetadataTask.Listener()
                {
                    @Override
                    public void onMetadataReady( TrackMetadata metadata )
                    {
                        showTrackInfo( item, metadata );
                    }
                };
                // Asset items are read through an asset file descriptor instead of a URI.
                if ( item.isAsset() )
                {
                    AssetMetadataTask task = new AssetMetadataTask( listener );
                    metadataLoader = task;
                    try
                    {
                        String audioFile = item.uri;
                        // Determine if it's just a filename or if it contains a folder:
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and file a.mp3 give music/a.mp3; a null or empty
                        // folder gives a.mp3.
                        String path = folder != null && !"".equals( folder ) ? folder + "/" + audioFile : audioFile;
                        // openFd throws IOException for a missing asset, which the catch below
                        // turns into an info dialog without metadata.
                        task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                        return;
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                        // Cleared before posting, so rotation will not retry the failed asset.
                        metadataLoader = null;
                        pendingItem = null;
                        if ( handler != null )
                        {
                            handler.post( new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo( item, null );
                                }
                            } );
                        }
                        return;
                    }
                }

                // Non-asset, non-live items are read from their URI.
                StreamMetadataTask task = new StreamMetadataTask( listener );
                metadataLoader = task;
                task.execute( new String[] { item.uri } );
                return;
            }

            // No pending item means nothing to load, so the loading dialog is removed through the
            // handler.
            if ( handler != null )
            {
                handler.post( new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog( LOADING_DIALOG );
                    }
                } );
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the persisted modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleItem =
                menu.findItem( R.id.shuffle_mode );
        if ( shuffleItem != null )
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if ( subMenu != null )
            {
                // SEQUENTIAL checks the off item; any other mode checks the on item.
                MenuItem item = subMenu.findItem( getSavedShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( item != null )
                    item.setChecked( true );
            }
        }

        MenuItem repeatItem =
                menu.findItem( R.id.repeat_mode );
        if ( repeatItem != null )
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.RepeatMode menuRepeatMode =
                        getSavedRepeatMode();

                // OFF and unknown repeat modes check the off item.
                int selectedItemResId = R.id.repeat_mode_off;
                switch ( menuRepeatMode ) {
                    case ONE_TRACK:
                        selectedItemResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedItemResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem( selectedItemResId );
                if ( item != null )
                    item.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * When the screen returns from the background, an expandable playlist is refreshed from the
     * manager's state.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus status = Audio307785_PlaylistManager.getStatus( this );
            // An EXPANDED status sends a new expansion request instead of loading the file.
            if ( status == PlaylistStatus.EXPANDED )
            {
                requestPlaylistExpand();
                return;
            }
            // A SAVED status reloads the file, accepting it if it is at most one day old.
            if ( status == PlaylistStatus.SAVED )
                loadPlaylist( 86400000L );
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is in progress; the parent class still supplies the
     * retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, dialog texts, menu flags and shown title so onCreate can restore
     * them after recreation.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        if ( pendingItem != null )
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored offset is kept.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackTitle );
        outState.putString( "TrackInfoAlbum", trackAlbum );
        outState.putString( "TrackInfoArtist", trackArtist );
        outState.putString( "TrackInfoYear", trackYear );
        outState.putString( "TrackInfoShoutcast", trackShoutcast );
        outState.putString( "TrackInfoDescription", trackDescription );
        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefresh );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Binds the player and cache services, registers the three local receivers, and syncs the
     * player UI.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Re-read on each start so a preference changed elsewhere applies.
        streamPreference = PodcastPreferences.getPlayerType( this );

        // The player is only bound here, not started; playTrack and the buttons start it when
        // playback is requested.
        if ( !serviceBound && !bindRequested )
        {
            bindRequested = true;
            Intent intent = new Intent( "com.pelverel.theoffspringlagulawas.audio.action.START", null, this,
                    AudioService.class );
            intent.putExtra( "com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0 );
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }
        // Started as well as bound, so that a running download outlives the screen
        Intent cacheIntent = new Intent( "com.pelverel.theoffspringlagulawas.AudioCache.action.START", null, this, AudioCacheService.class );
        startService( cacheIntent );
        // Binding delivers the service to cacheConnection, which starts the cache reconciliation
        // task.
        bindService( cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE );

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so no receiver is registered twice.
        if ( audioReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED" );
            filter.addAction( "com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.pelverel.theoffspringlagulawas.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
                broadcastManager.registerReceiver( audioReceiver, filter );
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
        }

        // Playlist manager results for this screen: loaded, not loaded, saved, expanded and error.
        if ( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter(
                    "com.pelverel.theoffspringlagulawas.Audio307785.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.pelverel.theoffspringlagulawas.Audio307785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.pelverel.theoffspringlagulawas.Audio307785.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.pelverel.theoffspringlagulawas.Audio307785.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.pelverel.theoffspringlagulawas.Audio307785.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
        }

        // Runs before the services connect, so the UI first shows the no-track state until
        // onServiceConnected updates it.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds both services, unregisters the
     * receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // No save is sent while the manager is already saving or expanding.
        if ( playlistExpandable && !Audio307785_PlaylistManager.isSavingOrExpanding( this ) )
            savePlaylistToFile();

        // Cancelled first so the background task stops working on cache state before the cache
        // service is unbound.
        if ( parallelPlaylistCacheTask != null )
        {
            parallelPlaylistCacheTask.cancel( true );
            parallelPlaylistCacheTask = null;
        }

        // bindRequested is reset only together with an active binding, so onStart can bind again
        // next time.
        if ( serviceBound )
        {
            unbindService( playerConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if ( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        // Unregistered through the same LocalBroadcastManager that registered them in onStart.
        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Views are looked up again after restart, which also makes updatePlayerUi refresh the
        // title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    /**
     * Receives the toolbar's palette colours: a real background colour is painted onto the music
     * controls, and the text colour hint recolours the controls.
     */
    @Override
    protected void onToolbarSwatchReady( int bgColorHint, int bodyTextColorHint )
    {
        // -1 means no background colour was found, so the controls keep their background.
        if (bgColorHint != -1) {
            toolbarColor = bgColorHint;

            LinearLayout musicControls = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(
                        toolbarColor);
        }

        // The hint may be -1, in which case applyToolbarTheme uses the theme colours.
        applyToolbarTheme(bodyTextColorHint);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The layout is set here when the parent activity asks for it.
     */
    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( !"com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET".equals( action ) )
                "com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR".equals( action );
        }
    }

    /**
     * Applies the playlist manager's answers: a loaded or expanded list replaces this screen's
     * list, a missing file starts an expansion, and expansion errors hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            // On load, the new list takes the persisted modes, goes to the service and the view,
            // is saved again and refreshes the player UI.
            if ( "com.pelverel.theoffspringlagulawas.Audio307785.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals( action ) )
            {
                // Computed before playlist is replaced, because isSameAs must compare the service's
                // list with the one shown until now. A service with no playlist also counts.
                boolean restartPlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs( playlist ) );

                // Update repeat/shuffle modes to respect what's in our preferences:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The loaded list is read from the manager's static holder; a null list leaves
                // everything as it was.
                Playlist p = Audio307785_PlaylistManager.getCurrentPlaylist();
                if ( p != null )
                {
                    // Replaced before updateServicePlaylist runs, whose match check compares
                    // against this new list.
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the list to the service, keeping its playing position, and restarts
                    // the service's retry count.
                    updateServicePlaylist( playlist );

                    refreshPlaylistView();

                    updateShuffleAndRepeatFromSaved();

                    // Saving right away stores the modes just applied in the file.
                    savePlaylistToFile();

                    // The service is also given this list when it had no list or was using the
                    // previous version of this one.
                    if ( restartPlayback )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }

                    // Update the player UI with the data from the playlist:
                    updatePlayerUi();

                    // A paused track of this list keeps the time blinking after the list is
                    // replaced.
                    if ( audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                        startBlinking();
                }
                return;
            }

            if ( "com.pelverel.theoffspringlagulawas.Audio307785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals( action ) )
            {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                requestPlaylistExpand();
                return;
            }

            // Same steps as the load case, except that nothing is saved here and the refresh
            // progress is hidden afterwards.
            if ( "com.pelverel.theoffspringlagulawas.Audio307785.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals( action ) )
            {
                boolean restartPlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs( playlist ) );

                // Update repeat/shuffle modes to respect what's in our preferences:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist p = Audio307785_PlaylistManager.getCurrentPlaylist();
                if ( p != null )
                {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist( playlist );

                    refreshPlaylistView();

                    updateShuffleAndRepeatFromSaved();

                    if ( restartPlayback )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                }

                // Hidden even when no list came back, so the progress never stays on.
                hideRefreshIcon();
                return;
            }

            // Only expansion errors change the UI; saving and loading errors are ignored.
            if ( "com.pelverel.theoffspringlagulawas.Audio307785.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String statusString = intent.getStringExtra(
                        "com.pelverel.theoffspringlagulawas.PlaylistManager.extra.STATUS" );
                if ( statusString != null )
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );

                    switch ( status )
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Updates the player UI from the audio service's broadcasts; every action is ignored unless
     * the service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist leave this UI unchanged.
            if ( !isPlayingCurrentPlaylist() )
                return;

            if ( "com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED".equals( action ) ) {
                String state = intent.getStringExtra( "com.pelverel.theoffspringlagulawas.extra.STATE" );
                intent.getIntExtra( "com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0 );
                // The STATE extra must hold a PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                switch ( AudioService.PlaybackState.valueOf( state ) )
                {
                    // Preparing shows the new title, the pause button and a zero position before
                    // playback begins.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                        break;

                    // Stopped resets the bar and, when a real title is shown, blanks it rather
                    // than showing no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons( false );
                        stopBlinking();
                        if ( statusText != null
                                && !statusText.equals( getString(R.string.no_track) ) )
                            setTrackTitle( "" );
                        break;

                    // Playing resyncs the whole player, which also restarts the progress loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the time until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons( false );
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn, and a new cache task replaces the
                // running one to update each track's cache state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();

                if ( parallelPlaylistCacheTask != null )
                    parallelPlaylistCacheTask.cancel( true );
                parallelPlaylistCacheTask = new PlaylistCacheTask();
                parallelPlaylistCacheTask.activity = Audio307785.this;
                parallelPlaylistCacheTask.execute();
            } else
                if ( "com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED".equals( action ) ) {
                    // Position updates are dropped while onStop has cleared the seek bar.
                    if ( seekBar != null ) {
                        int seconds = intent.getIntExtra( "com.pelverel.theoffspringlagulawas.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( seconds );
                        setCurrentTime( TimeFormatter.format( seconds ) );
                    }
                } else if ( "com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                    String nowPlaying =
                            intent.getStringExtra( "com.pelverel.theoffspringlagulawas.extra.NOW_PLAYING_TEXT" );
                    // Empty text shows no_track; while stopped with a real title shown, the title
                    // is blanked instead.
                    if ( nowPlaying == null || nowPlaying.length() == 0 )
                        nowPlaying = getString(R.string.no_track);
                    else if ( audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null &&
                            !statusText.equals( getString(R.string.no_track) ) )
                        nowPlaying = "";
                    setTrackTitle( nowPlaying );
                } else if ( "com.pelverel.theoffspringlagulawas.broadcast.ERROR".equals( action ) ) {
                    // An error message replaces the title, and updatePlayerUi keeps it because
                    // statusText is then not no_track.
                    String errortext = intent.getStringExtra(
                            "com.pelverel.theoffspringlagulawas.extra.ERROR_MESSAGE" );
                    if ( errortext != null )
                        setTrackTitle( errortext );
                }
        }
    }
}
