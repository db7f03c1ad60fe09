/*
 * Plays one Playlist at a time through a single MediaPlayer rebuilt for every track. Commands
 * arrive as start intents in onStartCommand and as calls from bound screens; each track is
 * prepared asynchronously. Playback, completion, errors and focus changes all pass through
 * setState, which mirrors the state into the playlist, moves the foreground and broadcasts
 * STATE_CHANGED. A play request for a playlist not held waits in the pending fields until a
 * PlaylistManager reports it loaded. An unbound service stops once Stopped with no request
 * pending.
 */
package com.pelverel.theoffspringlagulawas;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it (ServiceBinder) and send
 * it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports through local broadcasts. While
 * preparing or playing it runs in the foreground.
 */
public class AudioService extends Service {
    /**
     * Preparing lasts from prepareCurrentItem until onPrepared, and isPrepared counts only Playing
     * and Paused as having a usable player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.pelverel.theoffspringlagulawas.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.pelverel.theoffspringlagulawas.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.pelverel.theoffspringlagulawas.audio.action.STOP";
    private static final String ACTION_NEXT = "com.pelverel.theoffspringlagulawas.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.pelverel.theoffspringlagulawas.audio.action.PREVIOUS";

    private static final String EXTRA_PREFIX = "com.pelverel.theoffspringlagulawas.extra.";
    private static final String BROADCAST_PREFIX = "com.pelverel.theoffspringlagulawas.broadcast.";

    /** The shared cache index; a downloaded track is played from its file. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /** Retries of a failing network source before ERROR. */
    private static final int MAX_RETRIES = 2;

    /** The instance between onCreate and onDestroy, for the playlist hooks. */
    private static volatile AudioService runningService;

    /** Network retries so far; screens set it to 0 on every user action. */
    public int retryCount = 0;

    /**
     * Starts Stopped, so a service that was only bound and never played stops itself on unbind.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * The current item's title, or its URI when the title is empty; cleared on stop and on a final
     * error.
     */
    private String nowPlayingText = "";
    /**
     * Taken from each start intent (0 when absent) and sent back in every STATE_CHANGED broadcast.
     */
    private int playerType = 0;
    /**
     * Cleared in onUnbind; while it is false, reaching Stopped in setState also stops the service.
     */
    private boolean bound;
    /** True while a pause from a transient audio-focus loss waits to be resumed. */
    private boolean resumePlayback;

