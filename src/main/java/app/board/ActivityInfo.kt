package app.board

import app.feed.data.SocialPlatform
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * What every like, comment and share on an item carries: its kind, the platform and the author it
 * came from, and when it was made.
 */
interface ActivityInfo {
    val type: ActivityType
    val service: SocialPlatform
    val userId: String?
    val authorUsername: String?
    val authorDisplayName: String?
    val authorDescription: String?
    val authorImage: ValidImage?
    val apEnabled: Boolean
    val sectionLinks: List<ValidSectionLink>?
    val dateCreated: Long?
}
