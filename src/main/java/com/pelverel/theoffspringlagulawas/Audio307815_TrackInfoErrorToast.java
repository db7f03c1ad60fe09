/*
 * Runnable that reports a failure on Audio307815 with a long toast of the unable_to_get_track_info
 * string.
 */
package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

final class Audio307815_TrackInfoErrorToast implements Runnable {
	final Audio307815 audio;

	Audio307815_TrackInfoErrorToast(Audio307815 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows only a toast; dialog 2 is not opened.
		audio.removeDialog(3);
		// The activity serves as the Context for the toast.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	
}
