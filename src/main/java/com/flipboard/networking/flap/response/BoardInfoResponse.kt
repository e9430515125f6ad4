/*
 * Turns a serialized board payload into a BoardInfo model, checking its fields in a fixed order
 * and returning null at the first one that fails.
 */
package com.flipboard.networking.flap.response

import app.board.BoardInfo
import app.board.BoardRanking2
import kotlinx.serialization.Serializable
import flipboard.toolbox.TaggedLogger

@Serializable
data class BoardInfoResponse(
    override val remoteid: String? = null,
    override val feedType: String? = null,
    override val service: String? = null,
    override val title: String? = null,
    override val description: String? = null,
    override val image: Image? = null,
    val boardId: String? = null,
    val version: Int? = null,
    val ranking: String? = null,
    val subsections: List<BoardSubsectionInfoResponse> = emptyList(),
    val filter: BoardFilterResponse? = null,
) : BoardResponse2 {

    /**
     * The result is a BoardInfo or null, since each return@with null leaves the with block and
     * becomes the function's value.
     */
    fun toModel() = with(TaggedLogger) {
        if (feedType != "board") {
            log { "incorrect feedType: $feedType" }
            return@with null
        }
        val source = resolveSource() ?: return@with null
        // takeIf turns an empty or whitespace-only id into null, so it fails like a missing one.
        val boardId = boardId?.takeIf { it.isNotBlank() }.orLog { "boardId is blank" }
            ?: return@with null
        val version = version.orLog { "version is null" } ?: return@with null
        // A missing or blank ranking falls back to personalized; an unknown one is rejected.
        val parsedRanking = if (ranking.isNullOrBlank()) BoardRanking2.personalized else BoardRanking2.entries.find { it.name == ranking }
        // The match against entry names is exact and case-sensitive, so a value differing only in
        // letter case gives null.
        val ranking2 = parsedRanking.orLog { "invalid ranking: $ranking" } ?: return@with null

        // Subsections whose own toModel returns null are dropped without rejecting the board.
        BoardInfo(
            source = source,
            boardId = boardId,
            version = version,
            ranking = ranking2,
            subsections = subsections.mapNotNull { it.toModel() },
            filter = filter?.toBoardFilter(),
        )
    }
}
