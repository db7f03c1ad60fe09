/*
 * Recreates Audio307786 while AudioService keeps running, and checks that the new screen shows the
 * service's state again: the playing track, its position, the seek bar, the pause and play buttons
 * and the paused time's blink. Every step that clicks or recreates then runs the services the app
 * started, so the service has each command before the assertions read it.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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

/** Audio307786 recreated (a rotation) keeps what it plays and shows it again. */
@RunWith( RobolectricTestRunner.class )
public class RotationTest
{
    /**
     * JUnit builds a new instance for each test, so each test gets its own host and screen. host
     * is built first, in field order, before setup() takes the activity through create, start and
     * resume.
     */
    private final AppHost host = new AppHost();
    private final ActivityController<Audio307786> controller = Robolectric.buildActivity( Audio307786.class ).setup();

    @After
    public void close()
    {
        host.close();
    }

    private void click( int viewId )
    {
        controller.get().findViewById( viewId ).performClick();
        host.runStartedServices();
    }

    private void rotate()
    {
        controller.recreate();
        host.runStartedServices();
    }

    private String text( int viewId )
    {
        return ( ( TextView ) controller.get().findViewById( viewId ) ).getText().toString();
    }

    private int visibility( int viewId )
    {
        return controller.get().findViewById( viewId ).getVisibility();
    }

    private static void idle( long millis )
    {
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
    }

    @Test
    public void playingAndPausedSurviveRecreate()
    {
        // Runs the services the screen started while it was being set up, before the first click.
        host.runStartedServices();
        click( R.id.next );
        // Advances the main looper by 2500 ms. After the rotation this must read as position 2 and
        // "0:02" of a "0:10" track.
        idle( 2500 );
        rotate();
        // No autoplay of track 1: track 2 plays on
        assertEquals( 1, host.audioService.getPlaylist().getCurrentIndex() );
        assertEquals( 2, host.audioService.getCurrentPosition() );
        assertEquals( "Track 2", text( R.id.track_title ) );
        assertEquals( "0:02", text( R.id.time_current ) );
        assertEquals( "0:10", text( R.id.time_total ) );
        assertEquals( 2, ( ( SeekBar ) controller.get().findViewById( R.id.seekbar ) ).getProgress() );
        assertEquals( View.VISIBLE, visibility( R.id.pause ) );

        click( R.id.pause );
        rotate();
        assertEquals( PlaybackState.Paused, host.audioService.getPlaybackState() );
        assertEquals( "Track 2", text( R.id.track_title ) );
        assertEquals( View.VISIBLE, visibility( R.id.play ) );
        // The paused time blinks again
        idle( 500 );
        // The two reads are 500 ms apart, so the time view's visibility must flip between them.
        // Taking the first read after an idle keeps the comparison independent of the phase the
        // blink started in.
        int before = visibility( R.id.time_current );
        idle( 500 );
        assertNotEquals( before, visibility( R.id.time_current ) );
        assertTrue( host.audioService.isPaused() );
    }
}
