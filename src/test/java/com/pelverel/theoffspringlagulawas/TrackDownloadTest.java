/*
 * Tests the download, cancel, reset-position and delete jobs of row 1's context menu, where both
 * rows name remote tracks served by an AudioServer. RemoteScreen swaps the screen's track arrays
 * for remote URIs built from a static base URI, which setUp sets before the activity is built.
 * Each test picks menu entries through ScreenRows, then runs the started services through AppHost
 * so that the cache, downloader and audio services act. It then checks the cache item, the file on
 * disk, the row's state text and the menu groups now offered. The last test rebuilds the registry,
 * host and screen to check what survives a restart.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.stream.Collectors;

/**
 * The download jobs of a row's context menu on Audio307786, its rows being two remote tracks
 * served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackDownloadTest {

    /** Audio307786 whose track arrays name two remote tracks instead of its two assets. */
    public static class RemoteScreen extends Audio307786 {
        /**
         * Static because Robolectric builds the activity itself and there is no constructor to
         * pass the URI through, so setUp must write it before buildActivity.
         */
        static volatile String baseUri;
        private Resources resources;

        @Override
        public Resources getResources() {
            // Built once, on the first call, and then reused, so every caller gets the same
            // overridden arrays; it reads baseUri at that moment.
            if (resources == null) {
                // Both tracks become REMOTE entries named by URI, so the rows behave as
                // downloadable streams rather than shipped assets.
                resources = ScreenRows.withArrays(super.getResources(), Map.of(
                        R.array.Audio307786_track_files, new String[] { baseUri + "one.mp3", baseUri + "two.mp3" },
                        R.array.Audio307786_track_types, new String[] { "REMOTE", "REMOTE" }));
            }
            return resources;
        }
    }

    private AudioServer server;
    private AppHost host;
    private ActivityController<RemoteScreen> controller;
    private RemoteScreen screen;

    @Before
    public void setUp() throws Exception {
        server = new AudioServer();
        // This must come before buildActivity, because getResources builds the track arrays from
        // baseUri.
        RemoteScreen.baseUri = server.baseUri;
        // A new process starts with an empty cache registry.
        AudioCacheService.registerMap("audio_cache.dat", null);
        host = new AppHost();
        controller = Robolectric.buildActivity(RemoteScreen.class).setup();
        screen = controller.get();
        // Services the screen started while being set up are run here, so each test begins with
        // the cache and audio services already running.
        host.runStartedServices();
    }

    @After
    public void tearDown() {
        // The host is closed before the server stops, so services are shut down while the server
        // still answers.
        host.close();
        server.stop();
    }

    /**
     * The screen redraws its rows' cache marks from its sync task, which runs when the cache
     * service connects: the screen is left and come back to, then the row is awaited.
     */
    private void assertRowState(int resId) throws InterruptedException {
        controller.pause().stop();
        controller.restart().resume();
        // A resId of 0 stands for a row with no mark, whose state text is expected to be empty.
        String expected = resId == 0 ? "" : screen.getString(resId);
        // This is polled with AppHost.await rather than checked once, because the redraw follows
        // the service connection and does not happen at once.
        AppHost.await(() -> expected.equals(ScreenRows.text(screen, 1, R.id.row_state)));
    }

    /**
     * The playback and download groups (11 to 19) of the row's context menu: 11 download and
     * play, 12 download, 13 cancel, 14 play now, 18 reset position, 19 delete.
     */
    private List<Integer> menuGroups(int position) {
        return ScreenRows.groups(screen, position).stream().filter(group -> group >= 11).collect(Collectors.toList());
    }

    private String uri(int position) {
        // Position 0 maps to one.mp3 and every other position to two.mp3, so the tests' row 1 is
        // two.mp3.
        return RemoteScreen.baseUri + (position == 0 ? "one.mp3" : "two.mp3");
    }

    @Test
    public void downloadedRowIsOfferedAsCachedAndPlaysFromItsFile() throws Exception {
        // A row that is not yet cached offers only download-and-play (11) and download (12).
        assertEquals(List.of(11, 12), menuGroups(1));
        ScreenRows.choose(screen, 1, R.string.audio_context_menu_download);
        // The download notification shows until the last download ends
        assertNotNull(shadowOf(host.cacheService).getLastForegroundNotification());
        // Running the started services carries out the download, after which the foreground
        // notification has been stopped.
        host.runStartedServices();
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());

        CacheItem item = host.cacheService.getItem(uri(1));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The file lies under the cache map's directory, and its bytes must equal what the server
        // sent.
        assertTrue(item.fileName.startsWith(new AudioCacheMap(null).getDirectory()));
        assertArrayEquals(server.audio, Files.readAllBytes(new File(item.fileName).toPath()));
        // Asked for again, the file is already there: the notification does not stay
        assertTrue(host.cacheService.queueDownload(uri(1)));
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
        assertRowState(R.string.row_state_cached);
        // Once the row is cached, the download entries are gone and play now, reset position and
        // delete (14, 18, 19) are offered instead.
        assertEquals(List.of(14, 18, 19), menuGroups(1));

        ScreenRows.choose(screen, 1, R.string.audio_context_menu_play_now);
        host.runStartedServices();
        assertTrue(host.audioService.isPlaying());
        assertEquals(uri(1), host.audioService.getCurrentItem().uri);
        // Not streaming shows that the row played from the cached file rather than from the
        // server.
        assertFalse(host.audioService.isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysTheRowOnceDownloaded() throws Exception {
        // A single pass of the services both downloads the track and starts playing it.
        ScreenRows.choose(screen, 1, R.string.audio_context_menu_download_and_play);
        host.runStartedServices();

        assertTrue(host.cacheService.getItem(uri(1)).downloaded);
        assertTrue(host.audioService.isPlaying());
        assertEquals(uri(1), host.audioService.getCurrentItem().uri);
        assertFalse(host.audioService.isStreaming());
        // The playing state is already on the row, so it is read directly without leaving the
        // screen.
        assertEquals(screen.getString(R.string.row_state_playing), ScreenRows.text(screen, 1, R.id.row_state));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // A 250 ms gap between chunks keeps the download running long enough for the cancel to
        // arrive while it is still in progress.
        server.chunkDelayMs = 250;
        ScreenRows.choose(screen, 1, R.string.audio_context_menu_download);
        // The downloader works on its own thread, as an IntentService does
        Intent request = shadowOf(screen.getApplication()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // onHandleIntent runs on its own thread, so the test thread stays free to issue the cancel
        // while the download is still going on.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        String path = host.cacheService.getFilePath(uri(1));
        // A file with some bytes in it proves the download has started before the row is checked.
        AppHost.await(() -> new File(path).length() > 0);
        assertRowState(R.string.row_state_downloading);
        // While a download is running, cancel (13) is the only download entry offered.
        assertEquals(List.of(13), menuGroups(1));

        ScreenRows.choose(screen, 1, R.string.audio_context_menu_cancel_download);
        // The cancel reaches the running downloader
        Intent cancel;
        // Other services started by the cancel are skipped until the intent aimed at
        // FileDownloader is found.
        do {
            cancel = shadowOf(screen.getApplication()).getNextStartedService();
        } while (!FileDownloader.class.getName().equals(cancel.getComponent().getClassName()));
        // The cancel goes to the same downloader instance whose worker is running, which is how
        // the running download learns of it.
        downloader.onStartCommand(cancel, 0, 2);
        // The join is bounded at 5 seconds, so a download that never stops cannot hang the test.
        worker.join(5000);
        host.runStartedServices();

        assertEquals(CacheItem.CacheState.CANCELLED, host.cacheService.getItem(uri(1)).state);
        // The cancelled download leaves no partial file behind, and the row goes back to no mark
        // with 11 and 12 offered.
        assertFalse(new File(path).exists());
        assertRowState(0);
        assertEquals(List.of(11, 12), menuGroups(1));
    }

    @Test
    public void resetPositionClearsTheSavedOneAndRewindsThePlayingRow() {
        ScreenRows.choose(screen, 1, R.string.audio_context_menu_download);
        host.runStartedServices();
        // A saved position of 42 is set on the downloaded row so that the reset has something to
        // clear.
        host.cacheService.setProgress2(uri(1), 42);

        ScreenRows.choose(screen, 1, R.string.audio_context_menu_reset_position);
        assertEquals(0, host.cacheService.getItem(uri(1)).progress);

        ScreenRows.choose(screen, 1, R.string.audio_context_menu_play_now);
        host.runStartedServices();
        // Five seconds of main-looper time bring playback to 5, so getCurrentPosition counts
        // seconds here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(5, host.audioService.getCurrentPosition());
        // Resetting while the row plays rewinds the player itself, which takes effect once the
        // looper is idled.
        ScreenRows.choose(screen, 1, R.string.audio_context_menu_reset_position);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, host.audioService.getCurrentPosition());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        ScreenRows.choose(screen, 1, R.string.audio_context_menu_download);
        host.runStartedServices();
        String path = host.cacheService.getFilePath(uri(1));
        assertRowState(R.string.row_state_cached);

        ScreenRows.choose(screen, 1, R.string.audio_context_menu_delete_download);
        // This is awaited rather than checked at once, because the downloaded flag is not cleared
        // at the moment of the choice.
        AppHost.await(() -> !host.cacheService.getItem(uri(1)).downloaded);
        assertFalse(new File(path).exists());
        // A deleted row goes back to READY, not CANCELLED, and offers both download entries again.
        assertEquals(CacheItem.CacheState.READY, host.cacheService.getItem(uri(1)).state);
        assertRowState(0);
        assertEquals(List.of(11, 12), menuGroups(1));
    }

    @Test
    public void downloadedRowIsStillCachedAfterARestart() throws Exception {
        // A position kept from streaming the row is saved with the download
        host.cacheService.setProgress2(uri(1), 4200);
        ScreenRows.choose(screen, 1, R.string.audio_context_menu_download);
        host.runStartedServices();
        String path = host.cacheService.getFilePath(uri(1));
        // The old screen and host are torn down, and services started during shutdown are run
        // before the new process is built.
        controller.pause().stop().destroy();
        host.close();
        host.runStartedServices();

        // A new process: empty registry, new services, new screen
        AudioCacheService.registerMap("audio_cache.dat", null);
        host = new AppHost();
        controller = Robolectric.buildActivity(RemoteScreen.class).setup();
        screen = controller.get();
        host.runStartedServices();

        assertRowState(R.string.row_state_cached);
        CacheItem item = host.cacheService.getItem(uri(1));
        // The same file path and the 4200 position come back after the restart, read from
        // audio_cache.dat by the new registry.
        assertEquals(path, item.fileName);
        assertEquals(4200, item.progress);
    }
}
