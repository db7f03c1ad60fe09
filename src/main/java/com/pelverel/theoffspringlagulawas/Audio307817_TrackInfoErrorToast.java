/*
 * Runnable that removes dialog 3 on Audio307817 and shows unable_to_get_track_info as a long
 * toast; dialog 2 is not opened.
 */
package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

final class Audio307817_TrackInfoErrorToast implements Runnable {
	Audio307817_TrackInfoErrorToast(Audio307817 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio307817 activity;
}
