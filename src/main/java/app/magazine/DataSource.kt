/*
 * Reads and updates the user's magazine notification subscriptions through FlapService, turning
 * each result into a list or a success flag with asSuccess.
 */
package app.magazine

import com.flipboard.data.models.Magazine
import flap.FlapService
import flap.results.asSuccess

/**
 * The user's magazine notification subscriptions, read from and written to the backend.
 */
class DataSource(private val flapService: FlapService) {

    /** The magazines the user gets notifications for; null when they could not be fetched. */
    suspend fun fetchSubscribedMagazines(): List<Magazine>? =
        flapService.getMagazineSubscriptions().asSuccess()?.magazines

    /**
     * Turns notifications of [magazineIds] on ([subscribed] true) or off; returns whether the
     * backend accepted the change.
     */
    suspend fun setUnsubscribedMagazines(subscribed: Boolean, magazineIds: List<String>): Boolean {
        // An empty id list counts as success without any backend call.
        if (magazineIds.isEmpty()) return true
        // Any result that asSuccess does not return as a success gives false, whatever the reason.
        return flapService.updateMagazineSubscriptions(subscribed, magazineIds).asSuccess() != null
    }
}
