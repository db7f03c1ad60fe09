package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

/**
 * Runnable to display an error message.
 * 
 */
final class TrackInfoErrorRunnable implements Runnable {
    // Outer class
    final Audio307794 audio;

    /**
     * Default constructor.
     */
    TrackInfoErrorRunnable(Audio307794 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // 3: track info progress dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                  Toast.LENGTH_LONG).show();
    }
}
