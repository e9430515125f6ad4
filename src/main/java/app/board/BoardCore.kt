package app.board

import com.flipboard.data.models.ValidImage

/**
 * What a board and each of its subsections have in common: the feed it shows, and the title,
 * name, description and image it is shown with.
 */
data class BoardCore(
    val target: SubsectionTarget?,
    val title: String?,
    val displayName: String?,
    val description: String?,
    val image: ValidImage?,
)
