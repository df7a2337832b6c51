/*
 * Checks that FaceTouchListener turns a drag into exactly one callback: a swipe named by the axis
 * that moved most, or a tap when the finger did not move. Each drag feeds a full down, move and up
 * sequence of synthetic events straight into onTouch, then idles the main looper. The anonymous
 * subclass records every callback as one letter, so the whole sequence can be compared as a single
 * string.
 */
package com.brirato.face28;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FaceTouchListenerTest {

    /**
     * Collects one letter per callback, in the order the listener fires them.
     */
    private final StringBuilder seen = new StringBuilder();
    /**
     * Each of the six gesture callbacks is overridden only to append its own letter, so a wrong or
     * doubled callback shows up in the final string.
     */
    private final FaceTouchListener listener = new FaceTouchListener(RuntimeEnvironment.getApplication()) {
        @Override public void onSwipeLeft() { seen.append("L"); }
        @Override public void onSwipeRight() { seen.append("R"); }
        @Override public void onSwipeUp() { seen.append("U"); }
        @Override public void onSwipeDown() { seen.append("D"); }
        @Override public void onTap() { seen.append("T"); }
        @Override public void onDoubleTap() { seen.append("2"); }
    };
    private final View view = new View(RuntimeEnvironment.getApplication());

    /**
     * Sends one ACTION_DOWN at (300, 300), four ACTION_MOVE events 10 ms apart that cover a
     * quarter of the offset each, and ACTION_UP at 50 ms on the final point. Idling one second of
     * main-looper time then lets anything the listener posted run before the next drag starts.
     */
    private void drag(float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = 300, y = 300;
        listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            listener.onTouch(view, MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tellsSwipesByTheirMainDirectionAndShortMovesAsTaps() {
        // Horizontal 250 beats vertical 40, so this is a left swipe; the next drag mirrors it to
        // the right.
        drag(-250, 40);
        drag(250, -40);
        // Here the vertical 250 wins over the horizontal 30, so a negative dy means up and the
        // following drag means down.
        drag(30, -250);
        drag(-30, 250);
        // No movement gives a tap. A single tap after a second of idling must not be reported as a
        // double tap.
        drag(0, 0);
        assertEquals("LRUDT", seen.toString());
    }
}
