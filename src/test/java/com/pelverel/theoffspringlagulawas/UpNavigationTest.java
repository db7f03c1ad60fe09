/*
 * Checks that Up on Audio307786's toolbar starts DashboardActivity with FLAG_ACTIVITY_CLEAR_TOP
 * and finishes the screen, while the audio service keeps playing.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Up on Audio307786's toolbar returns to the dashboard; playback goes on. */
@RunWith( RobolectricTestRunner.class )
public class UpNavigationTest
{
    private final AppHost host = new AppHost();

    @After
    public void close()
    {
        host.close();
    }

    @Test
    public void upReturnsToTheDashboardWithClearTop()
    {
        Audio307786 screen = Robolectric.buildActivity( Audio307786.class ).setup().get();
        host.runStartedServices();
        // The toolbar has to show the Up affordance for the home item to be there at all.
        assertTrue( ( screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP ) != 0 );

        // Clicking android.R.id.home is the toolbar's Up action.
        shadowOf( screen ).clickMenuItem( android.R.id.home );
        Intent up = shadowOf( screen ).getNextStartedActivity();
        assertEquals( DashboardActivity.class.getName(), up.getComponent().getClassName() );
        // CLEAR_TOP lets the dashboard already on the stack be reused instead of stacking a second
        // one.
        assertTrue( ( up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP ) != 0 );
        assertTrue( screen.isFinishing() );
        // Playing is checked after the screen has finished, which shows that leaving it does not
        // stop playback.
        assertTrue( host.audioService.isPlaying() );
    }
}
