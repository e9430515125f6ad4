package app.feed.data

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

data class AuthorCore(
    /**
     * Name intended for display. This could be a handle or a non-handle display name
     */
    val authorDisplayName: String?,
    override val authorSectionLink: ValidSectionLink?,
    val authorImage: ValidImage?,
    /**
     * Handle of the user, not intended for visual display
     */
    val authorUsername: String?,
) : Authored {
    /**
     * The display name, not the handle, backs authorName, so it may hold either a handle or a
     * display name.
     */
    override val authorName: String?
        get() = authorDisplayName
}
