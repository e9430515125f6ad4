package app.feed.packages

import app.feed.data.FeedItem2
import app.feed.data.GroupFeedItem
import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem

/**
 * The title row above the items of a [group] laid out as rows: the group's title and, below it,
 * its description.
 */
class GroupHeaderItem(val group: GroupFeedItem<FeedItem>) : PackageItem(
    viewType = ViewType.GROUP_HEADER,
    isAuxiliaryItem = true
) {
    val title: String?
        get() = group.title

    val subtitle: String?
        get() = group.description
}

/**
 * The row below the items of a [group] laid out as rows, shown when the group links to more of its
 * items: the group's "see more" link.
 */
class GroupFooterItem(val group: GroupFeedItem<FeedItem>) : PackageItem(
    viewType = ViewType.SEE_MORE,
    isAuxiliaryItem = true
) {
    /** The section with the rest of the group's items. */
    val sectionLink
        get() = group.footer
}
