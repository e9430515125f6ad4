package ads.reporting

import flipboard.util.FlipLog

/**
 * A shared log for the home carousel pager, looked up by this name or created on first use.
 */
val logger = FlipLog.getOrCreateLog("home carousel pager")
