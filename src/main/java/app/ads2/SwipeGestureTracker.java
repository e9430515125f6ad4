/*
 * Tracks one touch gesture from its down event, adding up raw horizontal and vertical travel and
 * deciding on each move whether it is a fling. Pixel thresholds are static, derived once from the
 * system touch slop and screen density, and shared by all instances. Each new tracker registers
 * itself as FlipboardManager's current touch. Once locked, a tracker keeps answering false for the
 * rest of the gesture.
 */
package app.ads2;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import flipboard.service.FlipboardManager;

/**
 * Each instance handles a single gesture and is created from its down event.
 */
public class SwipeGestureTracker {
    private static float displayDensity;
    /**
     * Three times the touch slop. Vertical travel at or beyond this locks the tracker, and
     * hasMovedBeyondSlop compares both axes against it.
     */
    private static int slopDistancePx;
    /**
     * Five times the touch slop. Horizontal travel must reach this before speed is checked.
     */
    private static int swipeThresholdPx;
    private static int targetSizePx;
    private static int touchSlopPx;
    public boolean allowFling;
    private final boolean canSwipe;
    private final long downTime;
    public boolean flung;
    public int flags;
    /**
     * Set by too much vertical travel or a slow swipe, after which onMove returns false at once
     * without updating travel.
     */
    private boolean locked;
    private float startX;
    private float totalDeltaX;
    private float totalDeltaY;
    private float lastX;
    private float lastY;

    public SwipeGestureTracker(MotionEvent motionEvent, boolean canSwipe, boolean allowFling) {
        this.canSwipe = canSwipe;
        this.allowFling = allowFling;
        this.downTime = motionEvent.getEventTime();
        Context applicationContext = FlipboardManager.getInstance().getApplicationContext();
        this.startX = motionEvent.getRawX();
        this.lastX = motionEvent.getRawX();
        this.lastY = motionEvent.getRawY();
        FlipboardManager.getInstance().setCurrentTouch(this);
        // Zero means the statics are still unset, so only the first tracker computes them. For
        // example, slop 8 and density 2 give threshold 40, slop distance 24 and target size 80.
        if (swipeThresholdPx == 0) {
            int scaledTouchSlop = ViewConfiguration.get(applicationContext).getScaledTouchSlop();
            touchSlopPx = scaledTouchSlop;
            swipeThresholdPx = scaledTouchSlop * 5;
            slopDistancePx = scaledTouchSlop * 3;
            float f = applicationContext.getResources().getDisplayMetrics().density;
            displayDensity = f;
            targetSizePx = (int) (f * 40.0f);
        }
    }

    public boolean onMove(MotionEvent motionEvent) {
        boolean z = false;
        if (this.locked) {
            return false;
        }
        float f = this.lastX;
        float f2 = this.lastY;
        this.lastX = motionEvent.getRawX();
        this.lastY = motionEvent.getRawY();
        // Travel is added up before the canSwipe check, so hasMovedBeyondSlop sees movement even
        // when swiping is disabled.
        this.totalDeltaY += this.lastY - f2;
        // When UiHelper reports Arabic on a non-tablet, the horizontal sign is flipped so a
        // leftward move counts as positive.
        if (UiHelper.isRtlSetupComplete()) {
            this.totalDeltaX += f - this.lastX;
        } else {
            this.totalDeltaX += this.lastX - f;
        }
        if (!this.canSwipe) {
            return false;
        }
        // Multi-touch moves are ignored without locking, so tracking can continue once extra
        // fingers lift.
        if (motionEvent.getPointerCount() > 1) {
            return false;
        }
        if (((float) Math.abs(this.totalDeltaY)) >= ((float) slopDistancePx)) {
            this.locked = true;
            return false;
        }
        long eventTime = motionEvent.getEventTime() - this.downTime;
        // Only positive travel can pass, so a swipe in the opposite direction never flings.
        if (this.totalDeltaX < ((float) swipeThresholdPx)) {
            return false;
        }
        // Swipe speed scaled by screen density, per second
        float abs = Math.abs(((float) ((int) ((displayDensity * this.totalDeltaX) + 0.5))) / eventTime);
        long j = eventTime;
        // Example: travel 100 px at density 2 gives 200, and over 100 ms that is 2.0 per ms, so
        // 2000, which is at least 850 and counts as a fling if allowed.
        int i = (int) (abs * 1000.0f);
        if (this.allowFling && i >= 850) {
            z = true;
        }
        if (z) {
            this.flung = true;
        } else if (j >= 500) {
            this.locked = true;
            return false;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Uses absolute values, so movement in either direction along either axis counts. The
     * comparison is strict, so travel exactly at the slop distance does not count.
     */
    public boolean hasMovedBeyondSlop() {
        return ((float) Math.abs(this.totalDeltaX)) > ((float) slopDistancePx) || ((float) Math.abs(this.totalDeltaY)) > ((float) slopDistancePx);
    }
}
