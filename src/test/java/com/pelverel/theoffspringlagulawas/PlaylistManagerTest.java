/*
 * Exercises the per-screen playlist manager IntentServices directly. Intents named from the
 * screen's prefix are handled on the test thread, and the local broadcasts they send are collected
 * in order once the main looper idles. The tests cover an expand, save and load round trip, and
 * the NOT_FOUND and ERROR_LOADING statuses that every manager stores in its shared preferences.
 * They also cover a CANCEL that arrives while an expansion waits on a podcast feed served from
 * 127.0.0.1. Action, extra and preference names are all built from strings here, so they must stay
 * in step with the names the managers use.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix for every class name, action and extra used below.
     */
    private static final String APP = "com.pelverel.theoffspringlagulawas.";
    /**
     * Extras share one prefix for all screens. Actions and broadcasts instead carry each screen's
     * own prefix.
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    /**
     * Every screen the missing-file test visits. Each must have a manager class named
     * Audio<screen>_PlaylistManager in this package.
     */
    private static final String[] SCREENS = { "307785", "307786", "307787", "307788", "307789",
        "307791", "307794", "307797", "307798", "307803", "307810", "307813", "307815", "307817",
        "307819" };

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, oldest first. lastBroadcast checks only the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;

    /** Audio307785's manager with its track arrays replaced by one feed row. */
    public static class FeedManager extends Audio307785_PlaylistManager {
        /**
         * Set by serve before the manager is built. It is volatile because the cancel test handles
         * the intent on a thread of its own.
         */
        static volatile String feedUrl;

        @Override
        public Resources getResources() {
            // Replacing the files and types arrays turns the single row into a PODCAST_FEED that
            // points at the local server.
            return ScreenRows.withArrays(super.getResources(), Map.of(
                    R.array.Audio307785_track_files, new String[] { feedUrl },
                    R.array.Audio307785_track_types, new String[] { "PODCAST_FEED" }));
        }
    }

    @After
    public void tearDown() {
        // The loop test registers the same receiver once for each screen. Unregistering it once
        // removes every one of those registrations.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        if (server != null) {
            server.stop(0);
        }
    }

    private static String prefix(String screen) {
        // For "307788" this gives com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.
        // Actions then append "action.NAME" and broadcasts append "broadcast.NAME".
        return APP + "Audio" + screen + ".PlaylistManager.";
    }

    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                                          "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix(screen) + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private static Intent intent(String screen, String action) {
        // Each intent names the screen's own JSON file, which is the file that SAVE writes and
        // LOAD reads.
        return new Intent(prefix(screen) + "action." + action)
                .putExtra(EXTRA + "FILENAME", "Audio" + screen + "_playlist.json");
    }

    private static Intent expandIntent(String screen, String arrays) throws Exception {
        // Resource ids are found by reflection on R.array, so a screen that lacks one of the four
        // arrays fails with NoSuchFieldException.
        Class<?> array = R.array.class;
        return intent(screen, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array.getField(arrays + "_track_files").getInt(null))
                .putExtra(EXTRA + "TITLES_RES_ID", array.getField(arrays + "_track_titles").getInt(null))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array.getField(arrays + "_track_descriptions").getInt(null))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array.getField(arrays + "_track_types").getInt(null));
    }

    @SuppressWarnings("unchecked")
    private void handle(String screen, Intent intent) throws Exception {
        Class<? extends IntentService> manager = (Class<? extends IntentService>)
                Class.forName(APP + "Audio" + screen + "_PlaylistManager");
        // handleIntent runs onHandleIntent on the test thread. Idling the main looper afterwards
        // delivers the local broadcasts the manager sent.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedStatus(String screen) {
        // The preferences file is the prefix without its trailing dot, for example
        // com.pelverel.theoffspringlagulawas.Audio307788.PlaylistManager.
        String prefs = prefix(screen).substring(0, prefix(screen).length() - 1);
        return context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private Intent lastBroadcast(String screen, String name) {
        // Fails with IndexOutOfBoundsException when nothing was received, and with an assertion
        // error when the newest broadcast has a different name.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix(screen) + "broadcast." + name, last.getAction());
        return last;
    }

    private static Playlist shell(String screen) {
        // Builds a playlist that has only settings and no tracks. EXPAND fills it in, and the
        // round trip checks that these settings survive save and load.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                RuntimeEnvironment.getApplication());
        expander.path = "Audio" + screen + "/playlist_790759_495624_" + screen;
        expander.activityClassName = APP + "Audio" + screen;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.build();
    }

    private void serve(HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", handler);
        server.start();
        // The manager reads this address through FeedManager's arrays, so it must be set before
        // the service is built.
        FeedManager.feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    @Test
    public void expandSaveAndLoadRoundTrip() throws Exception {
        String screen = "307788";
        listen(screen);
        // EXPAND works on the current playlist, so the shell is installed first.
        Audio307788_PlaylistManager.setCurrentPlaylist(shell(screen));

        handle(screen, expandIntent(screen, "Audio307788"));
        Playlist expanded = Audio307788_PlaylistManager.getCurrentPlaylist();
        // A fresh shell is compared with the broadcast id, so two shells built for the same screen
        // must share one id.
        assertEquals(shell(screen).id, lastBroadcast(screen, "PLAYLIST_EXPANDED")
                .getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The two tracks come from Audio307788's resource arrays.
        assertEquals(2, expanded.size());
        // Index 1 is set before SAVE so that the load can prove the position was stored: the
        // loaded current item is then track_2.mp3.
        expanded.setCurrentIndex(1);

        handle(screen, intent(screen, "SAVE"));
        lastBroadcast(screen, "PLAYLIST_SAVED");
        // SAVE leaves the status at SAVED, and the LOAD that follows replaces it with FRESH.
        assertEquals("SAVED", storedStatus(screen));

        // Clearing the current playlist means the loaded one can come only from the file.
        Audio307788_PlaylistManager.setCurrentPlaylist(null);
        handle(screen, intent(screen, "LOAD"));
        lastBroadcast(screen, "PLAYLIST_LOADED");
        assertEquals("FRESH", storedStatus(screen));
        Playlist loaded = Audio307788_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals("track_2.mp3", loaded.getCurrentItem().uri);
        assertEquals(APP + "Audio307788", loaded.activityClassName);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void everyManagerReportsAMissingOrUnreadableFile() throws Exception {
        for (String screen : SCREENS) {
            listen(screen);
            handle(screen, intent(screen, "LOAD"));
            assertEquals(screen, "NOT_FOUND", storedStatus(screen));
            assertEquals(screen, "NOT_FOUND", lastBroadcast(screen, "PLAYLIST_NOT_LOADED")
                    .getStringExtra(EXTRA + "STATUS"));

            // A file from another version: no load stays stored as running
            try (FileOutputStream out = context.openFileOutput("Audio" + screen + "_playlist.json", 0)) {
                out.write("{\"version\":0}".getBytes(StandardCharsets.UTF_8));
            }
            handle(screen, intent(screen, "LOAD"));
            assertEquals(screen, "ERROR_LOADING", storedStatus(screen));
            assertEquals(screen, "ERROR_LOADING", lastBroadcast(screen, "PLAYLIST_NOT_LOADED")
                    .getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelDuringExpandGivesCancelledStatus() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // The handler signals that it was reached, then holds its response until the test has sent
        // CANCEL, so the cancel lands in the middle of the expansion.
        serve(exchange -> {
            requested.countDown();
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 means no response body, and the exchange is closed right away.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        listen("307785");
        Audio307785_PlaylistManager.setCurrentPlaylist(shell("307785"));
        final Intent expand = expandIntent("307785", "Audio307785");
        // Only create() is called here, not handleIntent. The intent is handled on a separate
        // thread below, so the test thread stays free to send CANCEL.
        final FeedManager manager = Robolectric.buildIntentService(FeedManager.class, expand).create().get();
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        // Waits until the feed request has reached the server.
        requested.await();
        // CANCEL is passed to onStartCommand directly, while onHandleIntent is still busy on the
        // worker thread.
        manager.onStartCommand(intent("307785", "CANCEL"), 0, 1);
        cancelled.countDown();
        // Joining first means the worker has sent its final broadcast before the main looper
        // delivers it.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        // The cancelled expansion ends with an ERROR broadcast and with CANCELLED_EXPANDING stored
        // as the status.
        assertEquals("CANCELLED_EXPANDING", lastBroadcast("307785", "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", storedStatus("307785"));
    }
}
