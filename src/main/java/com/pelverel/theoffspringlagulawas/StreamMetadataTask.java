/*
 * Runs a MediaMetadataRetriever over one path or URL in the background and hands the result to
 * whichever of a callback or a listener the task was built with. Each constructor sets exactly one
 * of the two fields and leaves the other null, and onPostExecute branches on which is set.
 */
package com.pelverel.theoffspringlagulawas;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a non-live track given by URL, or by local path when it has no scheme.
 */
public class StreamMetadataTask extends MetadataTask<String>
{
    private final InfoCallback callback;
    private final MetadataTask.Listener listener;

    public StreamMetadataTask( InfoCallback callback )
    {
        this.callback = callback;
        this.listener = null;
    }

    public StreamMetadataTask( MetadataTask.Listener listener )
    {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground( String... uris )
    {
        // Only the first argument is read; any further ones are ignored.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // A scheme selects the overload that takes request headers, used for network sources;
            // the empty map adds no headers.
            if ( uri.contains( "://" ) )
                retriever.setDataSource( uri, new HashMap<String, String>() );
            else
                retriever.setDataSource( uri );
            // Any RuntimeException from setDataSource or from reading the tags, such as a bad path
            // or an unreachable URL, makes the result null.
            return readTrackInfo( retriever );
        }
        catch ( RuntimeException e )
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Runs on every path, so the retriever is released even after a failure.
            release( retriever );
        }
    }

    /**
     * The callback gets the tags, or null on any failure. The listener form gets
     * TrackMetadata.empty(): its screen shows no tags.
     */
    @Override
    protected void onPostExecute( Object result )
    {
        if ( callback != null )
            callback.onTrackInfo( ( TrackInfo ) result );
        else
            listener.onMetadataReady( TrackMetadata.empty() );
    }
}
