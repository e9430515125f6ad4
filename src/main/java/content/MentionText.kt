/*
 * Turns a commentary's text and section links into the text plus mention ranges. Only links whose
 * location fits inside the text are kept, ordered by start.
 */
package content

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention

/**
 * A comment's text with the users it mentions: each mention covers [MentionSpan.start] until
 * [MentionSpan.end] of [text].
 */
class MentionText(val text: String, val mentions: List<MentionSpan>) {

    class MentionSpan(val start: Int, val end: Int, val mention: Mention)

    companion object {
        /**
         * The commentary's text with the mentions that its user links place in it (the link's
         * referringTextLoc gives the start and the length of the mention in the text).
         */
        @JvmStatic
        fun fromCommentary(commentary: Commentary): MentionText {
            // Missing text becomes empty, so every link then fails the range check below and no
            // mention is kept.
            val text = commentary.text ?: ""
            val spans = commentary.sectionLinks.orEmpty().mapNotNull { link ->
                val loc = link.referringTextLoc ?: return@mapNotNull null
                // referringTextLoc holds the start and the length; a shorter array cannot give
                // both and is skipped.
                if (loc.size < 2) return@mapNotNull null
                val start = loc[0]
                // Example: for "Hi @ann!" with loc [3, 4], start is 3 and end is 7, covering
                // "@ann".
                val end = loc[0] + loc[1]
                // Drops a negative start, a range past the end of the text and an empty or
                // reversed range, so the substring below cannot throw.
                if (start < 0 || end > text.length || start >= end) return@mapNotNull null
                // Without a username on the link, the covered text minus its leading @ is used, so
                // "@ann" gives ann.
                val username = link.username ?: link.authorUsername ?: text.substring(start, end).removePrefix("@")
                MentionSpan(start, end, Mention(
                    username = username,
                    userId = link.userID ?: link.remoteId,
                    userDisplayName = link.title ?: link.authorDisplayName ?: username,
                    userAvatarUrl = link.imageURL,
                    remoteId = link.remoteId,
                    description = link.description,
                    service = link.service,
                ))
            }.sortedBy { it.start }
            return MentionText(text, spans)
        }
    }
}
