/*
 * On any error, sets the item's liked state on the service back to the opposite of the attempted
 * value; the throwable's content is not used.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer
import flipboard.model.FeedItem

class LikeErrorHandler(
    private val item: FeedItem,
    private val navFrom: String?,
    private val liked: Boolean
) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        revertLike(t)
    }
    fun revertLike(t: Throwable) {
        item.setLikedOnService(navFrom, !liked)
    }
}
