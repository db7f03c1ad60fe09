/*
 * Gives the track-info tasks a common AsyncTask shape whose result is a plain Object, so
 * subclasses can return either data or a failure code. It also supplies MediaMetadataRetriever
 * helpers: readTrackInfo maps a retriever's tags into a TrackInfo, and release frees the
 * retriever.
 */
package com.pelverel.theoffspringlagulawas;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks. Screens keep the running task in a field of this type and cancel it
 * with cancel(true); a subclass delivers only from onPostExecute, which AsyncTask skips once the
 * task is cancelled.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object>
{
    public interface Listener
    {
        void onMetadataReady( TrackMetadata metadata );
    }

    /**
     * Reads title, artist, album, year (else the first 4 characters of the date) and genre from a
     * retriever whose data source is set. Absent tags become "".
     */
    static TrackInfo readTrackInfo( MediaMetadataRetriever retriever )
    {
        TrackInfo info = new TrackInfo();
        info.title = tag( retriever, MediaMetadataRetriever.METADATA_KEY_TITLE );
        info.artist = tag( retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST );
        info.album = tag( retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM );
        info.year = tag( retriever, MediaMetadataRetriever.METADATA_KEY_YEAR );
        if ( info.year.length() == 0 )
        {
            String date = tag( retriever, MediaMetadataRetriever.METADATA_KEY_DATE );
            // Falls back to the date tag's first four characters. For example, "20080315T000000"
            // gives "2008", and a date of four or fewer characters is kept whole.
            info.year = date.length() > 4 ? date.substring( 0, 4 ) : date;
        }
        info.genre = tag( retriever, MediaMetadataRetriever.METADATA_KEY_GENRE );
        return info;
    }

    /**
     * release() is declared to throw IOException on newer class paths.
     */
    static void release( MediaMetadataRetriever retriever )
    {
        try
        {
            retriever.release();
        }
        catch ( IOException e )
        {
            // A failed release is only logged, so callers can use this in a finally block without
            // handling an exception.
            e.printStackTrace();
        }
    }

    private static String tag( MediaMetadataRetriever retriever, int key )
    {
        String value = retriever.extractMetadata( key );
        // Every absent tag maps to "", so TrackInfo fields are never null.
        return value != null ? value : "";
    }
}
