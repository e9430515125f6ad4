/*
 * Declaration order matters: the presenter's tab row uses ordinal as the selected index.
 */
package commentary

/** The tabs of the commentary screen: an item's comments, its likes, and its flips. */
enum class CommentaryTab {
    COMMENTS,
    LIKES,
    FLIPS,
}
