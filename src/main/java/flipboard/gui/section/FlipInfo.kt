/*
 * Describes what a flip opens: a section, a feed item with an optional service id, or a URL. Each
 * carries an optional topicName.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

sealed class FlipInfo(val topicName: String?) {
    class SectionInfo(val section: Section, topicName: String? = null) : FlipInfo(topicName)
    class FeedItemInfo(val item: FeedItem, val externalServiceId: String? = null, topicName: String? = null) : FlipInfo(topicName)
    class UrlInfo(val url: String, topicName: String? = null) : FlipInfo(topicName)
}
