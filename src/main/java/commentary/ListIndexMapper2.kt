package commentary

/**
 * Maps the entry of [items] at an index through [transform].
 */
class ListIndexMapper2(
    private val transform: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when i is outside the bounds of items.
     */
    fun mapItem(i: Int): Any {
        return transform(items[i])
    }

    /**
     * Lets this object be passed wherever an (Int) -> Any is expected.
     */
    override operator fun invoke(p: Int): Any {
        return mapItem(p)
    }
}
