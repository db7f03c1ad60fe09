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
        // A duration of 1 is Toast.LENGTH_LONG. The wait dialog 3 is removed before the message
        // appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
