/*
 * Adapts a per-item function to an index lookup, returning its result, null included.
 */
package app.flip.compose

class ItemTypeMapper<T>(
    val mapper: (T) -> Any?,
    val items: List<T>
) : (Int) -> Any? {

    fun mapItem(index: Int): Any? {
        return mapper.invoke(items[index])
    }

    override fun invoke(index: Int): Any? {
        return mapItem(index);
    }
}
