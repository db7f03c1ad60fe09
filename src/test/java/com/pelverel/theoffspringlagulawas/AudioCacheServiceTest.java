/*
 * Drives the one AudioCacheService that AppHost creates against a local AudioServer, and records
 * every cache broadcast in the order it arrives. Each test names the index with setCurrentFile,
 * queues or preloads work, then runs the started services to carry it out. It then checks the
 * item's state, the file on disk and the broadcasts. The static registry is cleared before AppHost
 * is built, so no index from an earlier test is seen.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService's rules that no screen shows: failed and refused downloads, indexes of other
 * playlists, and a download asked for before the index is named. The jobs of a row's download
 * entries are in TrackDownloadTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's extra keys; FROM_URI and TO_PATH are appended to it.
     */
    private static final String EXTRA = "com.pelverel.theoffspringlagulawas.extra.";
    /**
     * The index the tests name as current; registerMap and getMap key the static registry by this
     * file name.
     */
    private static final String SHARED = "audio_cache.dat";

    /**
     * Filled on the main thread as the looper is idled; read newest-first through lastBroadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioServer server;
    private AppHost host;
    private AudioCacheService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new AudioServer();
        // A new process starts with an empty registry.
        AudioCacheService.registerMap(SHARED, null);
        host = new AppHost();
        service = host.cacheService;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "DOWNLOADED", "DELETED", "ERROR", "LOADED" }) {
            filter.addAction("com.pelverel.theoffspringlagulawas.AudioCache.broadcast." + name);
        }
        // With this category in the filter, broadcasts carrying CATEGORY_DEFAULT still match; an
        // intent whose categories aren't all in the filter is not delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /** The receiver goes with the LocalBroadcastManager that AppHost.close drops. */
    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    /** Names the index as a screen's cache connection does. */
    private void nameTheIndex() {
        service.setCurrentFile(SHARED);
        // Carries out whatever services setCurrentFile started, so the index is in place before
        // the test goes on.
        host.runStartedServices();
    }

    private Intent lastBroadcast(String name) {
        // Scans from the end, so when one name was broadcast several times the newest wins; null
        // when none came.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(".AudioCache.broadcast." + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void unreachableUriGivesError() throws Exception {
        nameTheIndex();
        int closedPort;
        // Binding port 0 gets a free port from the system; the socket closes at the end of the
        // try, leaving nothing listening, so the download's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String uri = "http://127.0.0.1:" + closedPort + "/song.mp3";
        service.queueDownload(uri);
        host.runStartedServices();

        // A failed download leaves the item in ERROR, sends ERROR and leaves no file at the path
        // the cache would use.
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertNotNull(lastBroadcast("ERROR"));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void htmlReplyIsRefused() {
        nameTheIndex();
        // AudioServer sends the same audio bytes for .html paths and changes only the content
        // type, so the refusal can rest on that header alone.
        String uri = server.baseUri + "page.html";
        service.queueDownload(uri);
        host.runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.getItem(uri).downloaded);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void playlistIndexIsMergedOnce() throws Exception {
        String oldUri = server.baseUri + "old.mp3";
        // An index for another file is written in the cache's own format straight into the app's
        // files; its one item points at a path that need not exist.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(oldUri, "/somewhere/old.mp3");
        old.setDownloaded(oldUri, true);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio307803_cache.dat", Context.MODE_PRIVATE))) {
            old.writeTo(out);
        }
        nameTheIndex();
        service.preloadCache("Audio307803_cache.dat");
        host.runStartedServices();

        // After the merge the old item is held by the current index, and its downloaded flag is
        // kept.
        assertTrue(service.isLoaded(oldUri));
        assertTrue(service.getItem(oldUri).downloaded);
        // The merged file is removed off the main thread, so the test waits for it; the second
        // preloadCache then finds no file and must start no service.
        AppHost.await(() -> !host.app.getFileStreamPath("Audio307803_cache.dat").exists());
        service.preloadCache("Audio307803_cache.dat");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnIndex() {
        nameTheIndex();
        String uri = server.baseUri + "song.mp3";
        service.queueDownload(uri);
        // The switch comes after queueing but before the download runs, so the download ends while
        // another index is current.
        service.setCurrentFile("other_cache.dat");
        host.runStartedServices();

        Intent downloaded = lastBroadcast("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // Path, flag and file all come from SHARED's map, the index that was current when the
        // download was queued, while the index now current doesn't hold the item.
        assertEquals(AudioCacheService.getMap(SHARED).getFilePath(uri), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isLoaded(uri));
        assertTrue(AudioCacheService.getMap(SHARED).getItem(uri).downloaded);
        assertTrue(new File(AudioCacheService.getMap(SHARED).getFilePath(uri)).exists());
    }

    @Test
    public void downloadAskedBeforeTheIndexIsNamedIsKept() {
        String uri = server.baseUri + "song.mp3";
        Intent download = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        download.putExtra(EXTRA + "FROM_URI", uri);
        // Delivered straight to onStartCommand before any index is named; the download must still
        // happen once SHARED is named.
        service.onStartCommand(download, 0, 1);
        service.setCurrentFile(SHARED);
        host.runStartedServices();

        assertTrue(service.getItem(uri).downloaded);
    }
}
