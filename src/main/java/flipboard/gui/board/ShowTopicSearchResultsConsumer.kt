/*
 * Hands search results to the topic picker on the content view's UI thread via post. It labels the
 * topics tab and adds a magazines tab label only for cover-stories sections.
 */
package flipboard.gui.board

import io.reactivex.rxjava3.functions.Consumer
import flipboard.core.R
import flipboard.model.TopicInfo

internal class ShowTopicSearchResultsConsumer(private val presenter: BoardCustomizePresenter) : Consumer<List<TopicInfo>> {

    override fun accept(searchResults: List<TopicInfo>) {
        presenter.contentView.post {
            val cloud = presenter.topicPicker
            cloud.setSearchResults(searchResults, presenter.activity.getString(R.string.search_topics_tab),
                    if (presenter.section.isCoverStories) presenter.activity.getString(R.string.search_magazines_tab) else null)
        }
    }
}
