/*
 * onTouch hands every event to a GestureDetector whose callbacks call the empty hook methods at
 * the end, and subclasses override the hooks they need. A swipe wins over the other axis only when
 * its own axis moved farther, and ties count as horizontal.
 */
package com.brirato.face28;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells swipes from taps on a view: a fling longer than SWIPE_MIN_DISTANCE pixels along its main
 * axis is a swipe that way; a touch that moves less is a tap or a double tap.
 */
public class FaceTouchListener implements View.OnTouchListener {

    /**
     * Measured in raw pixels, not dp.
     */
    static final int SWIPE_MIN_DISTANCE = 100;
    private final GestureDetector detector;

    public FaceTouchListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The detector returns this for the down event, and onTouch returns it to the
                // view. Returning false would stop the rest of the gesture from arriving, so no
                // tap, double tap or fling would be seen.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Called only after the double-tap timeout passes with no second tap, so a double
                // tap does not also fire onTap.
                onTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                FaceTouchListener.this.onDoubleTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // The start event can be missing, and then the fling counts as no swipe.
                if (start == null)
                    return false;
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                // For example, dx = -150 and dy = 40 gives a horizontal swipe of 150 > 100, so
                // onSwipeLeft runs. With dx = 60 and dy = -80 the vertical axis leads, but 80 ≤
                // 100, so no swipe fires and false is returned.
                if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) > SWIPE_MIN_DISTANCE) {
                    if (dx < 0) onSwipeLeft(); else onSwipeRight();
                    return true;
                }
                if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > SWIPE_MIN_DISTANCE) {
                    if (dy < 0) onSwipeUp(); else onSwipeDown();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public void onSwipeLeft() {}

    public void onSwipeRight() {}

    public void onSwipeUp() {}

    public void onSwipeDown() {}

    public void onTap() {}

    public void onDoubleTap() {}
}
