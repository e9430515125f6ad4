/*
 * Passes only the four event types that FeedItemConsumer handles, so an RxJava filter placed ahead
 * of that consumer drops every other event. test simply delegates to isSupportedItem.
 */
package app.drawer

import flipboard.service.BoardRequest
import flipboard.service.SectionFetchRequest
import flipboard.service.SectionUpdateRequest
import flipboard.service.TitlesChangedRequest
import flipboard.service.UserScope
import io.reactivex.rxjava3.functions.Predicate

/*
    Filter for the events handled by FeedItemConsumer
 */
internal object FeedItemTypeFilter : Predicate<UserScope> {
    fun isSupportedItem(item: UserScope): Boolean {
        return item is TitlesChangedRequest ||
                item is BoardRequest ||
                item is SectionUpdateRequest || item is SectionFetchRequest
    }

    override fun test(item: UserScope): Boolean {
        return isSupportedItem(item)
    }
}
