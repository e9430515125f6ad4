package commentary

import com.flipboard.data.models.Commentary

/**
 * What the reply button answers: the caption of the flip the sheet was opened on, by its author;
 * null when the item came without a flip, so the reply is a plain comment on the item.
 */
val CommentItem.replyTarget: Commentary?
    get() = flipAttribution?.let { flip ->
        Commentary(
            type = "comment",
            service = flip.service,
            text = flip.captionText,
            dateCreated = flip.dateCreated,
            authorDisplayName = flip.authorDisplayName,
            sectionLinks = flip.sectionLinks,
        )
    }
