/*
 * Tests the track info dialog opened from a row's context menu on Audio307786, for asset tracks
 * whose tags come from shadowed metadata and for a live row whose details come from a local HTTP
 * status page. open builds the screen, runs its services and lays out its rows, and only after
 * that can trackInfo pick the menu entry and wait for showingTrackInfo. assertSections reads the
 * six text sections in a fixed order, and a hidden section counts as "". serveStatus must run
 * before open, because it sets the stream URL that the live row uses. statusRequests counts page
 * fetches, so the tests can tell whether a result was reused.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith( RobolectricTestRunner.class )
public class TrackInfoTest
{
    private static final String FOLDER = "Audio307786/playlist_790759_495624_307786/";
    /**
     * Expected texts join lines with the platform separator, the same way the dialog's texts are
     * compared.
     */
    private static final String NL = System.getProperty( "line.separator" );

    /**
     * JUnit makes a new instance for each test, so each test gets its own host and request
     * counter.
     */
    private final AppHost host = new AppHost();
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Stays null in tests that serve no status page, which is why close checks it.
     */
    private HttpServer server;
    private Audio307786 screen;

    @After
    public void close()
    {
        host.close();
        if ( server != null )
            server.stop( 0 );
    }

    private ActivityController<? extends Audio307786> open( Class<? extends Audio307786> type )
    {
        ActivityController<? extends Audio307786> controller = Robolectric.buildActivity( type ).setup();
        screen = controller.get();
        host.runStartedServices();
        // Rows must be laid out before ScreenRows.choose can pick a row's menu entry.
        ScreenRows.layOut( screen );
        return controller;
    }

    /** Serves the live row's status page, 7.html, with this HTTP status and body. */
    private void serveStatus( final int status, final String body ) throws Exception
    {
        // Port 0 lets the system pick a free port, and the chosen port is read back when the
        // stream URL is built.
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
            exchange.getResponseHeaders().set( "Content-Type", "text/html" );
            // The body length is sent even for an error status, so a 404 still carries its body.
            exchange.sendResponseHeaders( status, bytes.length );
            try ( OutputStream out = exchange.getResponseBody() )
            {
                out.write( bytes );
            }
        } );
        server.start();
        // The live row's stream URL points at this server, so the status page request reaches the
        // /7.html handler.
        ScreenRows.Audio307786WithRows.streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Picks "Track info" on the row and waits for the info dialog. */
    private AlertDialog trackInfo( int position ) throws InterruptedException
    {
        ScreenRows.choose( screen, position, R.string.audio_context_menu_track_info );
        AppHost.await( () -> screen.showingTrackInfo );
        AlertDialog info = ( AlertDialog ) ShadowDialog.getLatestDialog();
        assertTrue( info.isShowing() );
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull( shadowOf( screen ).getDialogById( 3 ) );
        return info;
    }

    /** A section's text in the info dialog, "" when the section is hidden. */
    private static String section( Dialog info, int textId )
    {
        TextView text = info.findViewById( textId );
        // A hidden section returns "", so assertSections treats an empty section and a hidden one
        // alike.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private static void assertSections( Dialog info, String... texts )
    {
        // The order here is the order of the expected texts: title, artist, album, year, shoutcast
        // and description, so callers pass six texts.
        int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text };
        for ( int i = 0; i < ids.length; i++ )
            assertEquals( texts[i], section( info, ids[i] ) );
    }

    @Test
    public void assetTagsShowInTheInfoDialog() throws Exception
    {
        open( Audio307786.class );
        // Each asset descriptor is turned into a key holding its offset, and the next line builds
        // the same key from track_1's real offset, so the metadata attaches to that track only.
        DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset at " + offset );
        DataSource track = DataSource.toDataSource( "asset at " + screen.getAssets().openFd( FOLDER + "track_1.mp3" ).getStartOffset() );
        ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band" );
        ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First" );
        // No year tag: the year is the date's first four characters.
        ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_DATE, "19940408T000000.000Z" );

        // The title and description come from the screen's own track data, since no title tag is
        // set, and the shoutcast section stays empty for an asset.
        assertSections( trackInfo( 0 ), "Track 1", "The Band", "First", "1994", "", "The first track" );
    }

    @Test
    public void failingRetrieverShowsTitleAndDescription() throws Exception
    {
        open( Audio307786.class );
        // Every asset maps to the one key that throws, so only the title and description taken
        // from the screen's own data are shown.
        DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset" );
        ShadowMediaMetadataRetriever.addException( DataSource.toDataSource( "asset" ), new IllegalArgumentException( "bad file" ) );

        assertSections( trackInfo( 0 ), "Track 1", "", "", "", "", "The first track" );
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception
    {
        open( ScreenRows.Audio307786WithRows.class );

        // Row 3 of the test screen names an asset that cannot be opened, and its info still shows
        // the title and description.
        assertSections( trackInfo( 3 ), "Missing", "", "", "", "", "A track not shipped" );
    }

    @Test
    public void noPendingItemShowsTheFailureToast()
    {
        open( Audio307786.class );

        // Showing dialog 3 with no row chosen leaves nothing to look up, so a toast is shown
        // instead and the flag stays false.
        screen.showDialog( 3 );
        shadowOf( Looper.getMainLooper() ).idle();

        assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
        assertNull( shadowOf( screen ).getDialogById( 3 ) );
        assertFalse( screen.showingTrackInfo );
    }

    @Test
    public void liveStreamStatusPageFillsTheDialog() throws Exception
    {
        // The song title, last, may hold commas itself
        serveStatus( 200, "<html><body>3,1,9,100,2,128,Band - Song, live</body></html>" );
        open( ScreenRows.Audio307786WithRows.class );

        // The fields map in order to listeners 3, status 1 (shown as online), peak 9, max 100,
        // unique 2 and bitrate 128. Everything after the sixth comma, commas included, becomes the
        // song line under the title.
        assertSections( trackInfo( 2 ), "Live" + NL + NL + "Band - Song, live", "", "", "",
                "Stream is online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 9" + NL
                        + "Max listeners: 100" + NL + "Bitrate: 128 kbps",
                "The live stream" );
    }

    @Test
    public void missingStatusPageIsNotFetchedAgainAfterRotation() throws Exception
    {
        // With a 404 page, only the title and description are shown.
        serveStatus( 404, "not here" );
        ActivityController<? extends Audio307786> controller = open( ScreenRows.Audio307786WithRows.class );
        AlertDialog info = trackInfo( 2 );
        assertSections( info, "Live", "", "", "", "", "The live stream" );
        info.getButton( Dialog.BUTTON_POSITIVE ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();

        // Recreating the activity gives a new screen instance that must again run its services and
        // lay out its rows.
        screen = controller.recreate().get();
        host.runStartedServices();
        ScreenRows.layOut( screen );
        assertSections( trackInfo( 2 ), "Live", "", "", "", "", "The live stream" );
        // One request in all shows that the failed result from before the rotation was reused, not
        // fetched again.
        assertEquals( 1, statusRequests.get() );
    }
}
