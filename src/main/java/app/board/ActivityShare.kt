/*
 * Exposes a share's platform and author id, read through to its ActivityInfoCore.
 */
package app.board

import app.feed.data.SocialPlatform

/** A share (flip) of an item. */
data class ActivityShare(val core: ActivityInfoCore) : ActivityInfo {
    val service: SocialPlatform
        get() = core.service

    val userId: String?
        get() = core.userId
}
