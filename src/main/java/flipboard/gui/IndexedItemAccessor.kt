/*
 * Maps an index to content built from the item at that position; an index outside the list throws.
 */
package flipboard.gui

class IndexedItemAccessor<T>(
    private val content: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return itemAt(index)
    }

    fun itemAt(index: Int): Any = content(index, items[index])
}
