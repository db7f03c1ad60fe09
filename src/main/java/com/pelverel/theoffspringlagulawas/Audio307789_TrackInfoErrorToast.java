package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

final class Audio307789_TrackInfoErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, com.pelverel.theoffspringlagulawas.R.string.unable_to_get_track_info, 1).show();
    }

    final Audio307789 owner;

    Audio307789_TrackInfoErrorToast(Audio307789 audio307789)
    {
        owner = audio307789;
    }
}
