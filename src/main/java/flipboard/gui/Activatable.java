/*
 * Defines what a page or view holder hears from the page flipping: whether it is active, whether
 * it is visible and whether it is elevated. Each default hands back the state it was given, so an
 * implementation reacts only to the calls it overrides.
 */
package flipboard.gui;

/**
 * A view (or view holder) that is told when it becomes the active page and when it becomes
 * visible, so it can start and stop work such as playback, animation or impression tracking.
 * Every method has a default, so an implementation overrides only what it reacts to.
 */
public interface Activatable {

    /**
     * Called when this becomes active (true) or inactive (false). Returns whether it is active
     * afterwards; by default it hands over to {@link #onActiveChanged(boolean)}.
     */
    default boolean setActive(boolean active) {
        // When only onActiveChanged is overridden, setActive still reaches it through this line;
        // an override of setActive bypasses onActiveChanged unless it calls it.
        return onActiveChanged(active);
    }

    /**
     * Reacts to a change of the active state; returns the active state to report. By default
     * nothing is done and the state is echoed back.
     */
    default boolean onActiveChanged(boolean active) {
        return active;
    }

    /**
     * Called when this view is shown (true) or hidden (false) by the page flipping; returns the
     * visibility to pass on to its children. By default the children follow this view.
     */
    default boolean setVisibleState(boolean visible) {
        return visible;
    }

    /**
     * Called by the page flipping on the page that must draw above its neighbours while it turns
     * (true) and when that ends (false); returns the state taken. By default nothing changes.
     */
    default boolean setElevated(boolean elevated) {
        return elevated;
    }
}
