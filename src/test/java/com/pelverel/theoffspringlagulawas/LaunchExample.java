/*
 * Prints the dashboard's toolbar title and list entries rather than asserting anything. It then
 * may follow one entry into its screen and print the now-playing line and each laid-out row. The
 * adapter is scanned for the title that matches the playlist system property. The matching
 * position is clicked, and the next started activity's intent is taken from the dashboard's
 * shadow. That intent's component class is loaded by name and built with the same intent.
 */
package com.pelverel.theoffspringlagulawas;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host, as Android would: the launcher activity, then (given
 * -Dplaylist=TITLE) the screen with that title, printing what each shows. Not part of the test
 * run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() {
        AppHost host = new AppHost();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("== " + ((Toolbar) dashboard.findViewById(R.id.toolbar)).getTitle());
        ListView list = dashboard.findViewById(R.id.dashboard_list);
        String wanted = System.getProperty("playlist", "");
        int chosen = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String title = String.valueOf(list.getAdapter().getItem(i));
            System.out.println("  " + title);
            // If several titles match, the last one wins, because the loop keeps overwriting
            // chosen.
            if (title.equals(wanted)) chosen = i;
        }
        // With no match, nothing else is started, and the run ends after the dashboard listing.
        if (chosen < 0) return;
        // getChildAt counts only laid-out children, so the chosen position is also used as the
        // child index, the position and the id.
        list.performItemClick(list.getChildAt(chosen), chosen, chosen);
        // Robolectric does not launch the activity on a click. The shadow records the intent,
        // which is taken here and used to build the screen by hand.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // Building with the same intent gives the screen whatever extras the dashboard put into
        // it.
        AndromoActivity screen = Robolectric.buildActivity(loadScreen(intent), intent).setup().get();
        host.runStartedServices();
        System.out.println("== " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        System.out.println("  now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + " " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
        RecyclerView recycler = ScreenRows.layOut(screen);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.row_description)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.row_state)).getText());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<AndromoActivity> loadScreen(Intent intent) {
        try {
            // The unchecked cast assumes the dashboard's target is an AndromoActivity subclass. A
            // class that is absent from the classpath ends the run with an IllegalStateException
            // that names it.
            return (Class<AndromoActivity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Not in the build yet: " + intent.getComponent().getClassName(), e);
        }
    }
}
