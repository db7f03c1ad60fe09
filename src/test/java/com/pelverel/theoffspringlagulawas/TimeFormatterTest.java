/*
 * Checks that TimeFormatter.format writes seconds as m:ss below an hour and as h:mm:ss from an
 * hour on, with negative input shown as zero.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest
{
    @Test
    public void formatsMinutesThenHoursAndClampsNegatives()
    {
        assertEquals( "0:00", TimeFormatter.format( 0 ) );
        assertEquals( "1:05", TimeFormatter.format( 65 ) );
        assertEquals( "59:59", TimeFormatter.format( 3599 ) );
        assertEquals( "1:00:00", TimeFormatter.format( 3600 ) );
        // 36125 seconds is 10 × 3600 = 36000 plus 125, and 125 is 2 minutes and 5 seconds, so it
        // prints as 10:02:05.
        assertEquals( "10:02:05", TimeFormatter.format( 36125 ) );
        assertEquals( "0:00", TimeFormatter.format( -1 ) );
    }
}
