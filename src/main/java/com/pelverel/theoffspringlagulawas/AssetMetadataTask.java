/*
 * Background task that points a MediaMetadataRetriever at one asset's slice of a file descriptor,
 * hands it to the inherited readTrackInfo, and delivers the outcome on the main thread. The
 * constructor chosen picks the delivery route. An InfoCallback receives the read result, while a
 * Listener only ever receives empty metadata. Once execute() is called the task owns the
 * descriptor, since the finally block always closes it.
 */
package com.pelverel.theoffspringlagulawas;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    private final InfoCallback callback;
    private final MetadataTask.Listener listener;

    public AssetMetadataTask( InfoCallback callback )
    {
        this.callback = callback;
        this.listener = null;
    }

    public AssetMetadataTask( MetadataTask.Listener listener )
    {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground( AssetFileDescriptor... descriptors )
    {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Offset and length limit reading to the asset's own bytes inside the containing file.
            // A RuntimeException from setDataSource or readTrackInfo becomes a null result rather
            // than crashing the worker thread.
            retriever.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength() );
            return readTrackInfo( retriever );
        }
        catch ( RuntimeException e )
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            release( retriever );
            try
            {
                descriptor.close();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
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
