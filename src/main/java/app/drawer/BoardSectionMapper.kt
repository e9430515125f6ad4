/*
 * Turns a boards response into user sections. Only boards whose TOC entry has no root topic id are
 * kept. Each kept board is fetched through the current user's getSection with its id, feed type,
 * title, service and image, and false as the last argument. apply delegates to mapToSections so
 * the object can act as an RxJava mapping function.
 */
package app.drawer

import flipboard.model.BoardsResponse
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Function

internal object BoardSectionMapper : Function<BoardsResponse, List<Section>> {
    fun mapToSections(boardsResponse: BoardsResponse): List<Section> {
        return boardsResponse.results // Keep only boards without a root topic
            .filter { boardToc: TocSection -> boardToc.rootTopic?.remoteid == null }.map { boardToc: TocSection ->
                val board = FlipboardManager.instance.user.getSection(
                    boardToc.remoteid,
                    boardToc.feedType,
                    boardToc.title,
                    boardToc.service,
                    boardToc.imageUrl,
                    false
                )
                board.meta.rootTopic =
                    "no_root_topic-bag_board"
                // The section is saved after the marker is set, so the stored copy carries it.
                board.save()
                board
            }
    }

    override fun apply(boardsResponse: BoardsResponse): List<Section> {
        return mapToSections(boardsResponse)
    }
}
