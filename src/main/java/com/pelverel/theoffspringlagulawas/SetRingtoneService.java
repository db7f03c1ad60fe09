/*
 * Runs once per start intent on the IntentService worker thread. It reads the item, folder and
 * sound type extras, picks the matching public directory and label, and streams the source into a
 * file there. It then replaces any MediaStore row for that path with a new one flagged for the
 * type and sets it as the system default. The outcome goes out both as a local broadcast and as a
 * toast posted to the main thread.
 */
package com.pelverel.theoffspringlagulawas;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (asset, downloaded cache file or URL) into the public ringtone, notification or
 * alarm folder, adds it to the MediaStore and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespace for the extra keys and broadcast actions; senders and receivers must build the
     * same strings from it.
     */
    private static final String PREFIX = "com.pelverel.theoffspringlagulawas.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than notification or alarm keeps the ringtone directory and label,
        // including the default used when the extra is missing.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        int label = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            label = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            label = R.string.alarm_sound;
        }

        boolean success = false;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream in
            // copy throws and the catch reports failure.
            dir.mkdirs();
            // The file name is the last path segment of the item's uri, so two items whose uris
            // end in the same name write to the same file.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copy(openSource(item, folder), file);

            String path = file.getAbsolutePath();
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Deleting any existing row for this path first keeps a repeated set from leaving two
            // rows that point at one file.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file extension; an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(contentUri, values);
            // A null insert result leaves success false, so the default sound is left as it was
            // and the error broadcast and message follow.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                success = true;
            }
        } catch (IOException | SecurityException e) {
            // IO and permission failures are only logged; success stays false and the error path
            // below reports them.
            e.printStackTrace();
        }

        // The action is PREFIX plus RINGTONE_SET or ERROR; because CATEGORY_DEFAULT is added, a
        // receiver's filter must list that category to match.
        Intent broadcast = new Intent(PREFIX + (success ? "RINGTONE_SET" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The type label fills the format argument of either message, for example the ringtone
        // label when the type extra was absent.
        final String message = getString(success ? R.string.sound_set : R.string.unable_to_set_sound, getString(label));
        // Toasts need a looper and the worker thread has none, so the toast is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** The asset, else the downloaded cache file, else an HTTP GET of the URL. */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        // Assets are opened under folder when folder is non-empty, otherwise at the asset root by
        // the raw uri.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A previously downloaded copy is preferred over fetching the URL again.
        File cached = AudioService.getCachedFile(item);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        // Fallback to a network stream, read on this worker thread.
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        // Both streams are closed whether or not the copy fails; a failure part way leaves a
        // partly written file behind.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = input.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }
}
