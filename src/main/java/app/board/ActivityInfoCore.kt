/*
 * Immutable record of one activity by an author on a social platform, implementing ActivityInfo;
 * only authorDescription has a default, which is null.
 */
package app.board

import app.feed.data.SocialPlatform
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

data class ActivityInfoCore(
    val type: ActivityType,
    val service: SocialPlatform,
    val userId: String?,
    val authorUsername: String?,
    val authorDisplayName: String?,
    val authorDescription: String? = null,
    val authorImage: ValidImage?,
    val apEnabled: Boolean,
    val sectionLinks: List<ValidSectionLink>?,
    val dateCreated: Long?
) : ActivityInfo
