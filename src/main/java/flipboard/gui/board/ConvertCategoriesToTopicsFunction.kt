/*
 * Flattens categorized search results into one topic list for the picker, keeping the response
 * order. For each category it drops the presenter's root topic, caps the rest at a configured
 * count and maps each item to a new TopicInfo.
 */
package flipboard.gui.board

import io.reactivex.rxjava3.functions.Function
import flipboard.model.Image
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.service.ConfigManager

internal class ConvertCategoriesToTopicsFunction(private val presenter: BoardCustomizePresenter) : Function<List<SearchResultCategory>, List<TopicInfo>> {

    override fun apply(response: List<SearchResultCategory>): List<TopicInfo> {
        val list: MutableList<TopicInfo> = ArrayList()
        for (category in response) {
            // Topic categories use the topic display count, and every other category uses the
            // magazine count.
            val displayCount = if (category.category == SearchResultItem.FEED_TYPE_TOPIC) ConfigManager.getConfig().getForYouSearchTopicDisplayCount() else ConfigManager.getConfig().getForYouSearchMagazineDisplayCount()
            // Filtering runs before take, so excluding the root topic does not leave the category
            // below its cap.
            list.addAll(category.searchResultItems.filter { it.remoteid != presenter.rootTopicId }.take(displayCount).map { searchResultItem ->
                val info = TopicInfo()
                info.feedType = searchResultItem.feedType
                // The cast throws when remoteid is null or not a String.
                info.remoteid = searchResultItem.remoteid as String
                info.title = searchResultItem.title
                info.author = searchResultItem.magazineAuthor
                info.tileImage = Image(null, searchResultItem.imageURL)
                info
            })
        }

        return list
    }
}
