/*
 * Turns a board subsection received from the server into the app's BoardSubsectionInfo. The shared
 * fields are read through BoardResponse2's resolveSource, and the link type string is matched
 * against SubsectionLinkType entry names.
 */
package com.flipboard.networking.flap.response

import app.board.BoardSubsectionInfo
import app.board.SubsectionLinkType
import kotlinx.serialization.Serializable

/**
 * One section of a board as the server sends it; [linkType] says whether it is a source of the
 * board ("source") or only narrows it ("filtered").
 */
@Serializable
data class BoardSubsectionInfoResponse(
    override val remoteid: String? = null,
    override val feedType: String? = null,
    override val service: String? = null,
    override val title: String? = null,
    override val description: String? = null,
    override val image: Image? = null,
    val linkType: String? = null,
) : BoardResponse2 {
    /** The subsection as the app models it; null when it has no remote id. */
    fun toModel(): BoardSubsectionInfo? {
        // When resolveSource gives null, the whole subsection is dropped, so callers must handle a
        // null model.
        val core = resolveSource() ?: return null
        // linkType must equal an entry name exactly, case included; null or any unmatched string
        // falls back to source.
        return BoardSubsectionInfo(
            core = core,
            linkType = SubsectionLinkType.entries.find { it.name == linkType } ?: SubsectionLinkType.source,
        )
    }
}
