/*
 * Provides the two static ad hooks that the screens call: loadBanner after the layout is set, and
 * refresh when a screen restarts. Both return without touching any view or state.
 */
package com.pelverel.theoffspringlagulawas;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service: it shows no ads. The screens call it where the ad service was
 * called; both methods do nothing.
 */
public final class AdManager
{
    /**
     * Adds nothing to the container (which may be null), so the second call from onDelayedAdLoad
     * changes nothing either.
     */
    public static void loadBanner( Activity activity, LinearLayout container )
    {
    }

    public static void refresh()
    {
    }
}
