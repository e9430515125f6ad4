package app.flip.compose

/**
 * Adapts a per-item key function to an index-based one over the items list.
 */
class ItemKeyMapper<T>(
    private val mapper: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any {

    fun mapItem(index: Int): Any? {
        // Throws IndexOutOfBoundsException when index is outside items.
        return mapper.invoke(items[index])
    }

    override fun invoke(index: Int): Any {
        // A missing key falls back to the index, which never equals the string keys of other rows.
        return mapItem(index) ?: index;
    }
}
