/*
 * Runnable that ends a track-info request that had no item. It drops progress dialog 3 and shows a
 * long toast where dialog 2 would have appeared.
 */
package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

final class Audio307788_TrackInfoErrorToast
        implements Runnable {
    final Audio307788 owner;

    Audio307788_TrackInfoErrorToast(Audio307788 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Removes dialog 3 and reports the failure as a long toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
