package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The options menu's refresh on Audio307786 when its list holds a podcast feed served on
 * 127.0.0.1: the feed row is replaced by the feed's episodes as they are now.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRefreshTest {

    /**
     * Static and volatile because screens and managers built by Robolectric read it through
     * withFeed. setUp assigns it before the host or any screen exists.
     */
    static volatile String feedUri;

    /** The screen's rows: its first asset, then a podcast feed. */
    static Resources withFeed(Resources real) {
        return ScreenRows.withArrays(real, Map.of(
                R.array.Audio307786_track_files, new String[] { "track_1.mp3", feedUri },
                R.array.Audio307786_track_types, new String[] { "ASSET", "PODCAST_FEED" }));
    }

    /** Audio307786 with the feed row; it sends its playlist intents to FeedManager. */
    public static class FeedScreen extends Audio307786 {
        /**
         * Cached, so every getResources call on this screen returns the same overlaid object.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = withFeed(super.getResources());
            }
            return resources;
        }

        @Override
        public ComponentName startService(Intent intent) {
            // Only intents aimed at the real playlist manager are redirected; all other services
            // start unchanged.
            if (Audio307786_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                // setClass replaces only the component, so the action and extras reach FeedManager
                // as they were.
                intent.setClass(this, FeedManager.class);
            }
            return super.startService(intent);
        }
    }

    /** Audio307786's manager reading the same arrays. */
    public static class FeedManager extends Audio307786_PlaylistManager {
        @Override
        public Resources getResources() {
            // Not cached, unlike FeedScreen: each call wraps the current base resources.
            return withFeed(super.getResources());
        }

        /** Declared here too: AppHost looks it up on the class it runs. */
        @Override
        protected void onHandleIntent(Intent intent) {
            super.onHandleIntent(intent);
        }
    }

    /**
     * Read on the server's thread for each request, hence volatile. Tests change it before
     * refreshing.
     */
    private volatile String episodes;
    private HttpServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Episodes are spliced in unescaped, so a broken fragment makes the whole document
            // unreadable, which the second test relies on.
            byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                    + episodes + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        feedUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    private static String episode(String title) {
        return "<item><title>" + title + "</title><description>About " + title
                + "</description><enclosure url=\"http://127.0.0.1/" + title
                + ".mp3\" type=\"audio/mpeg\" length=\"1\"/></item>";
    }

    /** The text of this view in each row, in order. */
    private static List<String> rowTexts(Audio307786 screen, int viewId) {
        // Counts laid-out children, so only the rows that fit the layout are read.
        int rows = ScreenRows.layOut(screen).getChildCount();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            texts.add(ScreenRows.text(screen, i, viewId));
        }
        return texts;
    }

    private Audio307786 open(Class<? extends Audio307786> type) {
        Audio307786 screen = Robolectric.buildActivity(type).setup().get();
        host.runStartedServices();
        return screen;
    }

    private static MenuItem refreshItem(Audio307786 screen) {
        // The refresh item is looked up in the toolbar's menu, where its action view shows the
        // progress.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void refreshReplacesTheFeedRowWithItsCurrentEpisodes() {
        episodes = episode("One");
        Audio307786 screen = open(FeedScreen.class);
        // Even before any refresh, the feed row already shows the feed's single episode.
        assertEquals(List.of("Track 1", "One"), rowTexts(screen, R.id.row_title));
        MenuItem refresh = refreshItem(screen);

        // An item without an enclosure is no episode
        episodes = episode("One") + "<item><title>No audio</title></item>" + episode("Two");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The action view expands at once, before the manager has run, and collapses when the
        // refresh ends.
        assertTrue(refresh.isActionViewExpanded());
        host.runStartedServices();

        assertEquals(List.of("Track 1", "One", "Two"), rowTexts(screen, R.id.row_title));
        // The asset row keeps its own description, while episode rows take each item's
        // description.
        assertEquals(List.of("The first track", "About One", "About Two"), rowTexts(screen, R.id.row_description));
        assertFalse(refresh.isActionViewExpanded());
        // An episode is a remote track at its enclosure's address
        ScreenRows.layOut(screen).getChildAt(2).performClick();
        host.runStartedServices();
        assertEquals("http://127.0.0.1/Two.mp3", host.audioService.getCurrentItem().uri);
        // A track from a feed plays as a stream.
        assertTrue(host.audioService.isStreaming());
    }

    @Test
    public void unreadableFeedKeepsTheRowsAndEndsTheProgress() {
        episodes = episode("One");
        Audio307786 screen = open(FeedScreen.class);

        // An item cut off inside a tag is not well-formed XML, so the refresh fails.
        episodes = "<item><title>cut off";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem(screen).isActionViewExpanded());
        host.runStartedServices();

        assertEquals(List.of("Track 1", "One"), rowTexts(screen, R.id.row_title));
        assertFalse(refreshItem(screen).isActionViewExpanded());
        // Stored, so that the next screen shows no expansion still running
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio307786_PlaylistManager.readStatus(screen));
    }

    @Test
    public void aListWithoutAFeedOffersNoRefresh() {
        // Opened as the plain screen, whose arrays contain no feed row.
        Menu menu = ((Toolbar) open(Audio307786.class).findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
    }
}
