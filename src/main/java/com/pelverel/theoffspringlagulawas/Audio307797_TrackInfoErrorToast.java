/*
 * Runnable posted when no track info can be obtained for an Audio307797 screen. It closes dialog 3
 * and shows a long toast with the unable_to_get_track_info text, without ending the fetch or
 * showing dialog 2.
 */
package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

final class Audio307797_TrackInfoErrorToast implements Runnable {
    final Audio307797 audio;

    Audio307797_TrackInfoErrorToast(Audio307797 context) {
        this.audio = context;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
        // The wait dialog 3 is removed before the message
        // appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
