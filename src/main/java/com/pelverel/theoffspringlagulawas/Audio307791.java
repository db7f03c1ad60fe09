/*
 * Runs a music screen that lists playlist tracks in a RecyclerView and drives playback through a
 * bound AudioService, with an AudioCacheService bound beside it for downloads and cache marks. The
 * list comes from one of two places. It is built straight from resource arrays, or it is loaded,
 * expanded and saved by Audio307791_PlaylistManager, which hands the list over through a static
 * slot and reports back with local broadcasts. The playlist field is the state everything shares:
 * isPlaying compares it with the service's list, and the controls, receivers and CacheSyncTask
 * react only when both hold the same list. onStart binds the services and registers the receivers,
 * and onStop saves the list and undoes all of it. The context menu sets tracks as ringtone,
 * notification or alarm sounds after a write-settings and storage permission flow, and opens a
 * two-dialog track info lookup.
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

public class Audio307791
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
    private static boolean firstRun = true;
    /**
     * Static, so every instance of the screen shares one helper; its only use here is the parent
     * reachability check in isParentReachable.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    /**
     * Background color taken from the toolbar swatch, used to tint the music controls bar; it is
     * only written when a real color, not -1, arrives.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even while the title view is missing. It is saved
     * as "StatusText", and updateControls and the service receiver compare it with the no_track
     * string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in playerConnection. It is null before the first
     * connection and after onDestroy, so every use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * True from cacheConnection's connect until onStop unbinds or the service disconnects; it
     * guards unbindService so the cache connection is never unbound twice.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only one sync runs at a time: each new start cancels the previous task, and onStop cancels
     * it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved across recreation and reset to 0 whenever fresh
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info fields below hold the dialog's texts between lookup and display, and are
     * saved to the bundle so the dialog can be rebuilt after recreation; an empty or null field
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is pending. It is saved as
     * "GettingTrackInfo", and onCreate treats it as a reason not to use the one-day playlist age.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata lookup, kept so that cancelling the progress dialog or destroying the
     * screen can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * isNewHtml returns false for a uri equal to this value, so dialog 3 skips the network lookup
     * for that live stream and shows empty info. It is restored and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Decides where the list comes from: true means Audio307791_PlaylistManager loads, expands and
     * saves it; false means onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0. It is set only on a fresh launch that did not come from a
     * notification, and refreshList or playerConnection clears it once the service is known.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null when the menu is not built yet or has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it once refreshItem is available. It survives recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh entry in the options menu; it is true only for expandable lists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be open; the dialog's OK button and its cancel
     * listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It may be the very instance the service holds after
     * playerConnection adopts the service's list.
     */
    private Playlist playlist;
    private CacheEntry cacheObserver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name resource id, which the share fallback text uses.
     */
    int appId = -1;
    /**
     * Pending ringtone request (1 ringtone, 2 notification, 3 alarm) and its track position,
     * carried across the permission dialogs and the system settings screen; -1 in both means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for the controls; applyThemeColors replaces accentColor and mutedColor in
     * onCreate and again when the toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int mutedColor = -536870913;
    /**
     * connected is true while playerConnection is bound; connecting marks a bind that is in
     * flight, so onStart and playTrack do not bind a second time.
     */
    private boolean connected = false;
    private boolean connecting = false;
    /**
     * Feature switches; each one gates its context menu entry and the matching handler in
     * onContextItemSelected, and showShareAction keeps or removes the share menu action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Current blink phase of the time text, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so posted runnables run on that thread and
     * may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once by
     * refreshList or playerConnection.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder. serviceRef.get() yields the service
            // instance, and the null checks below allow for it being null.
            Audio307791.this.audioService = ((AudioService) ((ServiceBinder) binder).serviceRef.get());

            Audio307791.this.connected = true;

            // Runs before the playlist handover: if the service already plays this same list, the
            // controls show it at once.
            Audio307791.this.updateControls();
            // Reconnecting to a service that is paused on this list resumes the blinking time
            // text.
            if ((Audio307791.this.audioService != null) && (Audio307791.this.isPlaying()) && (Audio307791.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                Audio307791.this.startBlinker();
            }
            // Nothing is handed over when this screen has no list yet; the playlist receiver syncs
            // it once a list arrives.
            if ((Audio307791.this.playlist != null) &&
                    (Audio307791.this.audioService != null))
            {
                Playlist audio = Audio307791.this.audioService.getPlaylist();
                // A non-empty service list is kept. If it is the same list, this screen adopts the
                // service's instance so index and state stay in step; if it differs, neither side
                // changes. An empty or missing service list is replaced by this screen's list.
                if ((audio != null) && (audio.size() != 0))
                {
                    if (Audio307791.this.playlist.isSameAs(audio))
                    {
                        Audio307791.this.playlist = audio;
                        // retryCount 0 and setResumePlayback(false) hand the list over without
                        // starting playback; playback only begins through an explicit play intent.
                        Audio307791.this.audioService.retryCount = 0;
                        Audio307791.this.audioService.setResumePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio307791.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audio);
                        }
                    }
                }
                else
                {
                    // The service had nothing to play, so it gets this screen's list, with no
                    // retries and no resume.
                    Audio307791.this.audioService.setPlaylist(Audio307791.this.playlist);
                    Audio307791.this.audioService.retryCount = 0;
                    Audio307791.this.audioService.setResumePlayback(false);
                }
                // A track index passed in the launching intent wins over generic auto-play, and
                // both flags are cleared so a later reconnect does not start the track again.
                // As in refreshList, a track is started only when the service is idle, or paused
                // on a different list.
                boolean isSameList = Audio307791.this.playlist.isSameAs(Audio307791.this.audioService.getPlaylist());
                // Example: a stopped service gives true; paused on another list gives true; paused
                // on this list or playing anything gives false, so a running session is never
                // interrupted.
                boolean canAutoPlay = (Audio307791.this.audioService.isStopped()) || ((Audio307791.this.audioService.isPaused()) && (!isSameList));
                if (Audio307791.this.autoPlayTrack >= 0)
                {
                    if (canAutoPlay) {
                        Audio307791.this.playTrack(Audio307791.this.autoPlayTrack);
                    }
                    Audio307791.this.autoPlayTrack = -1;
                    Audio307791.this.shouldAutoPlay = false;
                }
                else if (Audio307791.this.shouldAutoPlay)
                {
                    if (canAutoPlay) {
                        Audio307791.this.playTrack(0);
                    }
                    Audio307791.this.shouldAutoPlay = false;
                }
            }
            // Indicators show the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences.
            Audio307791.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps pointing at the old instance until the
            // next connection or onDestroy.
            Audio307791.this.connected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cached service is used directly by the context menu and CacheSyncTask; while it
            // is null those paths fall back to intents.
            Audio307791.this.audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceRef.get());
            Audio307791.this.cacheBound = true;
            // The current file is set and the cache preloaded before the sync task starts, because
            // the task reads cache items through this service.
            Audio307791.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio307791.this.audioCacheService.preloadCache("Audio307791_cache.dat");
            // A task from an earlier connection is cancelled so only one sync writes cache marks
            // at a time.
            if (Audio307791.this.cacheSyncTask != null) {
                Audio307791.this.cacheSyncTask.cancel(true);
            }
            Audio307791.this.cacheSyncTask = new CacheSyncTask();
            Audio307791.this.cacheSyncTask.activity = Audio307791.this;
            Audio307791.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // After a disconnect, onStop skips unbindService and the menu actions use intents.
            Audio307791.this.cacheBound = false;
            Audio307791.this.cacheObserver = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing happens until the time view has been looked up. With blinkOn starting false,
            // the first tick hides the text and the next shows it.
            if (Audio307791.this.timeCurrentView != null)
            {
                if (Audio307791.this.blinkOn) {
                    Audio307791.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio307791.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio307791.this.blinkOn = (!Audio307791.this.blinkOn);
            }
        }
    });

    /**
     * Polls the playback position once per second. updateControls starts it, and it reposts itself
     * only while the service is playing, so the polling stops by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio307791.this.audioService != null)
            {
                if (Audio307791.this.seekBar != null)
                {
                    int position = Audio307791.this.audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the text shows "0:00".
                    if (position != -1)
                    {
                        Audio307791.this.seekBar.setProgress(position);

                        String text = TimeFormatter.format(position);
                        Audio307791.this.setCurrentTimeText(text);
                    }
                    else
                    {
                        Audio307791.this.seekBar.setProgress(position);

                        String text = "0:00";

                        Audio307791.this.setCurrentTimeText(text);
                    }
                    if (Audio307791.this.audioService.isPlaying()) {
                        Audio307791.this.seekBar.postDelayed(Audio307791.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Intro", artist "Band", year "2001", no album gives
     * "Intro (Band, 2001)"; a remote item gets its uri appended after a space. Without a title,
     * the uri alone is used; the result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                text = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if ((hasAlbum) || (hasArtist) || (hasYear))
                {
                    text = text + " (";
                    // Example: album "Live", artist "Band", no year gives "Intro (Live, Band)";
                    // year alone gives "Intro (2001)".
                    if (hasAlbum)
                    {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isRemote())
                {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] {text });
    }

    /**
     * Entry point for the three set-as actions once write-settings access is confirmed. The
     * request is stored first so the permission callbacks can resume it. Request codes 1, 2, 3 map
     * to ringtone types 1, 2, 4, the values getRingtoneTypeLabel and setAsType accept.
     */
    private void setAsTypeChecked(int requestCode, int trackPosition)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackPosition;

        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // This branch runs only when storage write
        // access is still missing.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // The platform asks for an explanation when the user denied once before; the dialog
            // explains, and only its positive button asks again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio307791.this.pendingRequestCode = -1;
                                Audio307791.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code reused here is the stored one, so
                                // onRequestPermissionsResult maps it back to the ringtone type.
                                ActivityCompat.requestPermissions(Audio307791.this, new String[] { permission }, Audio307791.this.pendingRequestCode);
                                break;
                            default:
                                Audio307791.this.pendingRequestCode = -1;
                                Audio307791.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio307791.this.pendingRequestCode = -1;
                        Audio307791.this.pendingTrackIndex = -1;
                    }
                });
                // Pending values stay set while the dialog is open; its buttons or cancel decide
                // whether they are used or cleared.
                return;
            }
            // The pending values are kept until onRequestPermissionsResult reads pendingTrackIndex
            // and clears both.
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
            return;
        }
        switch (requestCode)
        {
            case 1:
                setAsType(trackPosition, 1);
                break;
            case 2:
                setAsType(trackPosition, 2);
                break;
            case 3:
                setAsType(trackPosition, 4);
                break;
            default:
                break;
        }
        // The request was carried out or had an unknown code; either way nothing is pending
        // afterwards.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved list file, accepting a stored copy no
     * older than maxAgeMillis. onCreate and onRestart pass 86400000 (one day in milliseconds), and
     * onCreate passes 0 while track info is pending. The outcome arrives through
     * PlaylistManagerReceiver as a loaded or not-loaded broadcast.
     */
    private void requestLoadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307791.PlaylistManager.action.LOAD", null, this, Audio307791_PlaylistManager.class);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME", "Audio307791_playlist.json");
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Common end of every track info lookup. The task and item are cleared at once so the lookup
     * counts as finished, and the dialog work is posted to the handler so it runs on the main
     * thread whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog of the lookup is discarded before the info dialog opens.
                    Audio307791.this.removeDialog(3);
                    String text = "";
                    // The identity check against TrackMetadata.empty() separates real stream data
                    // from the empty marker used when no lookup ran.
                    if ((info != null) && (info != TrackMetadata.empty()))
                    {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Radio" and stream title "Song" give "Radio", a
                        // blank line, then "Song" as the dialog title.
                        if (info.getStreamTitle().length() > 0) {
                            Audio307791.this.trackInfoTitle = (item.title + lineSep + lineSep + info.getStreamTitle());
                        } else {
                            Audio307791.this.trackInfoTitle = item.title;
                        }
                        String status = Audio307791.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        String listeners = Audio307791.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) });

                        String peak = Audio307791.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) });

                        String max = Audio307791.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) });

                        String bitRate = Audio307791.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });

                        // Five lines joined with the line separator: online status, current and
                        // unique listeners, peak, maximum and bitrate.
                        text = status + lineSep + listeners + lineSep + peak + lineSep + max + lineSep + bitRate;
                    }
                    else
                    {
                        Audio307791.this.trackInfoTitle = item.title;
                    }
                    // Empty when no stream data came back, which makes onPrepareDialog hide this
                    // section.
                    Audio307791.this.trackInfoShoutcast = text;

                    // Artist, album and year are blanked because this path never fills them, so
                    // stale values from an earlier lookup cannot show.
                    Audio307791.this.trackInfoArtist = "";

                    Audio307791.this.trackInfoAlbum = "";

                    Audio307791.this.trackInfoYear = "";

                    Audio307791.this.trackInfoDescription = item.description;

                    Audio307791.this.trackInfoScrollY = 0;

                    Audio307791.this.showingTrackInfo = true;

                    // showDialog(2) triggers onPrepareDialog, which copies the fields set above
                    // into the view.
                    Audio307791.this.showDialog(2);
                    Audio307791.this.isNewHtml(item.uri);
                }
            });
        }
    }

    // Audio307791_MetadataResultCallback hands the fetched stream metadata to showTrackInfo.
    static void showFetchedTrackInfo(Audio307791 activity, AudioItem item, TrackMetadata info)
    {
        activity.showTrackInfo(item, info);
    }

    // Ends the lookup: the task and the pending item are cleared, as in showTrackInfo.
    static void endTrackInfoFetch(Audio307791 activity)
    {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    // Fresh info opens scrolled to the top.
    static void scrollTrackInfoToTop(Audio307791 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Shuffle on keeps the current icon and uses the accent color; sequential and any other mode
     * reset the icon and use the muted color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to both this screen's list and the service's list, so their orders follow
     * the same shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audio = null;
        if (this.audioService != null) {
            audio = this.audioService.getPlaylist();
        }
        if (audio != null)
        {
            audio.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When both sides hold one instance it was just shuffled above and hasSameOrder is
                // true, so it is not shuffled a second time; a separate service list is shuffled
                // only when its order differs.
                boolean shuffle = this.playlist == null;
                if (!shuffle) {
                    shuffle = !audio.hasSameOrder(this.playlist);
                }
                if (shuffle) {
                    audio.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE, where getShuffleMode, expandPlaylist and the playlist
        // receiver read it back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the indicator button shows a toast.
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * OFF is muted, ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS uses the plain
     * repeat icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on the service and on this screen's list, redraws the indicator and persists
     * it as REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and touches outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickedListener, DialogInterface.OnCancelListener canceledListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickedListener).setNegativeButton(android.R.string.cancel, clickedListener).setOnCancelListener(canceledListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller asks for it and
     * the service holds this screen's list; the buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        boolean pauseVisible = (showPause) && (isPlaying());
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null)
        {
            if (pauseVisible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null)
        {
            if (pauseVisible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it asks the
     * service for the full path and checks that the file exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getFilePath(fileName)).exists());
    }

    /**
     * A null uri never counts as new, so dialog 3 never starts a lookup for it.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && (!html.equals(this.lastBadHtml));
    }

    /**
     * Used when the app may not change system settings. The positive button opens the system's
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the stored request from there.
     */
    private void showPermissionDialogWriteSettings(int requestCode, int trackPosition)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio307791.this.pendingRequestCode = -1;
                        Audio307791.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelverel.theoffspringlagulawas"));

                        Audio307791.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio307791.this.pendingRequestCode = -1;
                        Audio307791.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio307791.this.pendingRequestCode = -1;
                Audio307791.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist audio = this.audioService.getPlaylist();
            if (audio != null)
            {
                // If the service's list does not match this screen's current list but is the same
                // list as the new one, the service's track position is carried over; when it is a
                // different list, nothing is handed over.
                Playlist.resetIds();
                if (!audio.matches((Object) this.playlist))
                {
                    if (!audio.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audio.getCurrentIndex();
                    // The service list's own index is trusted only when it points at the item the
                    // service is playing. Otherwise the new list is searched for that item, first
                    // by identity and then by uri; -1 remains when neither finds it.
                    if ((trackIndex == -1) || (!AudioItem.areSame(audio.getItem(trackIndex), this.audioService.getCurrentItem())))
                    {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null)
                        {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so quick mode toggles replace the shown text instead of queueing
     * toasts.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * contentColor -1 means no swatch color, and the accent then comes from the toolbar theme's
     * text color. The muted color is derived from the accent through the toolbar theme, or equals
     * the accent when there is no toolbar theme.
     */
    private void applyThemeColors(int contentColor)
    {
        if (contentColor == -1)
        {
            int toolbarThemeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRef != 0)
            {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRef));
            }
        }
        else
        {
            this.accentColor = contentColor;
        }
        this.mutedColor = this.accentColor;

        int toolbarThemeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRef != 0)
        {
            this.mutedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRef), this.accentColor);
        }
        int color = this.accentColor;
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(color);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(color);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        // The indicators are reset to muted here; updateShuffleIndicator and updateRepeatIndicator
        // repaint active modes with the accent.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(color);
        }
    }

    /**
     * Each check ends with a long toast and no service call: no mounted external storage, no list,
     * no item at that position, a live stream, or a ringtone requested on a device without phone.
     * Otherwise SetRingtoneService gets the item, the list's folder and the type (1, 2 or 4).
     */
    private void setAsType(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state))
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeLabel(ringtoneType) });

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone, which needs telephony, so a device with no phone
                    // type is refused.
                    if ((!hasPhone()) && (ringtoneType == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                    serviceIntent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);

                    serviceIntent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (this.timeTotalView == null) {
            this.timeTotalView = ((TextView) findViewById(R.id.time_total));
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Marks the track as current on this screen's list and reads the item from the adapter at the
     * same position. It starts only when both the item and the service exist, handing the service
     * this list and a play intent with TRACK_INDEX.
     */
    private void playTrack(int position)
    {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if ((item != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setResumePlayback(false);

            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

            startIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", position);

            startService(startIntent);

            // Clearing the cached title view makes updateControls treat the title as missing and
            // take the new now-playing text from the service.
            this.trackTitleView = null;
            // Without a connection the start intent also binds, and onServiceConnected refreshes
            // the controls later.
            if (!this.connected)
            {
                this.connecting = true;
                bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = ((TextView) findViewById(R.id.time_current));
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private static String analyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for the three ringtone types the code uses: 1 ringtone, 2 notification, 4 alarm. Any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int what)
    {
        String label = "";
        switch (what)
        {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + what);
        }
        return label;
    }

    /**
     * statusText is stored even when the view cannot be found, so the text still reaches the
     * bundle and later comparisons.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards. The base list, with path, modes and activity class, is placed in the manager's
     * static slot before the intent is sent. The refresh animation runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307791.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307791_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio307791/playlist_790759_495624_307791";

        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;

        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();

        playlistExpander.activityClassName = getClass().getName();
        Audio307791_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307791_track_files);

        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307791_track_titles);

        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307791_track_descriptions);

        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307791_track_types);

        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME", "Audio307791_playlist.json");

        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Makes the adapter show the current list: it creates the adapter on first use and swaps the
     * list afterwards, then scrolls to the row savePlaybackPrefs stored. It also carries out a
     * pending auto-play once the service is known.
     */
    private void refreshList()
    {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio307791);

            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is this activity's private file, separate from getPrefs, which holds
        // the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((this.playlist != null) && (this.audioService != null))
        {
            // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 starts;
            // with the service playing, nothing starts, but the request is still dropped.
            if (this.autoPlayTrack >= 0)
            {
                boolean isSameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isSameList))) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else
            {
                // Without an auto-play request there is nothing to clear. When the service is not
                // bound yet, both flags survive for onServiceConnected.
                if (!this.shouldAutoPlay) {
                    return;
                }
                boolean isSameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isSameList))) {
                    playTrack(0);
                }
            }
            this.shouldAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.pelverel.theoffspringlagulawas.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF's name when the key is missing; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The list and the service
     * are consulted only when no mode was read.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, using 0 when none is fully visible, plus the list's
     * playback state and current index. commit writes synchronously, so the values exist before a
     * following expand or restart.
     */
    private void savePlaybackPrefs()
    {
        if (this.layoutManager != null)
        {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, this tests only that the service holds the same list as this screen,
     * whether playing, paused or stopped; the UI callbacks use it to tell whether the service's
     * state belongs to this screen.
     */
    private boolean isPlaying()
    {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Write-settings access is a runtime grant from API 23 on; older versions always allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as a phone. Only PHONE_TYPE_NONE, as on devices without
     * cellular service, hides and refuses the ringtone option.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present the action view is expanded now; otherwise the request is
     * remembered in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);

            this.refreshAnimating = false;
        }
        else
        {
            this.refreshAnimating = true;
        }
    }

    private void resetSeekBar()
    {
        if (this.seekBar == null) {
            this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation()
    {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Rebuilds the controls from the service. When the service is missing or holds another list,
     * everything resets to "0:00" and no_track, and the list redraws to clear its marks. Otherwise
     * the seek bar shows the prepared track's duration and position and starts the once-per-second
     * progress polling while it plays.
     */
    private void updateControls()
    {
        this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (this.seekBar != null) {
            if ((this.audioService == null) || (!isPlaying()))
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinker();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view was dropped (see playTrack), was
                    // never set, or still reads no_track, so an error message or restored title is
                    // not overwritten by every refresh.
                    if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String timeText = null;
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = this.audioService.getDuration();
                    timeText = null;
                    // -1 means the duration is unknown, as with a live stream, and the total shows
                    // "0:00".
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service plays this list;
                        // programmatic setProgress calls pass fromUser false and are ignored.
                        if ((fromUser) && (Audio307791.this.audioService != null))
                        {
                            if (Audio307791.this.isPlaying())
                            {
                                Audio307791.this.audioService.seekTo(progress);
                            }
                            Audio307791.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Pause is offered only while the service is actually playing.
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current list to the manager's static slot before sending the SAVE intent, which
     * writes the same file the load and expand intents use.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307791.PlaylistManager.action.SAVE", null, this, Audio307791_PlaylistManager.class);

        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME", "Audio307791_playlist.json");
        Audio307791_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinker()
    {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The time view is forced visible after stopping, so a blink cannot leave it hidden; the
     * blinker is left alone while the view is unknown.
     */
    private void stopBlinker()
    {
        if ((this.blinker != null) && (this.timeCurrentView != null))
        {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as -1, meaning no row, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The item id
        // carries the row position, so onContextItemSelected reads the position back from
        // getItemId.
        if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; without one the header falls back to
                // a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the refusal in setAsType.
            if ((this.ringtoneEnabled) && (hasPhone())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio307791_activity_title);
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

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by
        // showPermissionDialogWriteSettings. With access now granted, the stored request continues
        // to the storage check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings())
            {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    setAsTypeChecked(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            // Play hands the service this screen's list and starts it at the list's current index,
            // or 0 when there is no list.
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;

                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                    startIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service holds this list, prev and next go to the service. Otherwise
                // only this screen's list moves its current index and the rows redraw, so the next
                // play starts from there.
                if (isPlaying())
                {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());

                    startService(prevIntent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaying())
                {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

                    startService(nextIntent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The button toggles between sequential and shuffle, starting from the stored
                // mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming each new mode.
                switch (repeatMode)
                {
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
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the row position; -1 marks items that did not come from the per-track
        // menu, which go to the superclass.
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                // The three set-as groups first need write-settings access (API 23 on), then
                // storage access in setAsTypeChecked. Each stage stores the request and position
                // so it can resume.
                switch (groupId)
                {
                    case 1:
                        if (this.ringtoneEnabled)
                        {
                            if (canWriteSettings()) {
                                setAsTypeChecked(1, position);
                            } else {
                                showPermissionDialogWriteSettings(1, position);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled)
                        {
                            if (canWriteSettings()) {
                                setAsTypeChecked(2, position);
                            } else {
                                showPermissionDialogWriteSettings(2, position);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled)
                        {
                            if (canWriteSettings()) {
                                setAsTypeChecked(3, position);
                            } else {
                                showPermissionDialogWriteSettings(3, position);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled)
                        {
                            Intent shareIntent = null;
                            if (this.playlist != null)
                            {
                                AudioItem shareItem = this.playlist.getItem(position);
                                if (shareItem != null)
                                {
                                    // getNowPlayingText formats title, album, artist, year and a
                                    // remote uri; the app name is the fallback for empty text.
                                    String sharedText = getNowPlayingText(shareItem);
                                    if (sharedText.length() == 0) {
                                        sharedText = getString(R.string.listening_to, new Object[] { AppInfoUtils.getAppName(this, this.appId) });
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", sharedText);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null)
                            {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    case 11:
                        // Download-then-play. A play intent for this track, this list's id, the
                        // manager's action prefix, the title and a pending reload of the list file
                        // is wrapped in a PendingIntent, which the cache service fires once the
                        // download completes. Without a bound cache service the same request goes
                        // out as a DOWNLOAD intent with AUTOPLAY set.
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
                            {
                                // Separate RequestCodes values keep the play intent and the
                                // nested load intent as distinct PendingIntents; two with equal
                                // request codes and equal intents would resolve to the same one,
                                // extras aside.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;

                                Intent downloadIntent = new Intent("com.pelverel.theoffspringlagulawas.audio.action.PLAY", null, this, AudioService.class);

                                downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", position);
                                downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_MANAGER_PREFIX", Audio307791_PlaylistManager.getActionPrefix());

                                if ((title != null) && (!title.isEmpty())) {
                                    downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio307791_PlaylistManager.createLoadIntent(this, "Audio307791_playlist.json");

                                downloadIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent postDownloadIntent = PendingIntent.getService(this, requestCode, downloadIntent, 0);
                                if (postDownloadIntent == null)
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.download(audioItem.uri, false, true, postDownloadIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", audioItem.uri);

                                    cacheIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", true);

                                    cacheIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT", postDownloadIntent);

                                    startService(cacheIntent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(position);
                            // Queues the download without autoplay. Live streams and items that
                            // are not cacheable are skipped, as for group 11.
                            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
                            {
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.queueDownload(audioItem.uri);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", audioItem.uri);

                                    cacheIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", false);

                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; without it the action does
                        // nothing.
                        if ((this.playlist != null) && (this.audioCacheService != null))
                        {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null)
                            {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(position);
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop act only when the row is the current track of the list
                        // the service is playing, so a menu on another row cannot stop the running
                        // track.
                        if ((this.audioService != null) && (this.playlist != null)
                                && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
                        {
                            this.audioService.retryCount = 0;

                            this.audioService.setResumePlayback(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                            startService(pauseIntent);
                        }
                        break;
                    case 17:
                        if ((this.audioService != null) && (this.playlist != null)
                                && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
                        {
                            this.audioService.retryCount = 0;

                            this.audioService.setResumePlayback(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                            startService(stopIntent);
                        }
                        break;
                    case 18:
                        // Restart from the beginning: for the row playing in the service it seeks
                        // to 0 and resets the stored progress; for other rows it resets the stored
                        // progress when the cache service is bound. The list redraws only when
                        // something changed.
                        if ((this.audioService != null) && (this.playlist != null))
                        {
                            boolean doRefresh = false;
                            if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
                            {
                                this.audioService.retryCount = 0;

                                this.audioService.setResumePlayback(false);

                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                                }
                                doRefresh = true;
                            }
                            else if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                                doRefresh = true;
                            }
                            if (doRefresh)
                            {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // Deletes through the bound service, or through a DELETE intent
                                // when the cache service is not bound.
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.deleteFromCache(audioItem.uri);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", audioItem.uri);

                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // Storing the item before showDialog(3) matters, because onPrepareDialog for
                    // the progress dialog reads trackInfoItem to start the lookup.
                    this.trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            // Every recognised group, including disabled ones that broke out of the switch,
            // reports the item as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio307791_activity_title);

        // The controls bar is inflated from the stub before the buttons are looked up; when
        // inflation yields no view the stub is hidden.
        ViewStub ph = (ViewStub) findViewById(R.id.music_controls);
        if (ph != null)
        {
            ph.setLayoutResource(R.layout.music_controls);
            ph.setInflatedId(ViewStub.NO_ID);
            if (ph.inflate() == null) {
                ph.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // setHasFixedSize tells the RecyclerView that content changes do not resize it.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appId == -1) {
            this.appId = AppInfoUtils.getAppNameResId(this);
        }
        boolean trackInfoPending = false;
        // A restored bundle brings back the track info dialog state, the title and the refresh
        // flags; a pending lookup or open dialog marks trackInfoPending, which changes the load
        // age below.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean isFromNotification = false;
        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the home screen gives true; relaunch from the notification
        // or recreation after rotation gives false, so playback is not restarted.
        this.shouldAutoPlay = ((savedInstanceState == null) && (!isFromNotification));

        if (!Audio307791_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio307791_track_types, R.array.Audio307791_track_files);
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;

                // Normally a stored list up to one day old is accepted; with track info pending, 0
                // is passed instead.
                long maxPlaylistAge = (!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L;
                requestLoadPlaylist(maxPlaylistAge);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.path = "Audio307791/playlist_790759_495624_307791";

                playlistExpander = playlistExpander.withResources(this, R.array.Audio307791_track_files, R.array.Audio307791_track_titles, R.array.Audio307791_track_descriptions, R.array.Audio307791_track_types);

                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;

                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();

                playlistExpander.activityClassName = getClass().getName();
                // Non-expandable lists are built here in one go, so no manager broadcast is needed
                // before refreshList.
                this.playlist = playlistExpander.build();
                refreshList();
            }
        }
        else
        {
            // The manager is already loading from an earlier instance; its broadcast will deliver
            // the list, and only a fresh start recomputes expandability here.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio307791_track_types, R.array.Audio307791_track_files);

                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio307791_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // With STREAM_MUSIC the volume keys change media volume while this screen
        // is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into the content ad area now, and onDelayedAdLoad loads it again
        // later.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            this.rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Dialog 2 shows the track info; its OK button and cancel both clear showingTrackInfo
            // so a later recreation does not reopen it.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Audio307791.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio307791.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup, clears the pending item
                // and discards the dialog, so a late result cannot open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Audio307791.this.trackInfoTask != null)
                        {
                            Audio307791.this.trackInfoTask.cancel(true);
                            Audio307791.this.trackInfoTask = null;

                            Audio307791.this.trackInfoItem = null;
                            Audio307791.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its own icon; otherwise it is removed
        // from the menu.
        if (this.showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for lists that need refreshing; refreshItem is stored so
        // the animation helpers can expand and collapse it.
        if (this.refreshNeeded)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        // A lookup still running is cancelled so its callback finds no pending item, and the
        // service reference is dropped.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // The list scrolls to the playlist's current track; a toast tells when there is none.
                if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and current track are saved before expanding, so the rebuilt
                // list can scroll back to them.
                savePlaybackPrefs();
                expandPlaylist();

                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat menu entries count as handled only when a list exists.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String sharedText = "";
                // With a prepared track, the service's now-playing text is used, plus the uri for
                // remote items; otherwise this screen's current item is formatted by
                // getNowPlayingText. The app name is the fallback for empty text.
                if ((this.audioService != null) && (this.audioService.isPrepared()))
                {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        sharedText = getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote()))
                    {
                        if (sharedText.length() > 0) {
                            sharedText = sharedText + " ";
                        }
                        sharedText = sharedText + currentItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    sharedText = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, new Object[] { AppInfoUtils.getAppName(this, this.appId) });
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", sharedText);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so returning to the screen restores the
        // scroll.
        savePlaybackPrefs();
        this.configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields on each showing. Every section (artist,
        // album, year, stream data, description) shows its heading, divider and text only when its
        // text is non-empty, and the title falls back to track_has_no_title.
        if (id == 2)
        {
            if ((this.showingTrackInfo) && (this.trackInfoView != null))
            {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String text = getString(R.string.track_has_no_title);
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        text = this.trackInfoTitle;
                    }
                    titleTextView.setText(text);
                }
                TextView textView = null;

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);

                View line = this.trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoArtist);

                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);

                line = this.trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoAlbum);

                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);

                line = this.trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoYear);

                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);

                line = this.trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoShoutcast);

                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);

                line = this.trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied after layout through post, because
                        // before layout the ScrollView has no content height to scroll.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio307791.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 doubles as the lookup trigger: preparing it starts the task that suits the
            // item, and each task's result ends in showTrackInfo, which closes this dialog.
            final AudioItem item = this.trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream gets a network metadata fetch unless its uri equals
                    // lastBadHtml; in that case empty info is shown at once.
                    if (isNewHtml(item.uri))
                    {
                        this.trackInfoItem = item;

                        MetadataFetchTask task = new MetadataFetchTask(new Audio307791_MetadataResultCallback(this, item));

                        this.trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;

                InfoCallback sink = new Audio307791_TrackInfoCallback(this, item);
                // Bundled assets are read from the APK; anything else goes to StreamMetadataTask by
                // URL.
                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(sink);
                    this.trackInfoTask = task;
                    try
                    {
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3" as is.
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetUrl = url;
                        if ((folder != null) && (!"".equals(folder))) {
                            assetUrl = folder + "/" + url;
                        }
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed; the catch then clears the lookup and posts the fallback
                        // display.
                        AssetFileDescriptor file = getAssets().openFd(assetUrl);

                        task.execute(new AssetFileDescriptor[] { file });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        this.trackInfoTask = null;

                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio307791_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                StreamMetadataTask fetcher = new StreamMetadataTask(sink);
                this.trackInfoTask = fetcher;
                fetcher.execute(new String[] { item.uri });
                return;
            }
            // With no item to look up, for example after a restore with nothing pending, the
            // progress dialog is taken down again with a failure toast.
            if (this.handler != null) {
                this.handler.post(new Audio307791_TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The radio items in the shuffle and repeat submenus are checked to match the stored modes
        // each time the menu is shown.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu sub = shuffleModeItem.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int rId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem modeItem = sub.findItem(rId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu sub = repeatModeItem.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int rId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        rId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        rId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = sub.findItem(rId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from setAsTypeChecked and map to ringtone types 1, 2 and 4 for the
        // stored track. A denial does nothing, and the pending request is cleared in every case.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsType(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsType(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsType(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists react to a restart: ads are refreshed, and the manager's stored
        // status selects the next step. EXPANDED rebuilds the list again; SAVED reloads the saved
        // file with a one-day age limit.
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio307791_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                requestLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the coming recreation as a configuration change; onPause clears the mark.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // value kept in the field is not written.
        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);

        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound with a START action, and only when no connection exists or is under
        // way, so repeated starts do not stack bindings.
        if ((!this.connected) && (!this.connecting))
        {
            this.connecting = true;
            Intent service = new Intent("com.pelverel.theoffspringlagulawas.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
            bindService(service, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Started as well as bound, so that a running download outlives the screen
        Intent cacheIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so every start pairs with one stop.
        if (this.serviceReceiver == null)
        {
            IntentFilter serviceIntentFilter = new IntentFilter("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED");
            serviceIntentFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntentFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED");
            serviceIntentFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED");
            serviceIntentFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.ERROR");
            serviceIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.serviceReceiver, serviceIntentFilter);
            }
        }
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.pelverel.theoffspringlagulawas.Audio307791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            playlistManagerIntentFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307791.PlaylistManager.broadcast.ERROR");

            playlistManagerIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        // The controls are drawn with whatever is known now; onServiceConnected redraws them once
        // the service binds.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved unless the manager is already saving it.
        if ((this.playlistExpandable) && (!Audio307791_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Everything onStart set up is undone here, and the cached seek bar and title views are
        // dropped so the next start looks them up again.
        if (this.connected)
        {
            unbindService(this.playerConnection);
            this.connected = false;
            this.connecting = false;
        }
        if (this.cacheBound)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor)
    {
        // -1 means the swatch has no background color, and the bar keeps its color; the content
        // color always reaches applyThemeColors.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the results of the playlist manager's load, expand and error broadcasts to this
     * screen.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelverel.theoffspringlagulawas.Audio307791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the list is replaced: true when the service holds no list, or the
                // same list as the old one here; the new list is pushed to the service only then.
                boolean isSameList = (Audio307791.this.audioService != null) && ((Audio307791.this.audioService.getPlaylist() == null) || (Audio307791.this.audioService.getPlaylist().isSameAs(Audio307791.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio307791.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio307791.this.getShuffleMode();
                Playlist loaded = Audio307791_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    Audio307791.this.playlist = loaded;
                    // The stored modes override whatever modes the loaded file carried.
                    Audio307791.this.playlist.repeatMode = repeatMode;
                    Audio307791.this.playlist.shuffleMode = shuffleMode;
                    Audio307791.this.syncServicePlaylist(Audio307791.this.playlist);
                    Audio307791.this.refreshList();
                    Audio307791.this.updateModeIndicators();

                    // The loaded list is written back at once, so the saved file carries the modes
                    // and index just applied.
                    Audio307791.this.savePlaylist();
                    if (isSameList)
                    {
                        Audio307791.this.audioService.setPlaylist(Audio307791.this.playlist);

                        Audio307791.this.audioService.retryCount = 0;
                    }
                    Audio307791.this.updateControls();
                    if ((Audio307791.this.audioService != null) && (Audio307791.this.isPlaying()) && (Audio307791.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        Audio307791.this.startBlinker();
                    }
                }
            }
            else if ("com.pelverel.theoffspringlagulawas.Audio307791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so the list is rebuilt from the resources; the resulting
                // PLAYLIST_EXPANDED broadcast lands in the branch below.
                Audio307791.this.expandPlaylist();
            }
            else if ("com.pelverel.theoffspringlagulawas.Audio307791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, without the extra save; the animation stops even when
                // no list came back.
                boolean isSameList = (Audio307791.this.audioService != null) && ((Audio307791.this.audioService.getPlaylist() == null) || (Audio307791.this.audioService.getPlaylist().isSameAs(Audio307791.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio307791.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio307791.this.getShuffleMode();
                Playlist loaded = Audio307791_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    Audio307791.this.playlist = loaded;
                    Audio307791.this.playlist.repeatMode = repeatMode;
                    Audio307791.this.playlist.shuffleMode = shuffleMode;
                    Audio307791.this.syncServicePlaylist(Audio307791.this.playlist);
                    Audio307791.this.refreshList();
                    Audio307791.this.updateModeIndicators();

                    if (isSameList)
                    {
                        Audio307791.this.audioService.setPlaylist(Audio307791.this.playlist);

                        Audio307791.this.audioService.retryCount = 0;
                    }
                }
                Audio307791.this.stopRefreshAnimation();
            }
            else if ("com.pelverel.theoffspringlagulawas.Audio307791.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // an expansion error needs action, stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio307791.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Follows the service's broadcasts, but only while the service holds this screen's list, so
     * another list's state never shows here.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaying()) {
                return;
            }
            if ("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState constant; valueOf throws on a missing
                // or unknown name.
                String stateString = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.STATE");
                intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the new title and the pause button at position 0, ending any
                    // pause blink.
                    case Preparing:
                        if (Audio307791.this.audioService != null) {
                            Audio307791.this.setTrackTitle(Audio307791.this.audioService.getNowPlayingText());
                        }
                        Audio307791.this.updatePlayPauseButtons(true);

                        Audio307791.this.stopBlinker();
                        if (Audio307791.this.seekBar != null) {
                            Audio307791.this.seekBar.setProgress(0);
                        }
                        Audio307791.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio307791.this.resetSeekBar();
                        Audio307791.this.updatePlayPauseButtons(false);

                        Audio307791.this.stopBlinker();
                        // Stopping blanks the title, unless it already reads no_track.
                        if ((Audio307791.this.statusText != null) && (!Audio307791.this.statusText.equals(Audio307791.this.getString(R.string.no_track)))) {
                            Audio307791.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls reloads duration and position and starts the progress
                        // polling for the new track.
                        Audio307791.this.updateControls();
                        Audio307791.this.updatePlayPauseButtons(true);

                        Audio307791.this.stopBlinker();
                        break;
                    case Paused:
                        Audio307791.this.updatePlayPauseButtons(false);
                        Audio307791.this.startBlinker();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows and restarts the cache sync, so row marks
                // follow playback.
                RecyclerView.Adapter adapter = Audio307791.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (Audio307791.this.cacheSyncTask != null) {
                    Audio307791.this.cacheSyncTask.cancel(true);
                }
                Audio307791.this.cacheSyncTask = new CacheSyncTask();
                Audio307791.this.cacheSyncTask.activity = Audio307791.this;
                Audio307791.this.cacheSyncTask.execute();
            }
            else if ("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio307791.this.seekBar != null)
                {
                    // The extra carries the new position, 0 when missing; the seek bar and time
                    // text follow it.
                    int position = intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.SEEK_POSITION", 0);

                    Audio307791.this.seekBar.setProgress(position);
                    Audio307791.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track; non-empty text arriving while the service is
                // stopped blanks the title, unless it reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = Audio307791.this.getString(R.string.no_track);
                } else if ((Audio307791.this.audioService != null) && (Audio307791.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio307791.this.statusText != null) && (!Audio307791.this.statusText.equals(Audio307791.this.getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                Audio307791.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.pelverel.theoffspringlagulawas.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio307791.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; the background work reads this activity's list and
         * services through it.
         */
        Audio307791 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = this.activity.playlist;
            boolean didUpdate = false;
            if ((playlist != null) && (this.activity.audioCacheService != null))
            {
                // keepCached decides whether downloaded files may count as downloaded;
                // autoDownloadAll lets queued items be queued again.
                boolean keepCached = NetworkPolicy.isCachingAllowed();
                boolean autoDownloadAll = NetworkPolicy.isDownloadAllowed();
                if (this.activity.audioService != null)
                {
                    boolean isSameList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used so no row here
                    // counts as current.
                    AudioItem curItem = isSameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = this.activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            boolean isCurItem = item.isSameAs(curItem);

                            if (this.activity.audioCacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A downloaded item keeps its flag only while files are
                                // kept cached and its file still exists on disk.
                                if (cacheItem.downloaded)
                                {
                                    if (!((keepCached) && (this.activity.cachedFileExists(cacheItem.fileName))))
                                    {
                                        this.activity.audioCacheService.setDownloadedFlag(uri, false);

                                        didUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if ((keepCached) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With automatic downloads allowed, a queued cacheable non-live
                                // item is queued again; this does not count as a change.
                                if ((autoDownloadAll) && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (
                                (!isSameList) || (!isCurItem)))
                                {
                                    // A row still marked playing or streaming that is no longer
                                    // the current track of this list is set to STOPPED.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                    didUpdate = true;
                                }
                            }
                            // The current track then gets STREAMING or PLAYING while it plays, or
                            // PAUSED while paused.
                            if ((isSameList) && (isCurItem))
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    didUpdate = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the downloaded state and flag are checked;
                    // playback marks are left as they are.
                    int count = this.activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if ((keepCached) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                                        // Files that are still kept and present need no change, so
                                        // the item is skipped without marking an update.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloadedFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if ((keepCached) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                didUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return Boolean.valueOf(didUpdate);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            // Nothing is redrawn for a cancelled task or when no mark changed.
            Boolean didUpdate = (Boolean)result;
            if ((!isCancelled()) && (didUpdate.booleanValue()) && (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
