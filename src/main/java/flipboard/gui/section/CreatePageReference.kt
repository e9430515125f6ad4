/*
 * Function object that passes each feed item to the paginator, which creates a page after the
 * current group.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

internal class CreatePageReference(
    private val paginator: SectionPaginator
) : (FeedItem) -> Unit {

    override fun invoke(feedItem: FeedItem) {
        paginator.createPageAfterCurrentGroup(feedItem)
    }
}
