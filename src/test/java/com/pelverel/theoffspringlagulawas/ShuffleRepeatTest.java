/*
 * Checks that the shuffle and repeat controls, whether tapped indicators or options menu items,
 * change three places together: the toast shown, the string stored in the screen's preferences and
 * the mode AudioService reports. A second screen, opened after the first is destroyed, must show
 * the stored modes both as lit indicators and as checked menu items.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.view.Menu;
import android.widget.ImageView;

import com.pelverel.theoffspringlagulawas.Playlist.RepeatMode;
import com.pelverel.theoffspringlagulawas.Playlist.ShuffleMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Shuffle and repeat on Audio307786: indicator buttons, options menu, preferences and AudioService. */
@RunWith( RobolectricTestRunner.class )
public class ShuffleRepeatTest
{
    private final AppHost host = new AppHost();
    /**
     * Reassigned by each open, so the helpers always read the newest screen.
     */
    private Audio307786 screen;

    @After
    public void close()
    {
        host.close();
    }

    private ActivityController<Audio307786> open()
    {
        ActivityController<Audio307786> controller = Robolectric.buildActivity( Audio307786.class ).setup();
        screen = controller.get();
        host.runStartedServices();
        return controller;
    }

    private void click( int viewId )
    {
        screen.findViewById( viewId ).performClick();
        // Runs the started services after the click, so AudioService has the command before any
        // service assertion.
        host.runStartedServices();
    }

    private String pref( String key )
    {
        // Reads the preferences file with this fixed name in private mode; a key that was never
        // written reads as null.
        SharedPreferences prefs = screen.getSharedPreferences( "com.pelverel.theoffspringlagulawas.AudioActivity",
                Context.MODE_PRIVATE );
        return prefs.getString( key, null );
    }

    /** An indicator is on when it has the accent colour of the play button. */
    private boolean lit( int viewId )
    {
        return color( viewId ) == color( R.id.play );
    }

    private int color( int viewId )
    {
        // Assumes each view carries a PorterDuffColorFilter; a view with no filter makes this
        // throw.
        return ( ( PorterDuffColorFilter ) ( ( ImageView ) screen.findViewById( viewId ) ).getColorFilter() ).getColor();
    }

    @Test
    public void indicatorsCycleTheModesIntoPreferencesAndTheService()
    {
        open();
        // Next starts track 2 while shuffle is still off, as the unlit indicator shows.
        click( R.id.next );
        assertNotEquals( color( R.id.play ), color( R.id.indicator_shuffle ) );

        click( R.id.indicator_shuffle );
        assertEquals( screen.getString( R.string.audio_shuffle_is_on ), ShadowToast.getTextOfLatestToast() );
        assertEquals( "SHUFFLE", pref( "PLAYLIST_MODE" ) );
        assertTrue( lit( R.id.indicator_shuffle ) );
        // Shuffled with track 2 first, so the service's next track is track 1 and not the end of the list
        click( R.id.next );
        assertEquals( 0, host.audioService.getPlaylist().getCurrentIndex() );
        assertTrue( host.audioService.isPlaying() );

        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one tap each. Each
        // tap shows its toast, stores the mode name under REPEAT_MODE and sets the service.
        click( R.id.indicator_repeat );
        assertEquals( screen.getString( R.string.repeating_current_song ), ShadowToast.getTextOfLatestToast() );
        assertEquals( "ONE_TRACK", pref( "REPEAT_MODE" ) );
        assertTrue( lit( R.id.indicator_repeat ) );
        assertEquals( RepeatMode.ONE_TRACK, host.audioService.getRepeatMode() );

        click( R.id.indicator_repeat );
        assertEquals( RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode() );
        click( R.id.indicator_repeat );
        assertEquals( screen.getString( R.string.repeat_is_off ), ShadowToast.getTextOfLatestToast() );
        assertEquals( "OFF", pref( "REPEAT_MODE" ) );
        assertEquals( RepeatMode.OFF, host.audioService.getRepeatMode() );
        assertNotEquals( color( R.id.play ), color( R.id.indicator_repeat ) );

        // A second tap on shuffle turns it off, stored as SEQUENTIAL under PLAYLIST_MODE.
        click( R.id.indicator_shuffle );
        assertEquals( screen.getString( R.string.audio_shuffle_is_off ), ShadowToast.getTextOfLatestToast() );
        assertEquals( "SEQUENTIAL", pref( "PLAYLIST_MODE" ) );
        assertEquals( ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode() );
    }

    @Test
    public void menuSetsTheModesWhichTheNextScreenShows()
    {
        ActivityController<Audio307786> controller = open();
        shadowOf( screen ).clickMenuItem( R.id.repeat_mode_all );
        shadowOf( screen ).clickMenuItem( R.id.shuffle_mode_on );
        assertEquals( "ALL_TRACKS", pref( "REPEAT_MODE" ) );
        assertEquals( "SHUFFLE", pref( "PLAYLIST_MODE" ) );
        assertEquals( RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode() );
        assertEquals( ShuffleMode.SHUFFLE, host.audioService.getShuffleMode() );
        // Takes the first screen all the way to destroyed before opening a new one, so the next
        // screen's state cannot come from the old views.
        controller.pause().stop().destroy();

        open();
        assertTrue( lit( R.id.indicator_shuffle ) );
        assertTrue( lit( R.id.indicator_repeat ) );
        Menu menu = shadowOf( screen ).getOptionsMenu();
        // onPrepareOptionsMenu is called directly so the checks reflect the current modes. The
        // second call shows that choosing off moves the check.
        screen.onPrepareOptionsMenu( menu );
        assertTrue( menu.findItem( R.id.repeat_mode_all ).isChecked() );
        assertTrue( menu.findItem( R.id.shuffle_mode_on ).isChecked() );
        shadowOf( screen ).clickMenuItem( R.id.repeat_mode_off );
        assertEquals( RepeatMode.OFF, host.audioService.getRepeatMode() );
        screen.onPrepareOptionsMenu( menu );
        assertTrue( menu.findItem( R.id.repeat_mode_off ).isChecked() );
    }
}
