/*
 * Turns the server's board and subsection shapes into the app's models. resolveSource checks the
 * remote id and builds the core, and toValidImage converts the image. The top-level BoardInfo
 * function only passes its arguments on by name, with the source becoming the core.
 */
package com.flipboard.networking.flap.response

import app.board.BoardCore
import app.board.BoardFilter
import app.board.BoardInfo
import app.board.BoardRanking2
import app.board.BoardSubsectionInfo
import app.board.SubsectionTarget
import com.flipboard.data.models.ValidImage
import flipboard.toolbox.TaggedLogger

/** What a board and its subsections have in common as the server sends them. */
interface BoardResponse2 {
    val remoteid: String?
    val feedType: String?
    val service: String?
    val title: String?
    val description: String?
    val image: Image?
}

/**
 * The board or subsection as the app models it: its target (remote id, feed type, service), its
 * title and description, its image, and its remote id as the name it is shown and matched by.
 * Null, logged, when the server sent no remote id.
 */
fun BoardResponse2.resolveSource(): BoardCore? {
    // A null, empty or blank remote id is rejected: the title is logged and the function returns
    // null.
    val remoteId = remoteid?.takeIf { it.isNotBlank() } ?: run {
        TaggedLogger.log { "board source without remoteid: $title" }
        return null
    }
    return BoardCore(
        target = SubsectionTarget(remoteId, feedType, service),
        title = title,
        displayName = remoteId,
        description = description,
        image = image?.toValidImage(),
    )
}

/** The image as the app models it; null when it has no URL at all. */
fun Image.toValidImage(): ValidImage? {
    // Only the five URLs are checked, so an image with a size but no URL still gives null.
    if (originalURL == null && smallURL == null && mediumURL == null && largeURL == null && xlargeURL == null) {
        return null
    }
    // Dominant colours, hints and focus are not read from the response, so they keep create's
    // defaults.
    return ValidImage.create(
        originalURL = originalURL,
        smallURL = smallURL,
        mediumURL = mediumURL,
        largeURL = largeURL,
        xlargeURL = xlargeURL,
        originalWidth = original_width,
        originalHeight = original_height,
        attribution = attribution,
        canSaveImage = canSaveImage,
    )
}

/** A [BoardInfo] from the board's [source] (its core) and the board's own values. */
fun BoardInfo(
    source: BoardCore,
    boardId: String,
    version: Int,
    ranking: BoardRanking2,
    subsections: List<BoardSubsectionInfo>,
    filter: BoardFilter?,
): BoardInfo = BoardInfo(
    core = source,
    boardId = boardId,
    version = version,
    ranking = ranking,
    subsections = subsections,
    filter = filter,
)
