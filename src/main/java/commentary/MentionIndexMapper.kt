/*
 * Maps an index to the transform of the mention at that position; an index out of range throws.
 */
package commentary

import com.flipboard.data.models.Mention

class MentionIndexMapper(
    private val transform: (Any?) -> Any?,
    private val list: List<Mention?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return transform(list[index])
    }
}
