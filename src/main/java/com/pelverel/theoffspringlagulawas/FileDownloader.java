/*
 * Runs HTTP downloads as an IntentService, handling one request Intent at a time on a single
 * worker thread and streaming each body straight into TO_PATH. It broadcasts DOWNLOADING, then
 * throttled PROGRESS, then DOWNLOADED, or CANCELLED or ERROR instead. A cancel is recorded in
 * cancelTimes by onStartCommand, on the main thread, ahead of the queue. The worker checks
 * cancelTimes before starting and after every read. Replies echo AUDIO_CACHE_FILENAME and FROM_URI
 * so receivers can match them to a cache entry, while DOWNLOADED carries every extra of the
 * request.
 */
package com.pelverel.theoffspringlagulawas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports over LocalBroadcastManager.
 * A CANCEL request is taken in onStartCommand, so it reaches the download running on the worker
 * thread; it stops every request for its URI made at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.pelverel.theoffspringlagulawas.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus a state name, e.g. BROADCAST + "PROGRESS"; extras are
     * EXTRA plus a key such as "FROM_URI".
     */
    private static final String BROADCAST = "com.pelverel.theoffspringlagulawas.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pelverel.theoffspringlagulawas.extra.";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * PROGRESS broadcasts are sent at most once per this many milliseconds, plus one final report.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** URI → time of its latest CANCEL request. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A later cancel for the same URI overwrites the earlier time, so the newest cancel
        // decides which requests stop.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        // The cancel is queued too, so the service stops only after its last request.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel already took effect in onStartCommand; its queued copy only keeps the service
        // alive in order.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before any file or network work, so a request still queued behind its own cancel
        // ends with CANCELLED without connecting.
        if (isCancelled(fromUri, timestamp)) {
            sendReply(intent, "CANCELLED");
            return;
        }
        File file = new File(toPath);
        // Without OVERWRITE a file already at TO_PATH is kept as the download.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            sendDownloaded(intent);
            return;
        }
        // Sent before connecting, so DOWNLOADING also comes before an ERROR from a failed connect.
        Intent downloading = reply(intent, "DOWNLOADING");
        downloading.putExtra(EXTRA + "TO_PATH", toPath);
        send(downloading);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode() sends the request. Any status outside 200–299, such as 304 or 404,
            // ends as ERROR with the code and the server's reason text.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                sendError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            // Only the bare lowercased type is compared, so UNACCEPTABLE_MIME_TYPES must hold
            // lowercase types without parameters.
            String mimeType = mimeTypeOf(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(intent, "Unacceptable content type " + mimeType);
                return;
            }
            // getContentLength() gives -1 when the length is unknown; clamping makes 0 the marker
            // receivers see for an unknown total.
            long total = Math.max(connection.getContentLength(), 0);
            long received = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS report.
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after a read and before the write, so the bytes of that last read
                    // are thrown away.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        sendProgress(intent, toPath, received, total);
                    }
                }
            }
            // The partial file is removed so that a later request without OVERWRITE does not pass
            // the exists() check and take it as finished.
            if (cancelled) {
                file.delete();
                sendReply(intent, "CANCELLED");
                return;
            }
            // Sent regardless of the interval, so the last PROGRESS always shows received equal to
            // the bytes actually written.
            sendProgress(intent, toPath, received, total);
            sendDownloaded(intent);
        } catch (IOException e) {
            // Removes what was written so no partial file is left to pass the exists() check.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            // Runs on every path, including the early returns for bad status and content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A request is cancelled when its TIMESTAMP is at or before the URI's latest cancel time. For
     * example, with a cancel at 150, a request stamped 100 is cancelled, while one stamped 200
     * still downloads.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * "audio/mpeg; charset=x" gives "audio/mpeg".
     */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) return "";
        int end = contentType.indexOf(';');
        // Locale.US keeps the lowercasing independent of the device language, e.g. no dotless i.
        return (end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.US);
    }

    /**
     * A reply echoing the request's AUDIO_CACHE_FILENAME and FROM_URI.
     */
    private static Intent reply(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        // LocalBroadcastManager matches categories like an IntentFilter, so receiver filters must
        // list CATEGORY_DEFAULT to get these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        return broadcast;
    }

    private void sendReply(Intent request, String name) {
        send(reply(request, name));
    }

    private void sendProgress(Intent request, String toPath, long received, long total) {
        Intent progress = reply(request, "PROGRESS");
        progress.putExtra(EXTRA + "TO_PATH", toPath);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", received);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(progress);
    }

    private void sendDownloaded(Intent request) {
        Intent downloaded = new Intent(BROADCAST + "DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, including TO_PATH and TIMESTAMP, rather than only
        // the two echoed by reply().
        downloaded.putExtras(request);
        send(downloaded);
    }

    private void sendError(Intent request, String message) {
        Intent error = reply(request, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent broadcast) {
        // The broadcast stays inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
