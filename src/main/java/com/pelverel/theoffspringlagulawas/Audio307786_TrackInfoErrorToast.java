/*
 * Runnable posted when there is no item to describe. It drops progress dialog 3 and shows a long
 * error toast instead of an info dialog.
 */
package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

final class Audio307786_TrackInfoErrorToast implements Runnable {
    final Audio307786 activity;

    Audio307786_TrackInfoErrorToast(
            Audio307786 activity) {
        this.activity = activity;
    }

    @Override
    public final void run () {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
