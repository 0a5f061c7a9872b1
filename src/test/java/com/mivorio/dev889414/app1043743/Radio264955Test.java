/*
 * Tests Radio264955's current-time view. While a track plays, half a second of main-looper time
 * changes the view's visibility; while paused, two more half-second steps leave it unchanged.
 * StationTest expects the opposite, a blink while paused, from the other stations and exempts this
 * one.
 */
package com.mivorio.dev889414.app1043743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio264955 keeps the time steady while paused, and blinks it while a track plays. */
@RunWith(RobolectricTestRunner.class)
public class Radio264955Test extends StationHarness {
    public Radio264955Test() {
        super(Radio264955.class);
    }

    @Test
    public void theTimeBlinksWhilePlayingAndNotWhilePaused() {
        open();
        station.findViewById(R.id.play).performClick();
        run();
        View time = station.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // idleFor advances the main looper's clock by 500 ms and runs whatever is due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());
        station.findViewById(R.id.pause).performClick();
        run();
        // The first half-second after pausing is let pass before the value is read, so a change
        // already due from playing does not count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int paused = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(paused, time.getVisibility());
    }
}
