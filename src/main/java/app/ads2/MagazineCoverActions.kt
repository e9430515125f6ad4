/*
 * Runs server-side changes to a whole magazine through the preference store for the current user.
 * Reset passes the caller's callback straight through. Delete wraps its own callback, which
 * updates the local user or shows a toast on the UI thread.
 */
package app.ads2

import android.app.Activity
import app.feed.text.UiUtils
import flipboard.core.R
import flipboard.model.Magazine
import flipboard.service.FlapApi2
import flipboard.service.FlipboardManager
import flipboard.toolbox.TaggedLogger

/** Server actions on a whole magazine of the user: putting its cover back, deleting it. */
object MagazineCoverActions {
    /**
     * Logger shared by the delete callbacks; its tag marks the lines from this file.
     */
    val log = TaggedLogger("magazine-cover")

    /** Clears the cover the user picked, so the magazine shows its default cover again. */
    @JvmStatic
    fun resetCover(magazine: Magazine, callback: FlapApi2.Callback<Map<String, Any>>) {
        val manager = FlipboardManager.instance
        // Passing null as the cover is what clears the user's choice.
        manager.preferenceStore.setMagazineCover(manager.user, magazine.magazineTarget, null, callback)
    }

    /**
     * Deletes the magazine [magazineTarget] on the server; once it is gone it is taken off the
     * user's magazines, else the failure is shown.
     */
    @JvmStatic
    fun deleteMagazine(activity: Activity, magazineTarget: String) {
        val manager = FlipboardManager.instance
        // Both callbacks switch to the UI thread with runOnUiThread before they touch the user
        // model or show a toast.
        manager.preferenceStore.deleteMagazine(manager.user, magazineTarget, object : FlapApi2.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                log.d { "deleted magazine $magazineTarget" }
                // The magazine leaves the local list only after the server confirms the delete, so
                // a failure leaves it in place.
                activity.runOnUiThread { manager.user.removeMagazine(magazineTarget) }
            }

            override fun onFailure(message: String) {
                log.d { "deleting magazine $magazineTarget has failed: $message" }
                activity.runOnUiThread { UiUtils.showShortToastRes(activity, R.string.flip_error_delete_failed) }
            }
        })
    }
}
