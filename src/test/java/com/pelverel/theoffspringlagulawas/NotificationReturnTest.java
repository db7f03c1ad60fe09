/*
 * Plays the second track of Audio307786, destroys the screen, and lets 3.5 seconds of main-looper
 * time pass. It then reopens the screen from the intent saved in the service's last foreground
 * notification. The asserts check that the reopened screen joins the playback in progress, still
 * on index 1 at second 3, with a matching title, elapsed time and pause button.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Back to Audio307786 through the playback notification: no autoplay, it shows what plays. */
@RunWith( RobolectricTestRunner.class )
public class NotificationReturnTest
{
    private final AppHost host = new AppHost();

    @After
    public void close()
    {
        host.close();
    }

    @Test
    public void theNotificationOpensTheScreenOnTheTrackThatPlays()
    {
        ActivityController<Audio307786> first = Robolectric.buildActivity( Audio307786.class ).setup();
        host.runStartedServices();
        first.get().findViewById( R.id.next ).performClick();
        host.runStartedServices();
        // Destroying the activity leaves the service playing, and the clock then advances with no
        // screen attached.
        first.pause().stop().destroy();
        // 3500 ms of idle time puts the position at 3 whole seconds, which matches the 0:03
        // asserted below.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 3500 ) );

        // The content intent is a PendingIntent, and its shadow gives back the Intent it wraps, so
        // the test starts exactly what a tap on the notification would start.
        Intent intent = shadowOf( shadowOf( host.audioService ).getLastForegroundNotification().contentIntent )
                .getSavedIntent();
        assertEquals( Audio307786.class.getName(), intent.getComponent().getClassName() );
        Audio307786 screen = Robolectric.buildActivity( Audio307786.class, intent ).setup().get();
        host.runStartedServices();

        assertTrue( host.audioService.isPlaying() );
        assertEquals( 1, host.audioService.getPlaylist().getCurrentIndex() );
        // A position still at 3 after reopening shows that the screen neither restarted nor seeked
        // the track.
        assertEquals( 3, host.audioService.getCurrentPosition() );
        assertEquals( "Track 2", ( ( TextView ) screen.findViewById( R.id.track_title ) ).getText().toString() );
        assertEquals( "0:03", ( ( TextView ) screen.findViewById( R.id.time_current ) ).getText().toString() );
        assertEquals( View.VISIBLE, screen.findViewById( R.id.pause ).getVisibility() );
    }
}
