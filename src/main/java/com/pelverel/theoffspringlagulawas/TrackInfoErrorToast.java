/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; as a Runnable it
 * can be posted to the UI thread.
 */
package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  final Audio307803 outer;

  TrackInfoErrorToast(Audio307803 activity) {
    this.outer = activity;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
