/*
 * Turns a second count into a clock-style duration string, always with ASCII digits through
 * Locale.US.
 */
package com.pelverel.theoffspringlagulawas;

import java.util.Locale;

public final class TimeFormatter
{
    /**
     * Seconds as m:ss (minutes unpadded), or h:mm:ss from one hour. A negative value gives 0:00.
     */
    public static String format( int seconds )
    {
        if ( seconds < 0 )
            return "0:00";
        int hours = seconds / 3600;
        // Example: 3725 gives 1 hour, 2 minutes and 5 seconds, so 1:02:05; 125 gives 2:05.
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if ( hours > 0 )
            return String.format( Locale.US, "%d:%02d:%02d", hours, minutes, secs );
        return String.format( Locale.US, "%d:%02d", minutes, secs );
    }
}
