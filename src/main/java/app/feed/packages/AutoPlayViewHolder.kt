package app.feed.packages

/**
 * A row that plays media by itself once the list stops scrolling with it in view (a video row).
 */
interface AutoPlayViewHolder {
    /** The list came to rest: the row starts playing if enough of it is on screen. */
    fun onScrollIdle()
}
