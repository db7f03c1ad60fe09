/*
 * Runnable that reports a failed track info load on an Audio307813 activity, taking down the
 * progress dialog before the unable_to_get_track_info message appears.
 */
package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the track info.
 */
final class Audio307813_TrackInfoErrorToast
        implements Runnable {
    final Audio307813 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio307813_TrackInfoErrorToast(final Audio307813 activity) {
        this.activity = activity;
    }
}
