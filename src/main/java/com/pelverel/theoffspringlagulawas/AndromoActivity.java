/*
 * Shared base for the app's screens. Subclasses supply the layout through the no-argument
 * setContentView() hook and answer a set of boolean and string queries, and onCreate uses those
 * answers to install the toolbar and, when a parent is reachable, the Up arrow. Up handling in
 * onOptionsItemSelected relaunches the first entry of getParentClassNamesArray() with CLEAR_TOP
 * and finishes this screen. NavigationHelper decides whether that parent exists, and subclasses
 * usually answer isParentReachable() through it. The swatch and ad hooks are posted to the main
 * looper, so they always run after the whole onCreate chain has returned.
 */
package com.pelverel.theoffspringlagulawas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the content through the setContentView() hook and the
 * toolbar as the support action bar, then posts onToolbarSwatchReady(-1, -1) and onDelayedAdLoad(),
 * so both run after the screen's own onCreate has finished.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Must call one of the framework setContentView overloads, because onCreate looks up
     * R.id.toolbar as soon as this returns.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The default empty array means no parent. onOptionsItemSelected reads index 0 only after
     * isParentReachable() returns true, so a subclass that answers true there must also return a
     * non-empty array here.
     */
    public String[] getParentClassNamesArray()
    {
        return new String[ 0 ];
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public void onDelayedAdLoad()
    {
    }

    /**
     * -1 means no colour: there is no artwork to take a swatch from, so the screens keep the
     * toolbar theme.
     */
    protected void onToolbarSwatchReady( int backgroundColor, int textColor )
    {
    }

    /**
     * Does nothing when getSupportActionBar() returns null, so call it after super.onCreate() has
     * installed the toolbar.
     */
    protected void setToolbarTitle( int titleResId )
    {
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null )
            actionBar.setTitle( titleResId );
    }

    /**
     * AppCompat's one-argument form, never this.onCreateOptionsMenu( menu ), which would call the
     * screen's override again. The flag has no effect.
     */
    public boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean flag )
    {
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The subclass hook must run before findViewById( R.id.toolbar ), because the toolbar
        // lives in the layout that the hook sets.
        setContentView();

        if ( isToolbarEnabled() )
        {
            // With the toolbar enabled, the layout must contain R.id.toolbar as a support Toolbar,
            // or the cast fails.
            Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar );
            setSupportActionBar( toolbar );
            if ( isParentReachable() )
                getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        }

        // Posting instead of calling defers both hooks until the current main-thread message has
        // finished, which includes the subclass's own onCreate. The two runnables then run in the
        // order they were posted: swatch first, then the ad load.
        Handler handler = new Handler( Looper.getMainLooper() );
        handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                onToolbarSwatchReady( -1, -1 );
            }
        } );
        handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        } );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Only the home button is handled here, and only while a parent is reachable. Every other
        // item goes to AppCompat.
        if ( item.getItemId() == android.R.id.home && isParentReachable() )
        {
            Intent intent = new Intent();
            intent.setClassName( this, getParentClassNamesArray()[ 0 ] );
            // CLEAR_TOP removes the screens above an existing parent instance in the task instead
            // of stacking a new copy. finish() removes this screen in either case.
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( intent );
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    public static class NavigationHelper
    {
        public NavigationHelper()
        {
        }

        /**
         * True when the context is an AndromoActivity whose first parent class name names a
         * loadable class other than its own. The style changes nothing.
         */
        public boolean isReachable( Context context, String style )
        {
            if ( !( context instanceof AndromoActivity ) )
                return false;
            String[] parents = ( ( AndromoActivity ) context ).getParentClassNamesArray();
            if ( parents == null || parents.length == 0 || parents[ 0 ] == null
                    || parents[ 0 ].equals( context.getClass().getName() ) )
                return false;
            try
            {
                // Passing false for initialize only checks that the class can be loaded, without
                // running its static initialisers. A LinkageError counts as unreachable, just like
                // a missing class.
                Class.forName( parents[ 0 ], false, AndromoActivity.class.getClassLoader() );
                return true;
            }
            catch ( ClassNotFoundException | LinkageError e )
            {
                return false;
            }
        }
    }
}
