/*
 * The response of an RSS url lookup. Every field has a default, so a body without feeds decodes to
 * an empty list.
 */
package com.flipboard.networking.flap.data

import app.board.Board
import kotlinx.serialization.Serializable

/** The feeds found for an RSS url, each with the board that follows it. */
@Serializable
data class RssFeedsResult(
    val feeds: List<RssFeedResult> = emptyList(),
) : FlapResult()

@Serializable
data class RssFeedResult(
    val board: Board? = null,
)
