/*
 * Groups a board result, a section and feed sources as one value.
 */
package customfeed

import app.board.BoardInfo
import flipboard.service.Section

class CustomFeedBundle(
    val boardResult: BoardInfo,
    val section: Section,
    val feedSources: List<FeedSource>
)
