package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * Drives AudioCacheService as the screens do (bound API, DOWNLOAD intent) and runs the
 * IntentServices it starts by hand, as Robolectric does not run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.pelverel.theoffspringlagulawas.extra.";
    private static final String SHARED = "audio_cache.dat";

    private final byte[] audio = new byte[64 * 1024];
    private volatile long chunkDelayMs;
    private HttpServer server;
    private String baseUri;
    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(audio);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < audio.length; i += 4096) {
                    out.write(audio, i, 4096);
                    out.flush();
                    if (chunkDelayMs > 0) {
                        Thread.sleep(chunkDelayMs);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        baseUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        app = RuntimeEnvironment.getApplication();
        // A new process starts with an empty registry.
        AudioCacheService.registerMap(SHARED, null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "DOWNLOADED", "DELETED", "ERROR", "LOADED" }) {
            filter.addAction("com.pelverel.theoffspringlagulawas.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: drop this test's receivers from it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (controller != null) {
            controller.destroy();
        }
        server.stop(0);
    }

    /** Creates the service and binds it the way a screen's cache connection does. */
    private AudioCacheService bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
        service.setCurrentFile(SHARED);
        runStartedServices();
        return service;
    }

    /** Runs every IntentService started so far, in order, and delivers their broadcasts. */
    private void runStartedServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            handle(intent);
            idle();
        }
    }

    private void handle(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheUpdater.class.getName())) {
            Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(".AudioCache.broadcast." + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadEndsInDownloadedWithTheFileInTheCache() throws Exception {
        AudioCacheService service = bind();
        String uri = baseUri + "song.mp3";
        assertTrue(service.queueDownload(uri));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runStartedServices();

        Intent downloaded = lastBroadcast("DOWNLOADED");
        assertNotNull(downloaded);
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        CacheItem item = service.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(item.fileName, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntent() {
        AudioCacheService service = bind();
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), 0);
        assertTrue(service.download(baseUri + "song.mp3", false, true, play));
        runStartedServices();

        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = bind();
        chunkDelayMs = 100;
        String uri = baseUri + "slow.mp3";
        service.queueDownload(uri);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        String path = service.getFilePath(uri);
        AppHost.await(() -> new File(path).length() > 0);

        service.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        worker.join(5000);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.getItem(uri).downloaded);
        assertFalse(new File(path).exists());
        assertNull(lastBroadcast("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheFlag() throws Exception {
        AudioCacheService service = bind();
        String uri = baseUri + "song.mp3";
        service.queueDownload(uri);
        runStartedServices();
        String path = service.getFilePath(uri);

        assertTrue(service.deleteFromCache(uri));
        AppHost.await(() -> lastBroadcast("DELETED") != null);

        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void unreachableUriGivesError() throws Exception {
        AudioCacheService service = bind();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String uri = "http://127.0.0.1:" + closedPort + "/song.mp3";
        service.queueDownload(uri);
        runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertNotNull(lastBroadcast("ERROR"));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void htmlReplyIsRefused() {
        AudioCacheService service = bind();
        String uri = baseUri + "page.html";
        service.queueDownload(uri);
        runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.getItem(uri).downloaded);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void indexWrittenByOneInstanceIsReadByTheNext() {
        AudioCacheService first = bind();
        String uri = baseUri + "song.mp3";
        first.setProgress2(uri, 4200);
        first.queueDownload(uri);
        runStartedServices();
        String path = first.getFilePath(uri);
        controller.destroy();
        runStartedServices();
        assertTrue(app.getFileStreamPath(SHARED).exists());

        AudioCacheService.registerMap(SHARED, null);
        AudioCacheService second = bind();
        runStartedServices();

        CacheItem item = second.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(4200, item.progress);
        assertEquals(path, item.fileName);
    }

    @Test
    public void playlistIndexIsMergedOnce() throws Exception {
        String oldUri = baseUri + "old.mp3";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(oldUri, "/somewhere/old.mp3");
        old.setDownloaded(oldUri, true);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio307803_cache.dat", Context.MODE_PRIVATE))) {
            old.writeTo(out);
        }
        AudioCacheService service = bind();
        service.preloadCache("Audio307803_cache.dat");
        runStartedServices();

        assertTrue(service.isLoaded(oldUri));
        assertTrue(service.getItem(oldUri).downloaded);
        AppHost.await(() -> !app.getFileStreamPath("Audio307803_cache.dat").exists());
        service.preloadCache("Audio307803_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnIndex() {
        AudioCacheService service = bind();
        String uri = baseUri + "song.mp3";
        service.queueDownload(uri);
        service.setCurrentFile("other_cache.dat");
        runStartedServices();

        assertNotNull(lastBroadcast("DOWNLOADED"));
        assertFalse(service.isLoaded(uri));
        assertTrue(AudioCacheService.getMap(SHARED).getItem(uri).downloaded);
        assertTrue(new File(AudioCacheService.getMap(SHARED).getFilePath(uri)).exists());
    }

    @Test
    public void downloadAskedBeforeTheIndexIsNamedIsKept() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String uri = baseUri + "song.mp3";
        Intent download = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(EXTRA + "FROM_URI", uri);
        controller.withIntent(download).startCommand(0, 1);
        service.setCurrentFile(SHARED);
        runStartedServices();

        assertTrue(service.getItem(uri).downloaded);
    }
}
