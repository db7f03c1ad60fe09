package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class BlinkControllerTest
{
    @Test
    public void ticksEveryHalfSecondOnceHoweverOftenStartedUntilStopped()
    {
        final AtomicInteger ticks = new AtomicInteger();
        BlinkController blink = new BlinkController( new Runnable()
        {
            @Override
            public void run()
            {
                ticks.incrementAndGet();
            }
        } );

        blink.start();
        blink.start();
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
        assertEquals( 1, ticks.get() );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
        assertEquals( 2, ticks.get() );

        blink.stop();
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
        assertEquals( 2, ticks.get() );
    }
}
