/*
 * List row holding a header title, with its view type fixed to VideoRowType.HEADER.
 */
package flipboard.activities

class HeaderItem(val title: String) : ListItem(VideoRowType.HEADER)
