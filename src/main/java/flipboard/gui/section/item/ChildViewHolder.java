/*
 * Every method except getItem and getView has a default, so an implementing view overrides only
 * what differs from a plain cell. bind is the entry point the page calls; by default it forwards
 * to bindItem, whose default does nothing. A view that overrides bind alone never has bindItem
 * called unless it calls it itself. The offset queries all default to false, so the page handles
 * every offset unless a view claims it.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows one feed item in a cell of a section page. The page builds it, binds it to its
 * item and asks it how it takes part in the page: whether it bleeds to the page's edges, whether
 * it handles a touch offset itself (its own carousel or scroller), and the like. Only
 * {@link #getItem()} and {@link #getView()} must be given; everything else has the behaviour of a
 * plain item cell.
 */
public interface ChildViewHolder {

    /** The item this view shows, or null before binding. */
    FeedItem getItem();

    /** The view to add to the page. */
    View getView();

    /** Binds the item; by default hands over to {@link #bindItem}. */
    default void bind(Section parentSection, Section section, FeedItem item) {
        // ItemPageView overrides bind directly, so its bindItem stays the empty default; the other
        // views in this package override bindItem and are reached through here.
        bindItem(parentSection, section, item);
    }

    /** Shows the item of the section; parentSection is the section the page belongs to, if other. */
    default void bindItem(Section parentSection, Section section, FeedItem item) {
    }

    /** The view is taken off its item. */
    default void onUnbind() {
    }

    /** Whether the view draws to the edges of its cell. */
    default boolean isFullBleed() {
        return false;
    }

    /** Whether the view may bleed on the page with this index. */
    default boolean isFullBleedAllowed(int pageIndex) {
        return true;
    }

    /** Whether the item can be selected at this position of a list. */
    default boolean isSelectable(int positionInList) {
        return true;
    }

    /** Whether the view takes the page's whole width. */
    default boolean isFullWidth() {
        return false;
    }

    /** Whether taps on the view are handled (opening the item and the like). */
    default boolean isInteractive() {
        return true;
    }

    /** Whether the user may hide the item. */
    default boolean isDismissible() {
        return true;
    }

    /** Whether the page may load the item's content ahead of showing it. */
    default boolean allowsPrefetch() {
        return true;
    }

    /** Whether the page's overlay (header, action bar) may be drawn over the view. */
    default boolean canShowOverlay() {
        return true;
    }

    /** Whether the view shows a video tile. */
    default boolean isVideoTile() {
        return false;
    }

    /** Whether the page must treat the view apart from the ordinary item cells. */
    default boolean needsSpecialHandling() {
        return false;
    }

    /** Moves the view's content below a top margin of this many pixels; true when it did. */
    default boolean setTopMargin(int topMargin) {
        // The default returns false, reporting that no margin was applied.
        return false;
    }

    /*
     * Touch and header offsets: each returns true when the view handles the offset (in pixels)
     * itself, so the page does not.
     */

    default boolean supportsOffset(int offset) {
        // The default answers false for every offset value, including zero and negative ones.
        return false;
    }

    default boolean canHandleOffset(int offset) {
        return false;
    }

    default boolean shouldHandleOffset(int offset) {
        return false;
    }

    default boolean canInterceptOffset(int offset) {
        return false;
    }

    default boolean containsOffset(int offset) {
        return false;
    }

    default boolean isHandlingOffset(int offset) {
        return false;
    }

    default boolean shouldIgnoreOffset(int offset) {
        return false;
    }

    default boolean setScrollOffset(int offset) {
        return false;
    }

    default boolean setContentOffset(int offset) {
        return false;
    }

    default boolean onOffsetChanged(int offset) {
        return false;
    }

    /** Whether the view swipes by itself over these many steps (an album or a carousel). */
    default boolean canSwipe(int steps) {
        return false;
    }

    /** Whether the view can be swiped by itself. */
    default boolean isSwipeable() {
        return false;
    }

    /** Whether the view holds the page's scrolling while it is touched. */
    default boolean isScrollLocked() {
        // The default is false, so the page keeps scrolling while an ordinary cell is touched.
        return false;
    }
}
