/*
 * Shrinks a view while it is pressed and restores full size on release or cancel, using
 * ViewPropertyAnimator. The two flags coordinate the animations: a release that arrives mid-shrink
 * is remembered and replayed when the shrink ends. Callers must forward each touch event to
 * onTouchEvent.
 */
package app.ads2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;

public class PressScaleHelper {
    boolean isScalingDown = false;
    /**
     * Set when a release arrives while the shrink is still running. It is consumed by the shrink's
     * end listener.
     */
    boolean pendingRelease = false;
    private final float scale;
    private final long duration;
    private final View targetView;

    public PressScaleHelper(View view, float scale, long duration) {
        this.targetView = view;
        this.scale = scale;
        this.duration = duration;
    }

    /**
     * Replaces any earlier listener on the view's animator. The end listener clears the shrink
     * flag and runs the deferred scale-up if one is pending.
     */
    private void animateDown() {
        this.isScalingDown = true;
        this.targetView.animate().scaleX(this.scale).scaleY(this.scale).setDuration(this.duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                PressScaleHelper pressScaleHelper = PressScaleHelper.this;
                pressScaleHelper.isScalingDown = false;
                if (pressScaleHelper.pendingRelease) {
                    pressScaleHelper.pendingRelease = false;
                    pressScaleHelper.animateUp();
                }
            }
        });
    }

    /**
     * Sets no listener, so the listener left by animateDown stays attached and fires again when
     * this animation ends. By then both flags are false, so it does nothing.
     */
    void animateUp() {
        this.targetView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(this.duration);
    }

    public void onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // Actions 0, 1 and 3 are MotionEvent ACTION_DOWN, ACTION_UP and ACTION_CANCEL. Moves and
        // other actions are ignored.
        if (action == 0) {
            animateDown();
        } else if (action == 1 || action == 3) {
            if (this.isScalingDown) {
                this.pendingRelease = true;
            } else {
                animateUp();
            }
        }
    }
}