    /** A download-and-play request waiting for its playlist (id null when none). */
    private String pendingPlaylistId;
    /**
     * Row and title remembered from the request; the title finds the row again if the loaded
     * playlist's order changed.
     */
    private int pendingIndex;
    private String pendingTitle;
    private PendingIntent pendingLoadIntent;

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /**
     * A PlaylistManager that could not load the playlist a download-and-play request waits for
     * ends the wait.
     */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving after the wait ended are ignored; otherwise the request is
            // dropped and ERROR is reported.
            if (pendingPlaylistId != null) {
                endWait();
                broadcastError();
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Regaining focus resumes only a pause that a transient loss caused, never one the
            // user made, and the flag is cleared either way; loss codes are negative, which the <
            // 0 test below relies on.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (resumePlayback && isPaused()) {
                    resume();
                }
                resumePlayback = false;
            } else if (focusChange < 0 && isPlaying()) {
                pause();
                // Only a transient loss gives the focus back later
                resumePlayback = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Focus is requested when playback actually starts, not when preparation begins.
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // ONE_TRACK keeps the row, ALL_TRACKS wraps, OFF stops after the last row
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
                prepareCurrentItem();
            } else {
                stopPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            onPlayerError();
            // Returning true marks the error handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Intent broadcast = newBroadcast("POSITION_CHANGED");
            broadcast.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition());
            broadcastManager.sendBroadcast(broadcast);
        }
    };

    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Seconds, -1 when unknown. */
    public int getCurrentPosition() {
        // MediaPlayer reports milliseconds and integer division truncates, so 1999 ms reads as 1
        // s.
        return isPrepared() ? player.getCurrentPosition() / 1000 : -1;
    }

    /** Seconds, -1 when unknown (and for live streams). */
    public int getDuration() {
        if (!isPrepared() || currentItem == null || currentItem.type.isLiveStream()) {
            return -1;
        }
        int duration = player.getDuration();
        // A negative MediaPlayer duration means unknown and maps to -1.
        return duration < 0 ? -1 : duration / 1000;
    }

    public void seekTo(int seconds) {
        if (isPrepared()) {
            // Ignored unless Playing or Paused; seekListener broadcasts the new position once the
            // seek completes.
            player.seekTo(seconds * 1000);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these fall back to OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Called by the PlaylistManagers on their worker thread when a playlist was read from its
     * file. A download-and-play request waiting for that playlist then plays.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posting moves the check and the playback onto the main thread, where onStartCommand and
        // the other service callbacks change the same pending fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read once; null after onDestroy, so a load that finishes late is dropped.
                AudioService service = runningService;
                if (service != null && service.isWaitingFor(playlist)) {
                    service.playLoadedPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Called by the PlaylistManagers on their worker thread after an expansion, with the playlist
     * as it was before (only its id counts). A request waiting for it loads it again, which hands
     * over the expanded rows once the manager has saved them.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && service.isWaitingFor(playlist)) {
                    service.sendLoadIntent();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static playlist hooks; onDestroy clears it only if no newer instance
        // has replaced it.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Notification channels exist from Android O on; earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Ending the wait unregisters managerReceiver, so it does not outlive the service.
        endWait();
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The action (START or PLAY) does not matter here; PLAY is also sent with startService
        bound = true;
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // A pending download-and-play keeps the service alive after the last client leaves, so the
        // load result can still start playback.
        if (isStopped() && pendingPlaylistId == null) {
            stopSelf();
        }
        // Allow clients to re-bind
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Read before dispatch, so the state broadcasts this command causes carry its player type.
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // Only a true result from advance or previous changes the track; otherwise playback is
            // left as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepareCurrentItem();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                prepareCurrentItem();
            }
        }
        // NOT_STICKY: if the process is killed, the system does not recreate the service until a
        // new command arrives.
        return Service.START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        // -1 when absent, which playIndex treats as no index.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // Holding playlist a and asked to play in playlist b, the request is parked; with no
        // playlist id, or with b already held, the index plays directly.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Download and play for a playlist not held: load it and play once it is handed over
            endWait();
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
            // Listens for the failure broadcasts of the PlaylistManager named by the prefix, for
            // example the prefix followed by broadcast.ERROR.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
            // Success comes back through onPlaylistLoaded or onPlaylistExpanded, failure through
            // managerReceiver.
            sendLoadIntent();
        } else if (playlist != null) {
            playIndex(index);
        }
    }

    /**
     * A valid index: the same item while paused resumes, otherwise that item is prepared. No index
     * (or -1): resume, or play the current row (0 when none) unless already playing.
     */
    private void playIndex(int index) {
        if (index >= 0) {
            playlist.setCurrentIndex(index);
            // The same URI while paused resumes at the paused position instead of restarting the
            // track.
            if (isPaused() && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
                resume();
            } else {
                prepareCurrentItem();
            }
        } else if (isPaused()) {
            resume();
        } else if (isStopped()) {
            // With no index, a stopped service starts the current row, or row 0 when none is set;
            // while Playing or Preparing nothing happens.
            if (playlist.getCurrentIndex() < 0) {
                playlist.setCurrentIndex(0);
            }
            prepareCurrentItem();
        }
    }

    private boolean isWaitingFor(Playlist playlist) {
        // Matches by id only, so a different Playlist object with the same id qualifies.
        return playlist != null && pendingPlaylistId != null && pendingPlaylistId.equals(playlist.id);
    }

    private void sendLoadIntent() {
        // A missing or cancelled load intent cannot deliver the playlist, so the wait ends with
        // ERROR; a successful send returns and keeps waiting.
        try {
            if (pendingLoadIntent != null) {
                pendingLoadIntent.send();
                return;
            }
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        endWait();
        broadcastError();
    }

    /** The waited-for playlist arrived: hold it and play the remembered row (by title if moved). */
    private void playLoadedPlaylist(Playlist loaded) {
        // Read before endWait, which clears the title.
        int index = pendingIndex;
        String title = pendingTitle;
        endWait();
        AudioItem item = loaded.getItem(index);
        // If row 3 was asked for with title T and the loaded row 3 is missing or titled otherwise,
        // the first row titled T is used; row 3 stays if none matches.
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < loaded.size(); i++) {
                if (title.equals(loaded.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        setPlaylist(loaded);
        playIndex(index);
    }

    private void endWait() {
        // Unregisters only while a wait is active, since only onPlay's waiting branch registers
        // managerReceiver.
        if (pendingPlaylistId != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
        }
        pendingPlaylistId = null;
        pendingTitle = null;
        pendingLoadIntent = null;
    }

    /**
     * Prepares the playlist's current item: an asset from the playlist's folder, a downloaded
     * cache file, else the URL streamed.
     */
    private void prepareCurrentItem() {
        // The previous player is released before a new one is created, so at most one MediaPlayer
        // exists at a time.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // A null item stops playback instead of preparing anything.
        if (item == null) {
            stopPlayback();
            return;
        }
        currentItem = item;
        nowPlayingText = item.title.length() > 0 ? item.title : item.uri;
        // TRACK_CHANGED and the new text go out before Preparing, so screens show the new title
        // while it loads.
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        broadcastNowPlayingText();
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running while audio plays with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.setOnSeekCompleteListener(seekListener);
        // Reset for each track; only the cache-miss branch sets it, and onPlayerError retries only
        // when it is true.
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder songs with uri a.mp3 opens songs/a.mp3; a null or empty folder opens
                // a.mp3 from the assets root.
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource holds its own reference to the descriptor by now, so closing it
                // here does not stop playback.
                afd.close();
            } else {
                File cachedFile = getCachedFile(item);
                streaming = cachedFile == null;
                // A cached file plays from disk; otherwise the URI is streamed and a later error
                // may be retried.
                player.setDataSource(streaming ? item.uri : cachedFile.getPath());
            }
            // Asynchronous: onPrepared or onError follows, and the state stays Preparing
            // meanwhile.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onPlayerError();
        }
    }

    /** The downloaded file of a cacheable item, or null. */
    static File getCachedFile(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getMap(AUDIO_CACHE_FILENAME);
        // The index must be registered and the item cacheable and marked downloaded, and the file
        // must still exist; any miss means the item is streamed.
        if (map != null && item.isCacheable() && map.getItem(item.uri).downloaded) {
            File file = new File(map.getFilePath(item.uri));
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /** A network source is tried again while retryCount < MAX_RETRIES; then Stopped and ERROR. */
    private void onPlayerError() {
        // With MAX_RETRIES 2, a failing stream is prepared three times in all before ERROR, unless
        // a screen resets retryCount in between.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            prepareCurrentItem();
            return;
        }
        releasePlayer();
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        // After Stopped, so the screens' title shows the message instead of being cleared
        broadcastError();
    }

    private void pause() {
        // A pause while not Playing, including during Preparing, is ignored.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Needs a prepared player; both callers resume only from Paused.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stopPlayback() {
        releasePlayer();
        // Stopping gives audio focus back, while pause keeps it.
        audioManager.abandonAudioFocus(focusListener);
        nowPlayingText = "";
        broadcastNowPlayingText();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared with the player, so a later error never retries a source that is gone.
        streaming = false;
    }

    /** Sets the state, writes it to the playlist, updates the foreground and broadcasts it. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Preparing and Playing keep a foreground notification, Paused leaves the foreground but
        // keeps the notification, and Stopped removes it and stops an unbound service.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else {
            stopForeground(true);
            if (!bound) {
                stopSelf();
            }
        }
        Intent broadcast = newBroadcast("STATE_CHANGED");
        broadcast.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        broadcast.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Opens the playlist's screen, which then does not autoplay. */
    private android.app.Notification buildNotification() {
        Intent intent = new Intent();
        // Reads playlist.activityClassName, so a playlist must be set whenever Preparing or
        // Playing is entered.
        intent.setClassName(this, playlist.activityClassName);
        intent.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(getApplicationContext(), "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcastNowPlayingText() {
        Intent broadcast = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError() {
        Intent broadcast = newBroadcast("ERROR");
        // The message is one fixed string resource, whatever the cause.
        broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track));
        broadcastManager.sendBroadcast(broadcast);
    }

    private Intent newBroadcast(String name) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        // Every broadcast carries the DEFAULT category, so a receiver's filter must list DEFAULT
        // to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
}
