/*
 * A view group that sizes every child to its own bounds and, while not visible, swallows touch and
 * hover events, reports itself non-opaque and skips drawing. It records invalidation times and a
 * dirty flag and calls the parent FlipContainerImpl's onChildInvalidated only when invalidating
 * switches from false to true; this class only ever sets that flag to true. On API 26 and newer
 * this tracking runs in onDescendantInvalidated, on older releases in invalidateChildInParent.
 * drawPage asks the pager to draw its current page.
 */
package flipboard.app.flipping;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import flipboard.gui.Activatable;

public class FlipLayer extends ViewGroup implements Activatable {
    /**
     * Supplies the child view and the page drawing; getChild tolerates null, drawPage requires it
     * to be set.
     */
    FlipPager pager;
    /**
     * Wall-clock milliseconds of the most recent invalidation and of the most recent one that set
     * dirty.
     */
    long lastInvalidateTime;
    long lastDirtyTime;

    public int maxPages;

    public boolean invalidating;
    public boolean dirty;
    public boolean pendingDraw;

    /** Factor applied to the invalidated area in the invalidate size heuristic. */
    float scale;

    boolean drawing;
    private boolean visible;

    public void setVisible(boolean visible) {
        // Visibility gates touch, hover, Z order, opacity and drawing, so it may only change on
        // the UI thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Wrong thread, setVisible must be called on the UI thread");
        }
        if (visible) {
            // Called for its effect when becoming visible; the result is discarded, and in this
            // class it is always false.
            isReady();
        }
        // Invalidates only on an actual change, so repeated calls with the same value cause no
        // redraw.
        if (this.visible != visible) {
            this.visible = visible;
            invalidate();
        }
    }

    public void markPending() {
        pendingDraw = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child gets the layer's own measure specs, matching the full-size layout below.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        // Each child is placed at the origin and fills the layer.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, w, h);
        }
    }

    public View getChild() {
        FlipPager pager = this.pager;
        return pager != null ? pager.getView() : null;
    }

    protected FlipLayer() {
        // Intended to be used for extending
        super(null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // An invisible layer reports no touch as handled and passes none to its children.
        return visible && super.dispatchTouchEvent(ev);
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        return visible && super.dispatchHoverEvent(event);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return visible && super.onHoverEvent(event);
    }

    @Override
    public float getZ() {
        // A visible layer reports Z of 1 so it sorts above siblings at the default height.
        return visible ? 1 : super.getZ();
    }

    @Override
    public boolean setElevated(boolean elevated) {
        // Nothing is stored; the argument is only echoed back.
        return elevated;
    }

    public void drawPage(Canvas canvas) {
        pager.drawPage(canvas, pager.getCurrentPage());
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // From API 26 the tracking is done in onDescendantInvalidated, so here only the default
        // behavior runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return super.invalidateChildInParent(location, dirty);
        }
        boolean wasInvalidating = this.invalidating;
        long now = System.currentTimeMillis();
        invalidating = true;
        lastInvalidateTime = now;
        // A large invalidated area marks the layer as dirty
        if (dirty.width() / scale * dirty.height() / scale > 1000) {
            lastDirtyTime = now;
            this.dirty = true;
        }
        // The parent must be a FlipContainerImpl or this cast throws.
        FlipContainerImpl container = (FlipContainerImpl) getParent();
        ViewParent result = super.invalidateChildInParent(location, dirty);
        // The container hears only about the first invalidation of a run, while invalidating was
        // still false.
        if (!wasInvalidating) {
            container.onChildInvalidated();
        }
        return result;
    }

    /**
     * Called each time any child is invalidated.
     * Child is the direct child of this view that is invalidated. Target (usually the same as child),
     * is the actual view that invalidated itself.
     */
    @Override
    public void onDescendantInvalidated(View child, View target) {
        super.onDescendantInvalidated(child, target);
        // On these releases any descendant invalidation marks the layer dirty, whatever its area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean wasInvalidating = this.invalidating;
            long now = System.currentTimeMillis();
            invalidating = true;
            lastDirtyTime = lastInvalidateTime = now;
            dirty = true;
            FlipContainerImpl container = (FlipContainerImpl) getParent();
            if (!wasInvalidating) {
                container.onChildInvalidated();
            }
        }
    }

    @Override
    public boolean isOpaque() {
        // Reporting opacity only while visible lets views behind the layer draw when it is hidden.
        return visible;
    }

    @Override
    public void draw(Canvas canvas) {
        // drawing records whether the latest draw pass actually rendered the children.
        drawing = visible;
        if (drawing) {
            super.draw(canvas);
        }
    }

    /**
     * The base layer never reports ready.
     */
    public boolean isReady() {
        return false;
    }
}
