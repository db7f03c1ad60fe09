/*
 * Parameterized Robolectric test that runs once for each listed screen class name. Each run builds
 * the screen by reflection, taps the second row, and checks that the audio service plays that row
 * from this screen's playlist. trackInfo then registers tags for a row's asset with
 * ShadowMediaMetadataRetriever and opens the row's track-info entry. It polls until a dialog
 * holding year_text is showing, and that dialog's texts are compared with the registered tags.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The five screens written last: a tapped row plays, and track info shows an asset's tags through
 * the screen's own tag callback (its _TrackInfoCallback). Opening them from the dashboard is
 * DashboardScreensTest's.
 */
@RunWith( ParameterizedRobolectricTestRunner.class )
public class NewScreensTest
{
    /**
     * The {0} pattern labels each run with its screen name in reports.
     */
    @Parameters( name = "{0}" )
    public static List<Object[]> screens()
    {
        return Arrays.asList( new Object[][] { { "Audio307789" }, { "Audio307794" }, { "Audio307797" },
                { "Audio307813" }, { "Audio307815" } } );
    }

    private final String screenName;
    private final AppHost host = new AppHost();

    public NewScreensTest( String screenName )
    {
        this.screenName = screenName;
    }

    @After
    public void close()
    {
        host.close();
    }

    @Test
    public void aTappedRowPlaysAndTrackInfoShowsTheAssetTags() throws Exception
    {
        // The name is resolved in this package and narrowed with asSubclass, so a listed name that
        // is not an AndromoActivity fails here with ClassCastException.
        AndromoActivity screen = Robolectric.buildActivity( Class.forName( "com.pelverel.theoffspringlagulawas." + screenName )
                .asSubclass( AndromoActivity.class ) ).setup().get();
        host.runStartedServices();

        // Child 1 is the second laid-out row, which is why index 1 and "Track 2" are expected
        // below.
        ScreenRows.layOut( screen ).getChildAt( 1 ).performClick();
        host.runStartedServices();
        assertTrue( host.audioService.isPlaying() );
        // The playlist records which screen started it, so the service's playlist must now belong
        // to this screen.
        assertEquals( screen.getClass().getName(), host.audioService.getPlaylist().activityClassName );
        assertEquals( 1, host.audioService.getPlaylist().getCurrentIndex() );
        assertEquals( "Track 2", text( screen.getWindow().getDecorView(), R.id.track_title ) );

        View info = trackInfo( screen, 0 ).getWindow().getDecorView();
        assertEquals( "The Band", text( info, R.id.artist_text ) );
        assertEquals( "First", text( info, R.id.album_text ) );
        // 307797's Audio307797_TrackInfoCallback puts the genre in the year section.
        assertEquals( screenName.equals( "Audio307797" ) ? "Punk" : "1994", text( info, R.id.year_text ) );
    }

    /** Gives the row's asset tags, picks its "Track info" entry and waits for dialog 2. */
    private Dialog trackInfo( AndromoActivity screen, int row ) throws Exception
    {
        // Robolectric keys its metadata by data source. This transform turns an asset's file
        // descriptor into a string that holds only its offset, so the source built below can match
        // the one the screen sets on its retriever.
        DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset at " + offset );
        // The screen name is the top folder. The name without its first five characters names the
        // playlist folder, and tracks count from 1. For example, Audio307789 and row 0 give
        // Audio307789/playlist_790759_495624_307789/track_1.mp3.
        String asset = screenName + "/playlist_790759_495624_" + screenName.substring( 5 ) + "/track_" + ( row + 1 ) + ".mp3";
        // Once the transform has dropped the descriptor, the asset's start offset in the packaged
        // assets is what tells one asset's tags from another's.
        DataSource source = DataSource.toDataSource( "asset at " + screen.getAssets().openFd( asset ).getStartOffset() );
        ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band" );
        ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First" );
        ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1994" );
        // All four tags are set so that a screen may show either year or genre in the year
        // section. The assertion in the test picks which one is expected for each screen.
        ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Punk" );

        ScreenRows.choose( screen, row, R.string.audio_context_menu_track_info );
        // The dialog may show only some time after the menu choice, so the test polls infoShown
        // through AppHost.await instead of checking at once.
        AppHost.await( NewScreensTest::infoShown );
        return ShadowDialog.getLatestDialog();
    }

    private static boolean infoShown()
    {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Requiring year_text tells the track-info dialog apart from any other dialog that was
        // shown last.
        return latest != null && latest.isShowing() && latest.findViewById( R.id.year_text ) != null;
    }

    private static String text( View parent, int id )
    {
        // Throws a NullPointerException if the view has no such id, which fails the test at that
        // lookup.
        return ( ( TextView ) parent.findViewById( id ) ).getText().toString();
    }
}
