/*
 * Returns the transform applied to the reply node at the given index.
 */
package commentary

class ReplyIndexMapper(
    private val transform: (Any?) -> Any?,
    private val list: List<CommentNode?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return transform(list[index])
    }
}
