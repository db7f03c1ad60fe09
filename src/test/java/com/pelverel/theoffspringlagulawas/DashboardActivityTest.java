package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class DashboardActivityTest
{
    @Test
    public void listsTheFifteenScreensAndOpensTheOneTapped()
    {
        DashboardActivity activity = Robolectric.buildActivity( DashboardActivity.class ).setup().get();
        ListView list = ( ListView ) activity.findViewById( R.id.dashboard_list );
        ListAdapter adapter = list.getAdapter();

        assertEquals( activity.getString( R.string.app_name ), activity.getSupportActionBar().getTitle() );
        assertEquals( 15, adapter.getCount() );
        assertEquals( activity.getString( R.string.Audio307785_activity_title ), adapter.getItem( 0 ) );
        assertEquals( activity.getString( R.string.Audio307819_activity_title ), adapter.getItem( 14 ) );

        list.performItemClick( adapter.getView( 3, null, list ), 3, 3 );
        Intent started = shadowOf( activity ).getNextStartedActivity();
        assertEquals( "com.pelverel.theoffspringlagulawas.Audio307788", started.getComponent().getClassName() );
    }
}
