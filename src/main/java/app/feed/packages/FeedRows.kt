/*
 * Row types and helpers for the feed adapter. They include a divider-type spacer between card
 * rows, a single-link edition group given its own franchise row, and a topic header that carries
 * the data of its subsection bar. Aliases and extension functions expose existing members under
 * the names the adapter calls.
 */
package app.feed.packages

import app.feed.data.FeedItem2
import app.feed.data.GroupFeedItem
import app.feed.data.SectionItem as SectionFeedItem
import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.service.Section

/** The gap between two card rows (selectable rows), drawn in place of a divider. */
class CarouselSpacer : PackageItem(
    viewType = ViewType.DIVIDER,
    isAuxiliaryItem = true,
    affectsDecorations = false
)

/** Rows that sit in a collapsible group of the feed; an ad may not split such a group. */
typealias CarouselSpacerCollapsible = Collapsible

/** [Collapsible.isCollapsible] as the feed adapter asks it. */
fun Collapsible.isCollapsible(): Boolean = isCollapsible

/**
 * Rows that an ad may be placed next to; their items give the brand-safety keys of the next ad
 * request.
 */
interface AdItemMarker : Selectable

/** Rows that show several feed items. */
typealias MultiItemPackage = ItemListPackage

/** The feed items of a row that shows several. */
val ItemListPackage.items: List<FeedItem2<FeedItem>>
    get() = getItems()

/**
 * A group of an edition that holds a single section link: the link gets a row of its own (a
 * single franchise tile).
 */
class SingleItemPackage(
    val group: GroupFeedItem<FeedItem>,
    val item: SectionFeedItem<FeedItem>
) : PackageItem(
    viewType = ViewType.FRANCHISE_SINGLE,
    isAuxiliaryItem = true
), ItemListPackage {
    // The one section link is the row's only item, so it counts as one feed item wherever the
    // row's items are read.
    override fun getItems(): List<FeedItem2<FeedItem>> = listOf(item)
}

/**
 * The header of a topic feed (or of a topic-like feed); [parentSection] and [subsections] give the
 * subsection bar of a subsection's page.
 */
class TopicFeedHeaderItem(
    val parentSection: Section?,
    val subsections: List<ValidSectionLink>?
) : PackageItem(
    viewType = ViewType.FEED_HEADER_TOPIC,
    isAuxiliaryItem = true,
    affectsDecorations = false
)

/** [itemCount] as the feed adapter asks it. */
fun PackageItem.itemCount(): Int = itemCount
