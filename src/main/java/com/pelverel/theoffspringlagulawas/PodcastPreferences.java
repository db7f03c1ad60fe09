/*
 * Answers the player type query; every context gets the streaming player.
 */
package com.pelverel.theoffspringlagulawas;

import android.content.Context;

public final class PodcastPreferences
{
    public static PlayerType getPlayerType( Context context )
    {
        return PlayerType.STREAM;
    }
}
