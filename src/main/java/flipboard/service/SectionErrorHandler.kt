/*
 * Logs a failed section load to a named log and, for pages outside the home carousel whose
 * activity is still alive, shows a generic error snackbar on the activity's content view.
 */
package flipboard.service

import android.app.Activity
import android.view.View
import app.ads2.UiHelper
import flipboard.core.R
import flipboard.util.FlipLog

/**
 * What a section page does when its feed could not be loaded: the error is logged with the
 * section it belongs to and, unless the page sits in the home carousel (which keeps showing what
 * it has), the reader is told with a snackbar.
 */
object SectionErrorHandler {
    /**
     * Named logs start switched off, so these warnings reach logcat only once this log is enabled.
     */
    private val log = FlipLog.create("section errors")

    @JvmStatic
    fun handle(activity: Activity, serviceName: String?, sectionId: String?, error: Throwable?, isInHomeCarousel: Boolean) {
        log.warn("Loading section %s (service %s) failed: %s", sectionId, serviceName, error?.message)
        if (isInHomeCarousel || activity.isFinishing) {
            return
        }
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        UiHelper.showSnackbar(root, activity, R.string.something_wrong_error_message, -1)
    }
}
