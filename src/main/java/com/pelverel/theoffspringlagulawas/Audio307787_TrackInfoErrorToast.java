/*
 * Runnable for the case where there is no item to describe. It replaces progress dialog 3 with a
 * long error toast.
 */
package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

final class Audio307787_TrackInfoErrorToast implements Runnable {
	final Audio307787 owner;
	Audio307787_TrackInfoErrorToast(final Audio307787 owner) { this.owner = owner; }
	/**
	 * Closes dialog 3 and shows a long toast instead of a track-info dialog.
	 */
	@Override public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
