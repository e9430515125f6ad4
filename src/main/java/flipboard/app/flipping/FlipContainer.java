/*
 * Base FrameLayout for page flipping. It hosts a GLSurfaceView sized to the container and leaves
 * the current, next and previous views, the page count and performFlip to subclasses. It holds the
 * shared flip state: the running-flip counter, flip and touch timestamps, slop distance and touch
 * flags. Both touch entry points first feed the optional GestureDetector. Intercepted events then
 * go through handleTouch; direct events go either to handleTouch or to onTouchTarget, depending on
 * touchHandled and touchBlocked. flipAfterDelay posts performFlip to the main thread, but only
 * once at least 350 ms have passed since lastFlipStart.
 */
package flipboard.app.flipping;

import android.graphics.Region;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.math.DisplayUtils;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class FlipContainer extends FrameLayout {
    /**
     * Number of flips in progress; getRunningFlips reads it atomically, so it can be polled off
     * the main thread.
     */
    protected AtomicInteger runningFlips;
    protected boolean ready;
    protected GLSurfaceView glView;
    protected int viewWidth;
    protected int viewHeight;
    protected int flipSlop;
    protected int currentIndex;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis, compared with the current time in
     * flipAfterDelay.
     */
    protected long lastFlipStart;
    protected long flipTime;
    protected boolean flipToRefresh;
    /**
     * Uses SystemClock.elapsedRealtime, a different clock from lastFlipStart, so the two must not
     * be compared directly.
     */
    protected long lastTouchTime;
    protected boolean touchBlocked;
    protected boolean touchHandled;
    private GestureDetector gestureDetector;

    /**
     * Base value of 4; FlipContainerImpl raises it to 6.
     */
    protected int getDesiredNumberOfTextures() {
        return 4;
    }

    public abstract View getCurrentView();

    protected abstract View getNextView();

    public abstract int getNumberOfPages();

    protected abstract View getPreviousView();

    public void setShouldHaveFlipToRefresh(boolean flipToRefresh) {
        this.flipToRefresh = flipToRefresh;
    }

    public int getRunningFlips() {
        return this.runningFlips.get();
    }

    protected abstract void performFlip();

    /**
     * Tells Android to delay pressed feedback on children, since a touch may turn into a flip
     * rather than a tap.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return true;
    }

    protected void onTouchTarget(MotionEvent ev) {
        throw null;
    }

    /**
     * Leaves the region unchanged and reports this container as opaque instead of gathering
     * children's transparent areas.
     */
    @Override
    public boolean gatherTransparentRegion(Region region) {
        return true;
    }

    protected int getCancelDistance() {
        // Three times the slop: with flipSlop 8 the cancel distance is 24 pixels.
        return this.flipSlop * 3;
    }

    public void flipAfterDelay() {
        // With lastFlipStart at 1000 ms, a call at 1300 does nothing and a call at 1400 posts
        // performFlip to the main thread.
        if (System.currentTimeMillis() >= this.lastFlipStart + 350) {
            DisplayUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    FlipContainer.this.performFlip();
                }
            });
        }
    }

    public int getCurrentViewIndex() {
        return this.currentIndex;
    }

    public long getLastFlipTime() {
        return this.flipTime;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Size and the GL view layout are updated only on a real change, so the GL view always
        // spans the full container.
        if (changed) {
            int w = right - left;
            int h = bottom - top;
            this.glView.layout(0, 0, w, h);
            this.viewWidth = w;
            this.viewHeight = h;
        }
        if (!this.ready && changed) {
            throw null;
        }
    }

    protected boolean handleTouch(MotionEvent ev) {
        this.lastTouchTime = SystemClock.elapsedRealtime();
        // Action 0 is MotionEvent.ACTION_DOWN; each new gesture starts with touchHandled reset.
        if (ev.getAction() == 0) {
            this.touchHandled = false;
        }
        if (!this.touchHandled) {
            ev.getAction();
            throw null;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector is optional and sees every event on both the intercept path and the direct
        // path.
        if (this.gestureDetector != null) {
            this.gestureDetector.onTouchEvent(ev);
        }
        return handleTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.gestureDetector != null) {
            this.gestureDetector.onTouchEvent(ev);
        }
        // Once touch is handled or blocked, the event is consumed if handleTouch says so or if
        // this gesture was never marked handled.
        if (this.touchHandled || this.touchBlocked) {
            return handleTouch(ev) || !this.touchHandled;
        }
        onTouchTarget(ev);
        return true;
    }

    public FlipRenderer getRenderer() {
        // The base class has no renderer; callers must handle a null return.
        return null;
    }

    protected FlipContainer() {
        super(null);
    }
}
