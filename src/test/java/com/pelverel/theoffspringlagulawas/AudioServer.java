/*
 * Serves fixed bytes over HTTP, so download tests have a real remote track to fetch and to cut
 * off.
 */
package com.pelverel.theoffspringlagulawas;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * A remote track's server on 127.0.0.1: every path answers 64 KiB of random audio/mpeg bytes in
 * 4 KiB chunks, chunkDelayMs apart; a path ending in .html answers them as a web page.
 */
final class AudioServer {
    /**
     * Seeded Random fills it the same way on every run; at 4096 bytes per write it goes out in 16
     * chunks.
     */
    final byte[] audio = new byte[64 * 1024];
    /** The server's address, ending in "/": a track's URI is this and a file name. */
    final String baseUri;
    /**
     * Volatile because a test may set it from its own thread while handler threads read it; 0
     * sends the chunks back to back.
     */
    volatile long chunkDelayMs;
    private final HttpServer server;

    AudioServer() throws IOException {
        new Random(7).nextBytes(audio);
        // Port 0 lets the system pick a free port, which is read back into baseUri below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full 65536-byte length is declared before any chunk, so the client knows the
            // size from the headers.
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < audio.length; i += 4096) {
                    out.write(audio, i, 4096);
                    out.flush();
                    Thread.sleep(chunkDelayMs);
                }
            } catch (Exception ignored) {
                // The client went away: a cancelled download.
            }
        });
        // A cached pool serves several requests at once, so one slowed transfer doesn't hold up
        // another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        baseUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void stop() {
        // A delay of 0 stops the server at once, without waiting for exchanges still sending.
        server.stop(0);
    }
}
