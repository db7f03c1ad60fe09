/*
 * Runnable that reports a failed track info lookup on the given activity with a long toast; it
 * leaves the activity's track info fields unchanged.
 */
package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

final class Audio307791_TrackInfoErrorToast implements Runnable {
   final Audio307791 activity;

   Audio307791_TrackInfoErrorToast(Audio307791 screen) {
      this.activity = screen;
   }

   @Override
   public final void run() {
      // Dismisses dialog 3 before the error toast appears.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
