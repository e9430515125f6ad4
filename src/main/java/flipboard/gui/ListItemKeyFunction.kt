package flipboard.gui

/**
 * Key provider for a list. It throws on an index outside the list.
 */
class ListItemKeyFunction(
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return keyAt(index)
    }

    // The item is read, but every position yields null.
    fun keyAt(index: Int) =
        items[index]?.run {
            null
        }
}
