/*
 * Runnable for an Audio307810 screen that closes dialog 3 and shows a long toast when no track
 * info can be obtained.
 */
package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

final class Audio307810_TrackInfoErrorToast implements Runnable {
    final Audio307810 owner;

   Audio307810_TrackInfoErrorToast(Audio307810 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
