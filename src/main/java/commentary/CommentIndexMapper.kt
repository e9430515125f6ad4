/*
 * Looks up the list entry at an index and returns it passed through the stored transform.
 */
package commentary

import com.flipboard.data.models.Commentary

class CommentIndexMapper(
    private val transform: (Any?) -> Any?,
    private val list: List<Commentary?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return transform(list[index])
    }
}
