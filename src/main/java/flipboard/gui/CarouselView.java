package flipboard.gui;

/**
 * A horizontally paged carousel whose pages can ask for a light page indicator (drawn over a dark
 * page) instead of the default dark one; PageIndicatorView follows it in line mode.
 */
public interface CarouselView {

    /** True when the page at pageIndex wants the light indicator colours. */
    boolean hasLightIndicator(int pageIndex);
}
