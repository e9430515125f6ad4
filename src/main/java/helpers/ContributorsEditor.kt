/*
 * Opens the edit screen of one of the user's magazines. The magazine and its section are looked up
 * under the same remote id, and both must exist, or nothing happens. The intent records
 * overflow_menu as the method and passes navFrom through.
 */
package helpers

import app.magazine.CreateMagazinePresenter
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens the editor of the user's magazine [magazineRemoteId], where its contributors are
 * managed. Does nothing when the magazine is not among the user's own.
 */
fun openContributorsEditor(activity: FlipboardActivity, magazineRemoteId: String, navFrom: String) {
    val user = FlipboardManager.instance.user
    val magazine = user.magazineFor(magazineRemoteId) ?: return
    val section = user.getSectionById(magazineRemoteId) ?: return
    activity.startActivity(
        CreateMagazinePresenter.createEditIntent(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, navFrom)
    )
}
