/*
 * SwipeRefreshLayout that drops all touch input while disabled and lets a child block interception
 * for the rest of a gesture. setEnabled copies its value into touchEnabled, which
 * dispatchTouchEvent checks first. requestDisallowInterceptTouchEvent stores the child's request
 * and passes it up, and the flag clears when the gesture ends with UP or CANCEL.
 */
package flipboard.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class TouchLockSwipeRefreshLayout extends SwipeRefreshLayout {
    private boolean touchEnabled = true;
    private boolean disallowIntercept = false;

    public TouchLockSwipeRefreshLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            // Returning false without dispatching means neither this layout nor its children see
            // the event.
            return false;
        }

        boolean val = super.dispatchTouchEvent(ev);

        if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            disallowIntercept = false;
        }

        return val;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !disallowIntercept && super.onInterceptTouchEvent(ev);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.disallowIntercept = disallowIntercept;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        touchEnabled = enabled;
    }
}
