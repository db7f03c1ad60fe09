/*
 * Runs when track info cannot be obtained: it removes dialog 3 from the owner and shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

final class Audio307789_TrackInfoErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, com.pelverel.theoffspringlagulawas.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio307789 owner;

    Audio307789_TrackInfoErrorToast(Audio307789 screen)
    {
        owner = screen;
    }
}
