package app.feed.packages

interface Selectable {
    /**
     * Read and written by the selection UI; implementors hold the state.
     */
    fun isSelected(): Boolean

    fun setSelected(selected: Boolean)

    /**
     * Set while the feed gathers the brand-safety keys for the next ad: the row lies in the range
     * next to which that ad may be placed.
     */
    var isInAdInsertionRange: Boolean
}
