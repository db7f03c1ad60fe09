/*
 * Runs once per screen class, opening each one from the dashboard through a real item click. The
 * intent the dashboard started is used to build the screen, and then the shared AppHost services
 * run what the screen started. The test then checks the toolbar title, the two track rows with row
 * 0 marked playing, and that AudioService is playing track 0 of this screen's playlist.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

/**
 * Each of the fifteen screens, opened from the dashboard as a user would, shows its two rows and
 * plays track 0.
 */
@RunWith( ParameterizedRobolectricTestRunner.class )
public class DashboardScreensTest
{
    /**
     * Each parameter runs on its own instance, so every screen gets a fresh host, closed after it.
     */
    private final AppHost host = new AppHost();

    @After
    public void close()
    {
        host.close();
    }

    @Parameters( name = "{0}" )
    public static List<Object[]> screens()
    {
        // Class-name suffixes; each position is looked up in activity_000_screen_classes, so this
        // order needn't match the dashboard's.
        return Arrays.asList( new Object[][] { { "Audio307785" }, { "Audio307786" }, { "Audio307787" },
                { "Audio307788" }, { "Audio307789" }, { "Audio307791" }, { "Audio307794" }, { "Audio307797" },
                { "Audio307798" }, { "Audio307803" }, { "Audio307810" }, { "Audio307813" }, { "Audio307815" },
                { "Audio307817" }, { "Audio307819" } } );
    }

    private final String screenClass;

    public DashboardScreensTest( String screen )
    {
        screenClass = "com.pelverel.theoffspringlagulawas." + screen;
    }

    @Test
    public void opensFromTheDashboardWithItsRowsAndPlaysTrack0() throws Exception
    {
        DashboardActivity dashboard = Robolectric.buildActivity( DashboardActivity.class ).setup().get();
        ListView list = dashboard.findViewById( R.id.dashboard_list );
        // The class must be in that array, or indexOf gives -1 and the click below has no row.
        int position = Arrays.asList( dashboard.getResources().getStringArray( R.array.activity_000_screen_classes ) )
                .indexOf( screenClass );
        // The click goes through the dashboard's item listener; Robolectric records the started
        // activity instead of launching it.
        list.performItemClick( list.getAdapter().getView( position, null, list ), position, position );
        Intent intent = shadowOf( dashboard ).getNextStartedActivity();

        // Built from the recorded intent, so whatever the dashboard put in it reaches the screen.
        AndromoActivity screen = Robolectric.buildActivity(
                Class.forName( intent.getComponent().getClassName() ).asSubclass( AndromoActivity.class ), intent )
                .setup().get();
        // The screen's starts from setup, among them the one that begins playback, run here before
        // any check.
        host.runStartedServices();

        // The toolbar title must equal the dashboard entry that was clicked.
        assertEquals( list.getAdapter().getItem( position ), ( ( Toolbar ) screen.findViewById( R.id.toolbar ) ).getTitle() );
        RecyclerView rows = ScreenRows.layOut( screen );
        assertEquals( 2, rows.getChildCount() );
        assertEquals( "Track 1", ScreenRows.text( screen, 0, R.id.row_title ) );
        assertEquals( "Track 2", ScreenRows.text( screen, 1, R.id.row_title ) );
        assertEquals( screen.getString( R.string.row_state_playing ), ScreenRows.text( screen, 0, R.id.row_state ) );
        assertTrue( host.audioService.isPlaying() );
        // The service holds the playlist this screen gave it, not one left over from another
        // screen.
        assertEquals( screenClass, host.audioService.getPlaylist().activityClassName );
        assertEquals( 0, host.audioService.getPlaylist().getCurrentIndex() );
        assertEquals( "Track 1", ( ( TextView ) screen.findViewById( R.id.track_title ) ).getText().toString() );
    }
}
