/*
 * Carries how a comments screen opens; the feed-item variant adds the item, with both flags
 * defaulting to false.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

sealed class CommentsOptions(val expandCaptionOnOpen: Boolean, val isMagazineSectionComments: Boolean) {
    class FeedItemCommentsOptions(val item: FeedItem, expandCaptionOnOpen: Boolean = false, isMagazineSectionComments: Boolean = false) : CommentsOptions(expandCaptionOnOpen, isMagazineSectionComments)
}
