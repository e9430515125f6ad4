/*
 * A list item with no data, whose only content is its NO_MORE_VIDEOS row type.
 */
package flipboard.activities

class NoMoreVideosItem : ListItem(VideoRowType.NO_MORE_VIDEOS)
