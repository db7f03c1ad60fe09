/*
 * Runnable for an Audio307798 screen, run when track info cannot be fetched. Unlike the fallback,
 * it neither calls endTrackInfoFetch nor shows the info dialog; only the progress dialog is closed
 * and a toast is shown.
 */
package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info cannot be fetched.
 */
final class Audio307798_TrackInfoErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(Audio307798.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio307798_TrackInfoErrorToast(Audio307798 screen)
    {
        activity = screen;
    }

    final Audio307798 activity;
}
