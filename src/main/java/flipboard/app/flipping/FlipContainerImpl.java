/*
 * Concrete flip container that keeps the pages as an ordered FlipLayer list. currentIndex selects
 * the current page, and viewAt returns null for any index outside the list. setCurrentViewIndex
 * clamps the requested index, shows the new page and hides the old one. Flip requests are
 * coalesced: scheduleFlip posts flipRunnable only on the first pending request, and
 * scheduleFlipAfterDelay waits out the rest of a 350 ms window, at least 100 ms. Attaching to the
 * window registers a pre-draw listener that posts preDrawRunnable. Detaching cancels any pending
 * flip and removes the listener. updateVisibility and FlipUtil.setChildrenVisible together keep
 * only the current page's children marked visible.
 */
package flipboard.app.flipping;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import app.math.CommonUtils;
import app.math.DisplayUtils;
import app.math.StringFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FlipContainerImpl extends FlipContainer {
    /**
     * Counts flip requests since the last post; only the change from 0 to 1 posts flipRunnable.
     */
    AtomicInteger pendingFlips;
    boolean attached;
    /**
     * Runnable that scheduleFlip posts on the main handler after the requested delay.
     */
    Runnable flipRunnable;
    /**
     * Runnable posted on the main handler from every pre-draw callback while attached.
     */
    Runnable preDrawRunnable;
    /**
     * Page order equals list order; currentIndex, getChildDrawingOrder and FlipUtil's relative
     * index all index into this list.
     */
    protected ArrayList<FlipLayer> flipViews;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    @Override
    protected void performFlip() {
        if (!this.ready) {
            System.currentTimeMillis();
            this.pendingFlips.get();
            throw null;
        }
    }

    public List<FlipLayer> getFlippableViews() {
        return this.flipViews;
    }

    @Override
    protected int getDesiredNumberOfTextures() {
        return 6;
    }

    @Override
    public int getNumberOfPages() {
        return this.flipViews.size();
    }

    public synchronized void setCurrentViewIndex(int idx) {
        DisplayUtils.trace("setCurrentViewIndex");
        // Out-of-range requests are clamped and logged: with 5 pages, 7 becomes 4 and -2 becomes
        // 0.
        int clampIndex = CommonUtils.clampInt(idx, 0, this.flipViews.size() - 1);
        if (clampIndex != idx) {
            Log.w("flipping", StringFormatter.format("Invalid index set in SetCurrentViewIndex (%s). Valid range = 0 - %s. Clamped to %s", Integer.valueOf(idx), Integer.valueOf(this.flipViews.size() - 1), Integer.valueOf(clampIndex)));
        }
        // Setting the index that is already current changes nothing.
        if (clampIndex != this.currentIndex) {
            int viewIdx = clampIndex;
            // The new page is shown before the old one is hidden, so there is no moment with no
            // visible page.
            this.flipViews.get(clampIndex).setVisible(true);
            // The old index is checked because currentIndex may not yet point at a page.
            if (this.currentIndex >= 0 && this.currentIndex < this.flipViews.size()) {
                this.flipViews.get(this.currentIndex).setVisible(false);
            }
            this.currentIndex = viewIdx;
            if (viewIdx > 0) {
                throw null;
            } else if (viewIdx < this.flipViews.size()) {
                throw null;
            } else {
                updateVisibility();
                FlipUtil.postIdleEvent(this);
            }
        }
    }

    @Override
    public FlipLayer getCurrentView() {
        return viewAt(this.currentIndex);
    }

    @Override
    protected FlipLayer getNextView() {
        return viewAt(this.currentIndex + 1);
    }

    @Override
    protected FlipLayer getPreviousView() {
        return viewAt(this.currentIndex - 1);
    }

    FlipLayer viewAt(int index) {
        ArrayList<FlipLayer> arrayList = this.flipViews;
        // Returns null for a missing list or an index outside the list: at index 0,
        // getPreviousView gives viewAt(-1), which is null.
        if (arrayList == null || index >= arrayList.size() || index < 0) {
            return null;
        }
        return this.flipViews.get(index);
    }

    public void scheduleFlip(int delay) {
        // getAndIncrement returns the old count, so three quick calls post one runnable and leave
        // the counter at 3.
        if (this.pendingFlips.getAndIncrement() == 0) {
            DisplayUtils.mainHandler.postDelayed(this.flipRunnable, (long) delay);
        }
    }

    public void scheduleFlipAfterDelay() {
        if (!this.ready) {
            // The delay is whatever remains of 350 ms since lastFlipStart, but never less than
            // 100: 200 ms elapsed gives 150, while 300 or 500 ms elapsed gives 100.
            scheduleFlip((int) Math.max(350 - (System.currentTimeMillis() - this.lastFlipStart), 100));
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Rotates the drawing order to start at the current page: with 3 children and currentIndex
        // 1, positions 0, 1, 2 draw children 1, 2, 0.
        return (this.currentIndex + i) % childCount;
    }

    public void updateVisibility() {
        // Walks the pages from last to first; a page keeps visible children only when it is
        // current and ready is false, so when ready is true every page is hidden.
        int i = this.flipViews.size();
        while (true) {
            i--;
            if (i >= 0) {
                FlipUtil.setChildrenVisible(this.flipViews.get(i), !this.ready && i == this.currentIndex);
            } else {
                return;
            }
        }
    }

    void cancelPendingFlip() {
        throw null;
    }

    @Override
    protected void onAttachedToWindow() {
        // Set before the superclass call and the flip check, so onChildInvalidated can already
        // schedule work during attachment.
        this.attached = true;
        super.onAttachedToWindow();
        flipAfterDelay();
        // The listener posts to the main handler instead of working inline, and returns true so
        // the pending draw goes ahead.
        this.preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                DisplayUtils.mainHandler.post(FlipContainerImpl.this.preDrawRunnable);
                return true;
            }
        };
        getViewTreeObserver().addOnPreDrawListener(this.preDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared first so onChildInvalidated stops scheduling flips while the view is detached.
        this.attached = false;
        super.onDetachedFromWindow();
        cancelPendingFlip();
        if (this.preDrawListener != null) {
            getViewTreeObserver().removeOnPreDrawListener(this.preDrawListener);
            // Nulling the listener lets a later attach register a fresh one without adding a
            // duplicate.
            this.preDrawListener = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        System.currentTimeMillis();
        // The container takes the spec sizes as its own size whatever their mode; the GL view is
        // re-measured only when its size differs, while every page is measured each pass.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        int childWidthSpec = widthMeasureSpec;
        int childHeightSpec = heightMeasureSpec;
        if (this.glView.getMeasuredWidth() != View.MeasureSpec.getSize(widthMeasureSpec) || this.glView.getMeasuredHeight() != View.MeasureSpec.getSize(heightMeasureSpec)) {
            this.glView.measure(childWidthSpec, childHeightSpec);
        }
        for (View view : this.flipViews) {
            view.measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        System.currentTimeMillis();
        super.onLayout(changed, left, top, right, bottom);
        throw null;
    }

    /**
     * A page layer was invalidated while the pages are shown as views, so the flip drawing of
     * that page is taken again after the usual delay.
     */
    void onChildInvalidated() {
        // Detached containers skip this, so invalidations after detach schedule nothing.
        if (this.attached) {
            scheduleFlipAfterDelay();
        }
    }
}
