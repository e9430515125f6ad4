package flipboard.gui

/**
 * Maps a position to its rendered content. An index outside the list throws.
 */
class IndexedItemAccessor(
    private val content: (Int, Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return itemAt(index)
    }

    fun itemAt(index: Int): Any? = content(index, items[index])
}
