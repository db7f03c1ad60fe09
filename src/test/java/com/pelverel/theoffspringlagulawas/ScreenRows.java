/*
 * Helpers shared by the screen tests. Each row helper first lays the list out again, so view
 * holders exist for the current data, and then acts on that row's item view. The menu helpers read
 * the dialog Robolectric recorded last. Test screens get their resources by wrapping the shipped
 * Resources, so only the chosen string arrays differ.
 */
package com.pelverel.theoffspringlagulawas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;

/**
 * A screen's rows as the user meets them: laid out, long-pressed, an entry of their context menu
 * picked. Also the test screens' rows: resources with other track arrays, and a test-only
 * Audio307786 with two rows after the shipped ones.
 */
final class ScreenRows
{
    private ScreenRows()
    {
    }

    /** Audio307786 whose track arrays add a live stream (at streamUrl) and an asset that is not shipped. */
    public static class Audio307786WithRows extends Audio307786
    {
        /** The live row's address: a test that asks for its status serves it first. */
        static volatile String streamUrl = "http://127.0.0.1/stream";
        /**
         * Built on the first getResources call and reused after that, so streamUrl is read only
         * once. A test must set it before the screen first asks for resources.
         */
        private Resources resources;

        @Override
        public Resources getResources()
        {
            if ( resources == null )
            {
                Resources shipped = super.getResources();
                // All four track arrays get the same two rows appended, so they stay aligned by
                // position. With n shipped rows, the live row sits at n and the missing asset at
                // n+1.
                resources = withArrays( shipped, Map.of(
                        R.array.Audio307786_track_files,
                        append( shipped, R.array.Audio307786_track_files, streamUrl, "missing.mp3" ),
                        R.array.Audio307786_track_titles,
                        append( shipped, R.array.Audio307786_track_titles, "Live", "Missing" ),
                        R.array.Audio307786_track_descriptions,
                        append( shipped, R.array.Audio307786_track_descriptions, "The live stream", "A track not shipped" ),
                        R.array.Audio307786_track_types,
                        append( shipped, R.array.Audio307786_track_types, "LIVE_STREAM", "ASSET" ) ) );
            }
            return resources;
        }

        private static String[] append( Resources shipped, int id, String live, String missing )
        {
            String[] rows = shipped.getStringArray( id );
            // copyOf pads the copy with two nulls that the next two lines fill. For example,
            // shipped {a, b} becomes {a, b, live, missing}.
            String[] all = Arrays.copyOf( rows, rows.length + 2 );
            all[rows.length] = live;
            all[rows.length + 1] = missing;
            return all;
        }
    }

    /**
     * The shipped resources with the given string arrays (a screen's track arrays) in place of
     * theirs, all else as shipped. The copy shares the shipped implementation: one made with the
     * public constructor would load drawables (the progress dialog's, the refresh item's
     * ProgressBar) outside Robolectric's class loader.
     */
    static Resources withArrays( final Resources shipped, final Map<Integer, String[]> arrays )
    {
        Resources resources = new Resources( shipped.getClassLoader() )
        {
            @Override
            public String[] getStringArray( int id )
            {
                // Only ids in the map are replaced; every other array and every other resource
                // comes from shipped.
                String[] given = arrays.get( id );
                return given != null ? given : shipped.getStringArray( id );
            }
        };
        resources.setImpl( shipped.getImpl() );
        return resources;
    }

    /** Lays the screen's list out on a full-size screen, rows as they are now, and returns it. */
    static RecyclerView layOut( Activity screen )
    {
        RecyclerView list = screen.findViewById( R.id.recycler );
        // measure(0, 0) passes an UNSPECIFIED spec of size 0, and the explicit layout then gives
        // the list full 1080x1920 bounds, which creates holders for the rows that fit. A row
        // outside those bounds has no holder, and callers then fail with a NullPointerException.
        list.measure( 0, 0 );
        list.layout( 0, 0, 1080, 1920 );
        return list;
    }

    /** The text of this view of the row, as laid out now. */
    static String text( Activity screen, int position, int viewId )
    {
        View row = layOut( screen ).findViewHolderForAdapterPosition( position ).itemView;
        return ( ( TextView ) row.findViewById( viewId ) ).getText().toString();
    }

    /** Long-presses the row: its context menu, shown as a list dialog, and the entry with this text (-1 if none). */
    private static int entry( Activity screen, int position, int textId, AlertDialog[] menu )
    {
        // The long press opens the row's context menu, which Robolectric records as the latest
        // dialog. menu[0] hands that dialog back so the caller can click or cancel it.
        layOut( screen ).findViewHolderForAdapterPosition( position ).itemView.performLongClick();
        menu[0] = ( AlertDialog ) ShadowDialog.getLatestDialog();
        Adapter entries = menu[0].getListView().getAdapter();
        for ( int i = 0; i < entries.getCount(); i++ )
        {
            // Compares each entry's shown text with the resolved string; the first match wins.
            if ( entries.getItem( i ).toString().equals( screen.getString( textId ) ) )
                return i;
        }
        return -1;
    }

    /** The groups of the row's context menu entries, in the menu's order. */
    static List<Integer> groups( Activity screen, int position )
    {
        // Builds the menu directly with createContextMenu, so no dialog is shown and nothing needs
        // cancelling.
        ContextMenuBuilder menu = new ContextMenuBuilder( screen );
        layOut( screen ).findViewHolderForAdapterPosition( position ).itemView.createContextMenu( menu );
        List<Integer> groups = new ArrayList<>();
        for ( int i = 0; i < menu.size(); i++ )
            groups.add( menu.getItem( i ).getGroupId() );
        return groups;
    }

    static boolean hasEntry( Activity screen, int position, int textId )
    {
        AlertDialog[] menu = new AlertDialog[1];
        boolean found = entry( screen, position, textId, menu ) >= 0;
        // Cancels the menu whether or not the entry was found, so no dialog stays open for the
        // next step.
        menu[0].cancel();
        return found;
    }

    /** Long-presses the row and picks the context menu entry with this text. */
    static void choose( Activity screen, int position, int textId )
    {
        AlertDialog[] menu = new AlertDialog[1];
        int index = entry( screen, position, textId, menu );
        if ( index < 0 )
            throw new AssertionError( "no entry " + screen.getString( textId ) );
        shadowOf( menu[0] ).clickOnItem( index );
        // Idling the main looper runs what picking the entry posted, so callers can check the
        // results straight after.
        shadowOf( Looper.getMainLooper() ).idle();
    }
}
