/*
 * Serializes one registered cache index to app-private storage on the IntentService worker thread,
 * keeping the write off the main thread. The service promotes itself to the foreground in
 * onCreate, so it writes under a visible notification. The reply broadcast's action ends in the
 * result word and carries the file name back.
 */
package com.pelverel.theoffspringlagulawas;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered in AudioCacheService under FILENAME to that app-private file.
 * Started as a foreground service; replies SAVED, CANCELLED (no such map) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME");
        // A null or unknown name gives no map, hence CANCELLED, and nothing is written.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            // MODE_PRIVATE truncates any existing file, so the saved index replaces the old one
            // rather than being appended to it.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                map.writeTo(out);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.pelverel.theoffspringlagulawas.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The foreground notification of the saver and the updater, on the channel AudioCacheService
     * creates.
     */
    static android.app.Notification buildNotification(Context context) {
        // Uses the audio_cache channel id, takes its title from a string resource and alerts at
        // most once while shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
