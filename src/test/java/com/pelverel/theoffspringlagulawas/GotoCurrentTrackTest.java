/*
 * Robolectric tests of the go-to-current-track menu entry on Audio307786. The first test skips to
 * the second track, then checks that the entry moves the first visible row from 0 to 1 and shows
 * no toast. The second test opens a fresh screen with the fromNotification extra and expects the
 * no-current-track toast instead. Each test has its own AppHost, closed afterwards, and calls
 * runStartedServices after every action that starts the audio service, before it asserts anything.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Go to current track on Audio307786 scrolls the list to the track being played. */
@RunWith( RobolectricTestRunner.class )
public class GotoCurrentTrackTest
{
    private final AppHost host = new AppHost();

    @After
    public void close()
    {
        host.close();
    }

    /** Lays the list out on a screen too short for one row and returns the first row shown. */
    private static int firstRowShown( Audio307786 screen )
    {
        RecyclerView rows = screen.findViewById( R.id.recycler );
        // Measuring and laying out by hand gives the RecyclerView real bounds. With only 100
        // pixels of height, the first visible position shows the scroll offset directly.
        rows.measure( MeasureSpec.makeMeasureSpec( 1080, MeasureSpec.EXACTLY ),
                MeasureSpec.makeMeasureSpec( 100, MeasureSpec.EXACTLY ) );
        rows.layout( 0, 0, 1080, 100 );
        return ( ( LinearLayoutManager ) rows.getLayoutManager() ).findFirstVisibleItemPosition();
    }

    @Test
    public void theListScrollsToTheTrackPlaying()
    {
        Audio307786 screen = Robolectric.buildActivity( Audio307786.class ).setup().get();
        host.runStartedServices();
        screen.findViewById( R.id.next ).performClick();
        host.runStartedServices();
        // Pressing next does not scroll the list by itself: the top row is still 0 before the menu
        // entry is used.
        assertEquals( 0, firstRowShown( screen ) );

        shadowOf( screen ).clickMenuItem( R.id.goto_current_track );
        assertEquals( 1, firstRowShown( screen ) );
        // A null latest toast shows that the entry raised no message while a track was playing.
        assertNull( ShadowToast.getLatestToast() );
    }

    @Test
    public void withNoTrackPlayedAToastSaysSo()
    {
        // This host has played nothing, and the screen is opened with the fromNotification extra,
        // so the menu entry has no current track to scroll to.
        Audio307786 screen = Robolectric.buildActivity( Audio307786.class,
                new Intent().putExtra( "fromNotification", true ) ).setup().get();
        host.runStartedServices();
        shadowOf( screen ).clickMenuItem( R.id.goto_current_track );
        assertEquals( screen.getString( R.string.no_current_track ), ShadowToast.getTextOfLatestToast() );
    }
}
