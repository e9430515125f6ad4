package app.feed.packages

// Package items that can be collapsed.
interface Collapsible {

    /**
     * When true, views may drop secondary details such as attribution.
     */
    val isCollapsible: Boolean
}
