/*
 * Opens the dashboard and checks its title and the fifteen entries of its list, from first to
 * last.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class DashboardActivityTest
{
    /** Opening the one tapped is DashboardScreensTest's, for each screen. */
    @Test
    public void listsTheFifteenScreensUnderTheAppName()
    {
        DashboardActivity activity = Robolectric.buildActivity( DashboardActivity.class ).setup().get();
        ListView list = ( ListView ) activity.findViewById( R.id.dashboard_list );
        ListAdapter adapter = list.getAdapter();

        assertEquals( activity.getString( R.string.app_name ), activity.getSupportActionBar().getTitle() );
        assertEquals( 15, adapter.getCount() );
        // Items 0 and 14 are the first and last of the fifteen.
        assertEquals( activity.getString( R.string.Audio307785_activity_title ), adapter.getItem( 0 ) );
        assertEquals( activity.getString( R.string.Audio307819_activity_title ), adapter.getItem( 14 ) );
    }
}
