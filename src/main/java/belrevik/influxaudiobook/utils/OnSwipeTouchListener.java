/*
 * Turns raw touch events into swipe and tap callbacks by feeding them to a GestureDetector. A
 * subclass overrides the empty callback methods at the end. A fling counts as a swipe along its
 * longer axis only when it covers at least SWIPE_DISTANCE pixels and moves at least SWIPE_VELOCITY
 * pixels per second along that axis.
 */
package belrevik.influxaudiobook.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports swipes in the four directions and single taps on the view it is set on.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // GestureDetector reports flings and taps only for a gesture whose down event was
                // claimed. onTouch returns this value, so the view keeps receiving the rest of the
                // gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onClick();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                float diffX = end.getX() - start.getX();
                float diffY = end.getY() - start.getY();
                // The longer axis wins: a move of 150 right and 40 down is horizontal, and a tie
                // goes to the vertical branch.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Both thresholds are inclusive minimums: a 99-pixel fling is ignored, while
                    // 100 pixels passes.
                    if (Math.abs(diffX) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) {
                        return false;
                    }
                    // Positive X points right and positive Y points down in screen coordinates.
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                } else {
                    if (Math.abs(diffY) < SWIPE_DISTANCE || Math.abs(velocityY) < SWIPE_VELOCITY) {
                        return false;
                    }
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns whether the detector handled the event, which for a down event is always true.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    public void onClick() {
    }
}
