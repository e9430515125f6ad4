/*
 * Holds a static event stream for flip activity and a helper that pushes visibility state down a
 * view tree. Containers post FlipEvents, which snapshot the container's index and current page
 * when created, and subscribers receive them from getListeners. setChildrenVisible walks the tree
 * recursively. An Activatable may replace the visibility flag passed to its subtree. Inside a
 * FlipContainerImpl only the current page can stay visible; any other ViewGroup passes the same
 * flag to every child.
 */
package flipboard.app.flipping;

import flipboard.gui.Activatable;

import app.rx.EventSubject;

import io.reactivex.rxjava3.core.Observable;

import android.view.View;
import android.view.ViewGroup;

public class FlipUtil {
    /**
     * One subject shared by every container, so a subscriber receives events from all flippers and
     * must check event.flipper to tell them apart.
     */
    private static final EventSubject<FlipEvent> listeners = new EventSubject<>();

    public enum FlipDirection {
        NEXT,
        PREVIOUS
    }

    public enum FlipEventType {
        FLIP_STARTED,
        FLIP_FINISHED,
        FLIP_WILL_COMPLETE,
        FLIPS_IDLE,
        FLIP_NEXT_TO_LOAD_MORE
    }

    public static class FlipEvent {
        public FlipLayer currentView;
        public FlipContainerImpl flipper;
        public FlipDirection flipView;
        public int index;
        public FlipEventType type;

        private FlipEvent(FlipEventType type) {
            this.type = type;
        }

        public static FlipEvent create(FlipContainerImpl flipContainer, FlipEventType type, FlipDirection flipType) {
            FlipEvent event = new FlipEvent(type);
            event.flipper = flipContainer;
            event.flipView = flipType;
            // Index and current view are read at creation, so the event keeps the state from that
            // moment even after later flips.
            event.index = flipContainer.getCurrentViewIndex();
            event.currentView = flipContainer.getCurrentView();
            return event;
        }
    }

    public static Observable<FlipEvent> getListeners() {
        return listeners.observable();
    }

    public static void postIdleEvent(FlipContainerImpl flipper) {
        // Idle events carry no direction, so subscribers must allow a null flipView.
        listeners.post(FlipEvent.create(flipper, FlipEventType.FLIPS_IDLE, null));
    }

    public static void setChildrenVisible(View view, boolean visible) {
        if (view instanceof Activatable) {
            // The Activatable's return value replaces the flag, so it can, for example, keep its
            // whole subtree hidden even when asked to show it.
            visible = ((Activatable) view).setVisibleState(visible);
        }
        // Checked before the general ViewGroup case so a nested flipper never shows its
        // non-current pages.
        if (view instanceof FlipContainerImpl) {
            FlipContainerImpl flipper = (FlipContainerImpl) view;
            // Starts at minus the current index so the count reaches 0 exactly at the current
            // page: with currentIndex 2, pages get -2, -1, 0, 1.
            int relativeIndex = -flipper.getCurrentViewIndex();
            for (FlipLayer child : flipper.getFlippableViews()) {
                setChildrenVisible(child, visible && relativeIndex == 0);
                relativeIndex++;
            }
        } else if (view instanceof ViewGroup) {
            // Any other ViewGroup passes the same flag to every child; views that are not groups
            // end the recursion.
            ViewGroup group = (ViewGroup) view;
            int len = group.getChildCount();
            for (int i = 0; i < len; i++) {
                setChildrenVisible(group.getChildAt(i), visible);
            }
        }
    }
}
