/*
 * Drives AudioService through its start commands as a screen or the notification would, with
 * Robolectric's media player and main looper standing in for the device. Every test starts from
 * one screen's two-track asset playlist. send delivers an intent and idles the looper, so
 * preparing, playing and the broadcasts they post have happened before the assertions. received
 * turns the captured local broadcasts into a short list of states and texts and clears it, so each
 * check sees only the events since the previous one. The last tests cover a PLAY for a playlist
 * the service doesn't hold, which it loads through a PendingIntent and gets back through
 * onPlaylistLoaded.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by the service's actions, broadcasts and extras.
     */
    private static final String P = "com.pelverel.theoffspringlagulawas.";
    /**
     * The screen class the playlist records; the notification's content intent is checked against
     * it.
     */
    private static final String SCREEN = P + "Audio307786";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source is a one-second track that prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Built directly rather than through AppHost, so nothing is bound and start commands come
        // only from send.
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = assetPlaylist("Audio307786/playlist_790759_495624_307786");
        service.setPlaylist(playlist);
    }

    /** LocalBroadcastManager outlives the test: this test's receiver and the service's leave it. */
    @After
    public void tearDown() {
        // Removed here, since the manager singleton is not reset between these tests and the
        // receiver would otherwise keep collecting.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        service.onDestroy();
    }

    /** The screen's two shipped asset tracks. */
    private Playlist assetPlaylist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        expander.activityClassName = SCREEN;
        return expander.withResources(context, R.array.Audio307786_track_files, R.array.Audio307786_track_titles,
                R.array.Audio307786_track_descriptions, R.array.Audio307786_track_types).build();
    }

    /**
     * onStartCommand alone does only its synchronous part; idling the main looper delivers what it
     * posted.
     */
    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves TRACK_INDEX out, which is how pause and stop are sent.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        send(intent);
    }

    /** Plays on to the end of the current one-second track. */
    private void finishTrack() {
        // 1100 ms of looper time passes the end of the 1000 ms track from setUp with 100 ms to
        // spare, so its completion fires once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** The STATE_CHANGED states and ERROR/NOW_PLAYING texts received, in order. */
    private List<String> received() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips P plus "broadcast." to leave the bare action name.
            String action = intent.getAction().substring((P + "broadcast.").length());
            if (action.equals("STATE_CHANGED")) {
                events.add(intent.getStringExtra(P + "extra.STATE"));
            } else if (action.equals("ERROR")) {
                events.add("ERROR " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            } else {
                // Every other action is NOW_PLAYING_TEXT_CHANGED; the empty text after a stop
                // shows as "TEXT " with a trailing space.
                events.add("TEXT " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
            }
        }
        // Clearing makes the next call report only the events after this one.
        broadcasts.clear();
        return events;
    }

    @Test
    public void playByIndexReachesPlaying() {
        send(service.getPlayAction(), 1);

        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Track 2", service.getNowPlayingText());
        // The 1000 ms track reads back as 1, so the value is in whole seconds.
        assertEquals(1, service.getDuration());
        // The now-playing text is sent first, then Preparing, then Playing.
        assertEquals(List.of("TEXT Track 2", "Preparing", "Playing"), received());
        // The foreground notification opens the playlist's screen
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    /** What comes after a track by the repeat mode is Playlist's rule (PlaylistTest); here, with repeat off. */
    @Test
    public void trackEndAdvancesThenStopsAtTheEndOfTheList() {
        send(service.getPlayAction(), 0);
        // With repeat off, the end of track 0 moves to index 1 and keeps playing.
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Drops the events of the first transition, so the next check sees only the end of the
        // list.
        received();
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        // At the end of the last track the index stays on 1, the text is cleared and playback
        // stops.
        assertEquals(List.of("TEXT ", "Stopped"), received());
    }

    @Test
    public void pauseResumesOnlyTheSameTrackAndStopReleases() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);

        received();
        send(service.getPlayAction(), 0);
        // Playing the paused index resumes it: only Playing is sent, without Preparing or a new
        // text.
        assertEquals(List.of("Playing"), received());
        // Another row while paused is prepared, not resumed
        send(service.getPauseAction(), -1);
        received();
        send(service.getPlayAction(), 1);
        assertEquals(List.of("TEXT Track 2", "Preparing", "Playing"), received());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop the position reads -1 and the text is empty.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
        assertEquals(List.of("TEXT ", "Stopped"), received());
    }

    @Test
    public void failingStreamIsRetriedThenBroadcastsError() {
        String url = "http://127.0.0.1:9/missing.mp3";
        // The shadow throws this IOException whenever this exact URL is set as the source, so
        // every attempt fails and nothing is ever contacted.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("remote", null);
        expander.activityClassName = SCREEN;
        service.setPlaylist(expander.expand(new String[] { url }, new String[] { "Remote" }, new String[] { "" },
                new String[] { "REMOTE" }).build());

        send(service.getPlayAction(), 0);

        // Two retries, then stop. Only the last two events are checked, Stopped followed by ERROR
        // with the unable_to_play_track text, since earlier attempts may broadcast more.
        assertEquals(2, service.retryCount);
        assertTrue(service.isStopped());
        List<String> events = received();
        assertEquals("Stopped", events.get(events.size() - 2));
        assertEquals("ERROR " + context.getString(R.string.unable_to_play_track), events.get(events.size() - 1));
    }

    /** A download-and-play PLAY for the list with this id, loaded through the 307785 manager. */
    private Intent downloadAndPlay(String playlistId) {
        // The manager class is named as a string; the PendingIntent below wraps this intent so the
        // service can start it.
        Intent load = new Intent(P + "Audio307785.PlaylistManager.action.LOAD")
                .setClassName(context, P + "Audio307785_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", playlistId);
        // The prefix the service uses for the manager's actions and broadcasts, as
        // PLAYLIST_NOT_LOADED below is built from it.
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio307785.PlaylistManager.");
        play.putExtra(P + "extra.TITLE", "Track 2");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0));
        return play;
    }

    @Test
    public void downloadAndPlayLoadsTheListNotHeldThenPlays() throws InterruptedException {
        String otherId = "Audio307785/playlist_790759_495624_307785";
        // A list with this id isn't held, so the service starts the manager's LOAD and keeps its
        // current playlist meanwhile.
        send(downloadAndPlay(otherId));

        assertEquals(P + "Audio307785.PlaylistManager.action.LOAD",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertSame(playlist, service.getPlaylist());

        final Playlist loaded = assetPlaylist(otherId);
        // onPlaylistLoaded is static and called here from a worker thread; its effect is seen only
        // once the main looper is idled after the join.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(loaded, service.getPlaylist());
        // The waiting PLAY's TRACK_INDEX of 1 is applied to the list just loaded.
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void managerNotLoadedEndsTheWaitWithError() {
        send(downloadAndPlay("Audio307785/playlist_790759_495624_307785"));
        received();

        Intent notLoaded = new Intent(P + "Audio307785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // Carries CATEGORY_DEFAULT like the other local broadcasts these filters take; the action
        // comes from the PLAYLIST_MANAGER_PREFIX given in the PLAY.
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(notLoaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR " + context.getString(R.string.unable_to_play_track)), received());

        // Nobody waits any more: a late load changes nothing
        AudioService.onPlaylistLoaded(assetPlaylist("Audio307785/playlist_790759_495624_307785"));
        shadowOf(Looper.getMainLooper()).idle();
        // The old playlist stays and the service stays stopped.
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isStopped());
    }
}
