/*
 * Runs the rating-prompt check each time a reading screen resumes.
 */
package hooks

import android.app.Activity
import flipboard.service.AccountPromptHelper

/**
 * Work that runs each time a reading screen comes back to the front, after its layout: the check
 * whether the user is due for the app-rating prompt, which queues the prompt for the feed (see
 * [AccountPromptHelper.maybeShowRateDialog]).
 */
object ResumeHooks {

    @JvmStatic
    fun onResumed(activity: Activity) {
        // A screen that is finishing or destroyed is leaving, so no prompt is queued for it.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        AccountPromptHelper.maybeShowRateDialog()
    }
}
