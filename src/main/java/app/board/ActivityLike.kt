/*
 * Exposes a like's platform and author id, read through to its ActivityInfoCore.
 */
package app.board

import app.feed.data.SocialPlatform

/** A like on an item. */
data class ActivityLike(val core: ActivityInfoCore) : ActivityInfo {
    val service: SocialPlatform
        get() = core.service

    val userId: String?
        get() = core.userId
}
