/*
 * Drives Audio307786 through its controls and checks both the audio service's state and what the
 * screen shows. Time moves by idling the main looper. The expected bar and time values follow from
 * a 10-second first track, with progress counted in whole seconds. The second test parks
 * Audio307786 while Audio307785 plays. It checks that the parked screen shows no track, that its
 * next button moves only its own list without touching the service, and that play then hands that
 * list to the service.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelverel.theoffspringlagulawas.AudioService.PlaybackState;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Play, pause, stop, previous and next on Audio307786, and the seek bar with both times. */
@RunWith( RobolectricTestRunner.class )
public class PlaybackControlsTest
{
    private final AppHost host = new AppHost();
    /**
     * Set by each test before click, text or shown is used.
     */
    private Audio307786 screen;

    @After
    public void close()
    {
        host.close();
    }

    /**
     * Each click is followed by runStartedServices, so the service has handled the command before
     * the next assertion.
     */
    private void click( int viewId )
    {
        screen.findViewById( viewId ).performClick();
        host.runStartedServices();
    }

    private static void idle( long millis )
    {
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
    }

    private String text( int viewId )
    {
        return ( ( TextView ) screen.findViewById( viewId ) ).getText().toString();
    }

    private boolean shown( int viewId )
    {
        return screen.findViewById( viewId ).getVisibility() == View.VISIBLE;
    }

    @Test
    public void buttonsDriveTheServiceAndTheSeekBarAndTimesFollowIt()
    {
        screen = Robolectric.buildActivity( Audio307786.class ).setup().get();
        host.runStartedServices();
        SeekBar seekBar = screen.findViewById( R.id.seekbar );
        assertEquals( "Track 1", text( R.id.track_title ) );
        // A max of 10 and a total of 0:10 show that the bar counts seconds of a 10-second track.
        assertEquals( 10, seekBar.getMax() );
        assertEquals( "0:10", text( R.id.time_total ) );

        idle( 3500 );
        // 3.5 s of idle playback rounds down to 3 on the bar.
        assertEquals( 3, seekBar.getProgress() );
        assertEquals( "0:03", text( R.id.time_current ) );

        click( R.id.pause );
        assertEquals( PlaybackState.Paused, host.audioService.getPlaybackState() );
        assertTrue( shown( R.id.play ) );
        assertFalse( shown( R.id.pause ) );
        assertEquals( "Paused", ScreenRows.text( screen, 0, R.id.row_state ) );
        // Two more seconds while paused must leave the progress at 3.
        idle( 2000 );
        assertEquals( 3, seekBar.getProgress() );

        click( R.id.play );
        assertEquals( PlaybackState.Playing, host.audioService.getPlaybackState() );
        // Play resumes where pause left off rather than at 0.
        assertEquals( 3, host.audioService.getCurrentPosition() );
        assertTrue( shown( R.id.pause ) );

        click( R.id.next );
        assertEquals( "Track 2", text( R.id.track_title ) );
        assertEquals( "0:00", text( R.id.time_current ) );
        // Row states follow the current index: the row left behind is cleared, and the new row
        // shows Playing.
        assertEquals( "", ScreenRows.text( screen, 0, R.id.row_state ) );
        assertEquals( "Playing", ScreenRows.text( screen, 1, R.id.row_state ) );
        idle( 2500 );
        // Next starts at 0:00, so 2.5 s of idle time gives 2.
        assertEquals( 2, seekBar.getProgress() );
        assertEquals( "0:02", text( R.id.time_current ) );
        // The paused time's blink ended with play
        assertTrue( shown( R.id.time_current ) );

        click( R.id.prev );
        assertEquals( "Track 1", text( R.id.track_title ) );
        assertEquals( 0, host.audioService.getPlaylist().getCurrentIndex() );

        // The user drags the thumb to 7 s
        shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 7, true );
        host.runStartedServices();
        // A change with fromUser true seeks the service, and both the bar and the label keep the
        // dragged value.
        assertEquals( 7, host.audioService.getCurrentPosition() );
        assertEquals( 7, seekBar.getProgress() );
        assertEquals( "0:07", text( R.id.time_current ) );

        // Stop is a menu item rather than a button, hence clickMenuItem.
        shadowOf( screen ).clickMenuItem( R.id.stop );
        host.runStartedServices();
        assertEquals( PlaybackState.Stopped, host.audioService.getPlaybackState() );
        assertEquals( screen.getString( R.string.no_track ), text( R.id.track_title ) );
        assertEquals( 0, seekBar.getProgress() );
        assertEquals( "0:00", text( R.id.time_current ) );
        assertTrue( shown( R.id.play ) );
        assertEquals( "", ScreenRows.text( screen, 0, R.id.row_state ) );
    }

    @Test
    public void whileAnotherScreenPlaysOnlyThisListMovesUntilPlay()
    {
        ActivityController<Audio307786> controller = Robolectric.buildActivity( Audio307786.class ).setup();
        screen = controller.get();
        host.runStartedServices();
        // Pausing and stopping without destroying keeps this screen alive, so it can be restarted
        // later in the test.
        controller.pause().stop();
        Audio307785 other = Robolectric.buildActivity( Audio307785.class ).setup().get();
        host.runStartedServices();
        // Opened while this list plays, the other screen starts nothing by itself; a tapped row plays
        assertEquals( Audio307786.class.getName(), host.audioService.getPlaylist().activityClassName );
        ScreenRows.layOut( other ).getChildAt( 0 ).performClick();
        host.runStartedServices();
        // The screen comes back while another screen's list is playing. It must show no track, a
        // disabled bar and a zero total.
        controller.restart().resume();
        host.runStartedServices();
        assertEquals( screen.getString( R.string.no_track ), text( R.id.track_title ) );
        assertFalse( screen.findViewById( R.id.seekbar ).isEnabled() );
        assertEquals( "0:00", text( R.id.time_total ) );

        click( R.id.next );
        // Next moved only this screen's own list: the service still holds the other playlist at
        // index 0.
        assertEquals( Audio307785.class.getName(), host.audioService.getPlaylist().activityClassName );
        assertEquals( 0, host.audioService.getPlaylist().getCurrentIndex() );

        click( R.id.play );
        // Play hands the service this list at index 1, the position that next chose.
        assertEquals( Audio307786.class.getName(), host.audioService.getPlaylist().activityClassName );
        assertEquals( 1, host.audioService.getPlaylist().getCurrentIndex() );
        assertTrue( host.audioService.isPlaying() );
        assertEquals( "Track 2", text( R.id.track_title ) );
    }
}
