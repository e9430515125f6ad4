/*
 * Checks and opens the lengthened target of an install referral link. In both methods the link is
 * preferred over the url, and a blank value counts as missing.
 */
package helpers

import android.app.Activity
import android.net.Uri
import app.ads2.Navigation
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardUrlHandler

/**
 * The flip.it link that brought a new user to install the app (the Play Store install referrer),
 * lengthened by the server to what it points at: a magazine, a section, a story.
 */
object FlipitReferral {

    /** A successful lengthening that names a target. */
    @JvmStatic
    fun isValid(response: LengthenURLResponse?): Boolean {
        // A null response or result is invalid. So is one with success false.
        val result = response?.result ?: return false
        return response.success && !(result.link ?: result.url).isNullOrBlank()
    }

    /**
     * Opens the referral's target in place of the first-launch screens. A target that the app
     * can't open leaves the user on the first-launch cover.
     */
    @JvmStatic
    fun open(activity: Activity, result: LengthenURLResponse.Result?, navFrom: String, extra: Map<String, Any>?) {
        // Missing target, or one that handleUrl reports as not handled, both fall back to the
        // first-launch screen.
        val target = (result?.link ?: result?.url)?.takeIf { it.isNotBlank() }
        val handled = target != null && FlipboardUrlHandler.handleUrl(activity, Uri.parse(target), navFrom, null, extra)
        if (!handled) {
            activity.startActivity(Navigation.createFirstLaunchIntent(activity, navFrom))
        }
    }
}
