package ads.reporting

import flipboard.util.FlipLog

/**
 * A shared log for the home carousel pager, looked up by this name or created on first use.
 */
val logger = FlipLog.getOrCreateLog("home carousel pager")

/**
 * The home carousel's pager log: what the pager adds, moves and drops, written when the log is on.
 */
object HomeCarouselPager {
    @JvmStatic
    fun getPager(): HomeCarouselPager = this

    fun log(message: () -> String) = logger.d(message)
}
