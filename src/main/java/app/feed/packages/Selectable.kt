package app.feed.packages

interface Selectable {
    /**
     * Read and written by the selection UI; implementors hold the state.
     */
    fun isSelected(): Boolean

    fun setSelected(selected: Boolean)
}
