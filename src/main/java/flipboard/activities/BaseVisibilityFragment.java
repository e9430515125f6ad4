package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.util.FlipLog;

import flipboard.app.flipping.FlipUtil;

/**
 * Adds onResumeVisible / onPauseVisible next to on resume / on pause.
 * They only trigger while this fragment is visible to the user and its parent fragment,
 * if any, is visible too.
 */
public abstract class BaseVisibilityFragment extends FlipboardFragment {
    private static final FlipLog log = FlipLog.getLog("pages");
    private final String className = getClass().getSimpleName();
    private boolean userVisible = true;

    /**
     * The flag is true when called from a lifecycle event and false when called from a
     * visibility-hint change.
     */
    public void onResumeVisible(boolean isEvent) {
        log.debug("> %s , isResuming: %s", className, isEvent);
        View view = getView();
        // The fragment may have no view yet or any more, so the child walk is skipped rather than
        // failing.
        if (view != null) {
            FlipUtil.setChildrenVisible(view, true);
        }
    }

    public void onPauseVisible(boolean isEvent) {
        log.debug("  %s < , isPausing: %s", className, isEvent);
        View view = getView();
        if (view != null) {
            FlipUtil.setChildrenVisible(view, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // do pause if current fragment visible and parent fragment (if any) visible
        Fragment parent = getParentFragment();
        // Uses the flag recorded by the last hint change, so a fragment hidden by its hint gets no
        // pause call on the lifecycle pause.
        if (userVisible && (parent == null || parent.getUserVisibleHint())) {
            onPauseVisible(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // do resume if current fragment visible and parent fragment (if any) visible
        Fragment parent = getParentFragment();
        // Same gate as pause, so resume and pause calls come in matching pairs.
        if (userVisible && (parent == null || parent.getUserVisibleHint())) {
            onResumeVisible(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before resume, the hint is only recorded; onResume will later apply it.
        if (isResumed()) {
            if (isVisibleToUser) {
                onResumeVisible(false);
            } else {
                onPauseVisible(false);
            }
        }
        // Stored after the callbacks run, so onPause and onResume see the new value from here on.
        userVisible = isVisibleToUser;
    }
}
