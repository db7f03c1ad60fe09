package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith( RobolectricTestRunner.class )
public class AssetMetadataTaskTest
{
    private final List<TrackInfo> delivered = new ArrayList<>();

    /** The shipped asset, opened from the source tree: the test resource package holds no assets. */
    private AssetFileDescriptor openTrack() throws Exception
    {
        File track = new File( "src/main/assets/Audio307786/playlist_790759_495624_307786/track_1.mp3" );
        return new AssetFileDescriptor( ParcelFileDescriptor.open( track, ParcelFileDescriptor.MODE_READ_ONLY ),
                0, track.length() );
    }

    private static DataSource sourceOf( AssetFileDescriptor fd )
    {
        return DataSource.toDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
    }

    private void read( AssetFileDescriptor fd ) throws InterruptedException
    {
        AssetMetadataTask task = new AssetMetadataTask( ( InfoCallback ) delivered::add );
        task.execute( fd );
        for ( int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++ )
        {
            Thread.sleep( 10 );
            shadowOf( Looper.getMainLooper() ).idle();
        }
        assertEquals( 1, delivered.size() );
    }

    @Test
    public void readsTheAssetTags() throws Exception
    {
        AssetFileDescriptor fd = openTrack();
        DataSource source = sourceOf( fd );
        ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band" );
        ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First" );
        // No YEAR tag: the year comes from the date.
        ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_DATE, "19940408T000000.000Z" );

        read( fd );

        TrackInfo info = delivered.get( 0 );
        assertEquals( "The Band", info.artist );
        assertEquals( "First", info.album );
        assertEquals( "1994", info.year );
        assertEquals( "", info.genre );
    }

    @Test
    public void unreadableAssetGivesNull() throws Exception
    {
        AssetFileDescriptor fd = openTrack();
        ShadowMediaMetadataRetriever.addException( sourceOf( fd ), new IllegalArgumentException( "bad file" ) );

        read( fd );

        assertNull( delivered.get( 0 ) );
    }
}
