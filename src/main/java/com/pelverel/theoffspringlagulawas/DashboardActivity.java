/*
 * Shows the launcher list. Row titles come from one string array and the activity to open comes
 * from a parallel array of class names. A tap turns the row's position into an explicit Intent for
 * that class.
 */
package com.pelverel.theoffspringlagulawas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher screen ("activity 000", the parent of every playlist screen). Lists the screens by
 * title and opens the one chosen.
 */
public class DashboardActivity extends AndromoActivity
{
    @Override
    protected void setContentView()
    {
        setContentView( R.layout.dashboard );
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.app_name );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Dashboard";
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setToolbarTitle( R.string.app_name );

        // Both arrays are read at the same list position, so screen_classes must follow the order
        // of screen_titles and be at least as long. For example, tapping row 2 starts the class
        // named at index 2.
        final String[] screenClasses = getResources().getStringArray( R.array.activity_000_screen_classes );
        ListView list = ( ListView ) findViewById( R.id.dashboard_list );
        list.setAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1,
                getResources().getStringArray( R.array.activity_000_screen_titles ) ) );
        list.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                // No extras: the screen autoplays track 0 once it is ready.
                Intent intent = new Intent();
                // setClassName needs the fully qualified name of an activity declared by this app;
                // any other name makes startActivity throw ActivityNotFoundException.
                intent.setClassName( DashboardActivity.this, screenClasses[ position ] );
                startActivity( intent );
            }
        } );
    }
}
