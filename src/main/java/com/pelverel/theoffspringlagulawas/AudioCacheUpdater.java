/*
 * Applies one finished download to an index file on the worker thread. It uses the map
 * AudioCacheService has registered under that name, or else reads the file into a fresh map. It
 * then sets the key's path, downloaded flag and DOWNLOADED state and writes the whole map back.
 * The reply broadcast carries the key, and on success also the path and the autoplay extras passed
 * in, so the receiver can start playback.
 */
package com.pelverel.theoffspringlagulawas;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for another index file than the current one: marks KEY downloaded
 * at PATH in the map of AUDIO_CACHE_FILENAME (registered, else read from the file) and writes that
 * file. Started as a foreground service; replies SAVED, CANCELLED (no such index) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.KEY");
        String path = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.PATH");
        String result = "SAVED";
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        if (map == null) {
            // Reached only when no map is registered; a missing file means there is no index to
            // update, so nothing is written and CANCELLED is sent.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                map = AudioCacheMap.readFrom(in, null);
            } catch (FileNotFoundException e) {
                result = "CANCELLED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        if (map != null) {
            // setPath runs first, so a different old file of this key is deleted before the entry
            // is marked downloaded; on a registered map setState also notifies its status
            // callback.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The full map is written, not just this entry, replacing the file's previous
            // contents.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                map.writeTo(out);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.pelverel.theoffspringlagulawas.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.KEY", key);
        // Path and autoplay extras are forwarded only on success, so a CANCELLED or ERROR reply
        // never carries them.
        if ("SAVED".equals(result)) {
            broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.PATH", path);
            broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", intent.getBooleanExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT");
            broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
