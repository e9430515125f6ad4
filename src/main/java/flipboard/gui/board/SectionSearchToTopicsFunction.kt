/*
 * Maps section search hits to topic infos for the picker, dropping the presenter's root topic and
 * keeping the response order.
 */
package flipboard.gui.board

import io.reactivex.rxjava3.functions.Function
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.SectionSearchResponse

internal class SectionSearchToTopicsFunction(private val presenter: BoardCustomizePresenter) : Function<SectionSearchResponse, List<TopicInfo>> {

    override fun apply(response: SectionSearchResponse): List<TopicInfo> {
        return response.searchResultItems.filter { it.remoteid != presenter.rootTopicId }.map { searchResultItem ->
            val info = TopicInfo()
            // Every result is tagged as a topic whatever its own feed type, and no image or author
            // is copied.
            info.feedType = "topic"
            info.remoteid = searchResultItem.remoteid as String
            info.title = searchResultItem.title
            info
        }
    }
}
