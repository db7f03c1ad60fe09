/*
 * Runs one request at a time on the IntentService worker thread. It takes an index file name from
 * the start intent, parses that file with AudioCacheMap.readFrom and hands the map to
 * AudioCacheService.registerMap. It then reports the outcome as a local broadcast whose action
 * ends in the result word. The file name and the MERGE_AND_DELETE flag are echoed back unchanged
 * so the receiver can act on them; this class does nothing else with the flag.
 */
package com.pelverel.theoffspringlagulawas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private index file FILENAME into a new map and registers it in AudioCacheService
 * under that name before replying LOADED, FILE_NOT_FOUND, ERROR or CANCELLED (no name).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.pelverel.theoffspringlagulawas.extra.MERGE_AND_DELETE", false);
        String result = "LOADED";
        // An absent or empty name skips all file access, and the reply still carries the name as
        // received, which may be null.
        if (fileName == null || fileName.length() <= 0) {
            result = "CANCELLED";
        } else {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                // The service looks the map up under this name when LOADED arrives.
                AudioCacheService.registerMap(fileName, AudioCacheMap.readFrom(in, null));
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The action is the loader's broadcast prefix plus the result word, e.g. ending in
        // FILE_NOT_FOUND when openFileInput finds no such file.
        Intent broadcast = new Intent("com.pelverel.theoffspringlagulawas.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.FILENAME", fileName);
        broadcast.putExtra("com.pelverel.theoffspringlagulawas.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
