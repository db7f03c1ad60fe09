/*
 * Robolectric tests of AndromoActivity's navigation helper and of the order in which its subclass
 * hooks run, using one stub screen whose parent list is a static field. Because that field is
 * static and shared, each test assigns it explicitly instead of relying on a value left by another
 * test.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class AndromoActivityTest
{
    /** A screen as the playlist screens are written, with its parent array settable. */
    public static class TestScreen extends AndromoActivity
    {
        /**
         * Static so a test can change it before the screen is built; the default names the
         * dashboard.
         */
        static String[] parents = { DashboardActivity.class.getName() };
        /**
         * One helper shared by all instances; isParentReachable delegates to it with the same
         * "material" argument the tests pass.
         */
        private static final AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
        /**
         * Records hook invocations in order, for the second test to compare.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void setContentView()
        {
            // Reuses the dashboard layout, giving the stub a real view tree to inflate.
            setContentView( R.layout.dashboard );
        }

        @Override
        protected String getActivityTitleForAnalytics()
        {
            return "Test";
        }

        @Override
        protected String getActivityTypeForAnalytics()
        {
            return "Test";
        }

        @Override
        public String[] getParentClassNamesArray()
        {
            return parents;
        }

        @Override
        protected boolean isParentReachable()
        {
            return helper.isReachable( this, "material" );
        }

        @Override
        public void onCreate( Bundle savedInstanceState )
        {
            super.onCreate( savedInstanceState );
            // Added after super.onCreate returns, so an entry placed after this one shows that the
            // hook ran once onCreate had finished.
            calls.add( "onCreate" );
        }

        @Override
        protected void onToolbarSwatchReady( int backgroundColor, int textColor )
        {
            calls.add( "swatch " + backgroundColor + " " + textColor );
        }

        @Override
        public void onDelayedAdLoad()
        {
            calls.add( "ad" );
        }
    }

    @Test
    public void isReachableOnlyForALoadableParentOtherThanItself()
    {
        AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
        TestScreen screen = new TestScreen();

        // A loadable class other than the screen itself is reachable.
        TestScreen.parents = new String[] { DashboardActivity.class.getName() };
        assertTrue( helper.isReachable( screen, "material" ) );
        // A screen naming itself as parent is not reachable.
        TestScreen.parents = new String[] { TestScreen.class.getName() };
        assertFalse( helper.isReachable( screen, "material" ) );
        // A class name that cannot be loaded is not reachable.
        TestScreen.parents = new String[] { "com.pelverel.theoffspringlagulawas.NoSuchScreen" };
        assertFalse( helper.isReachable( screen, "material" ) );
        // An empty parent array is not reachable.
        TestScreen.parents = new String[ 0 ];
        assertFalse( helper.isReachable( screen, "material" ) );
        // A context that is not a screen, here the application, is not reachable.
        assertFalse( helper.isReachable( RuntimeEnvironment.getApplication(), "material" ) );
    }

    /** Up itself is a screen's job: UpNavigationTest. */
    @Test
    public void hooksRunAfterTheScreensOnCreate()
    {
        TestScreen.parents = new String[] { DashboardActivity.class.getName() };
        // setup drives the activity through create, start and resume, so all creation-time hooks
        // have fired before the list is read.
        TestScreen screen = Robolectric.buildActivity( TestScreen.class ).setup().get();
        // Expects the swatch hook with both colours -1, then the ad hook, each after onCreate.
        assertEquals( Arrays.asList( "onCreate", "swatch -1 -1", "ad" ), screen.calls );
    }
}
