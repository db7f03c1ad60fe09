/*
 * Checks the text Audio307786 hands to ACTION_SEND. From the options menu it names what the screen
 * has playing, or the app name when nothing has played. From a row's context menu it names that
 * row's track.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Share on Audio307786, from the options menu and from a row's context menu. */
@RunWith( RobolectricTestRunner.class )
public class ShareTest
{
    private final AppHost host = new AppHost();

    @After
    public void close()
    {
        host.close();
    }

    private Audio307786 open( Intent intent )
    {
        // buildActivity with a null intent gives a plain launch, and setup takes the screen to
        // resumed before the host runs the services it started.
        Audio307786 screen = Robolectric.buildActivity( Audio307786.class, intent ).setup().get();
        host.runStartedServices();
        return screen;
    }

    private static String sharedText( Audio307786 screen )
    {
        // Takes the next started activity, so each share must be read once and in order.
        Intent send = shadowOf( screen ).getNextStartedActivity();
        assertEquals( Intent.ACTION_SEND, send.getAction() );
        assertEquals( "text/plain", send.getType() );
        return send.getStringExtra( Intent.EXTRA_TEXT );
    }

    @Test
    public void menuSharesWhatPlaysAndARowSharesItsTrack()
    {
        Audio307786 screen = open( null );
        shadowOf( screen ).clickMenuItem( R.id.share );
        // On a plain open the menu shares Track 1, the first row, while row 1's context menu
        // shares Track 2.
        assertEquals( "Listening to Track 1", sharedText( screen ) );

        ScreenRows.choose( screen, 1, R.string.audio_context_menu_share );
        assertEquals( "Listening to Track 2", sharedText( screen ) );
    }

    @Test
    public void withNothingPlayedTheMenuSharesTheAppName()
    {
        // With fromNotification set, nothing has played, so the menu falls back to the app name.
        Audio307786 screen = open( new Intent().putExtra( "fromNotification", true ) );
        shadowOf( screen ).clickMenuItem( R.id.share );
        assertEquals( "Listening to " + screen.getString( R.string.app_name ), sharedText( screen ) );
    }
}
