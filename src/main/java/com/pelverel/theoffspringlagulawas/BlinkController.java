/*
 * Repeats a caller-supplied tick every 500 ms on the main thread through one Handler until stop();
 * the running flag keeps start() from posting a second loop.
 */
package com.pelverel.theoffspringlagulawas;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main looper every 500 ms until stopped. start() while running does nothing;
 * stop() only cancels, the caller makes its view visible again.
 */
public class BlinkController
{
    private final Handler handler = new Handler( Looper.getMainLooper() );
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            // Reposted first, so a stop() from inside the tick cancels the next one.
            handler.postDelayed( this, 500 );
            tick.run();
        }
    };

    public BlinkController( Runnable tick )
    {
        this.tick = tick;
    }

    public void start()
    {
        if ( running )
            return;
        running = true;
        // The first tick comes 500 ms after start(), not at once.
        handler.postDelayed( loop, 500 );
    }

    public void stop()
    {
        running = false;
        // Drops the one pending post, because loop never has more than one queued at a time.
        handler.removeCallbacks( loop );
    }
}
