package flipboard.service

import app.math.AnalyticsSession
import io.reactivex.rxjava3.functions.Consumer
import flipboard.service.PrerollAdManager.logger
import flipboard.service.PrerollAdManager.setAdPlayedThisSession

/**
 * Resets the preroll ad flag when the app moves to the foreground
 * - the first video encountered after foregrounding the app always tries to load an ad
 */
object AppForegroundConsumer : Consumer<AnalyticsSession.Message> {
    override fun accept(m: AnalyticsSession.Message) {
        // Other session messages are ignored.
        if (m is AnalyticsSession.Message.Foregrounded) {
            logger.d("app foregrounded")
            // The next eligible video then skips the frequency cap and dice roll.
            setAdPlayedThisSession(false)
        }
    }

}
