/*
 * Runnable that removes dialog 3 on Audio307819 and shows unable_to_get_track_info as a long
 * toast; no trackInfo field is changed and dialog 2 is not opened.
 */
package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

final class Audio307819_TrackInfoErrorToast implements Runnable {
    final /* synthetic */ Audio307819 activity;

    Audio307819_TrackInfoErrorToast(final Audio307819 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
