/*
 * On snackbar dismissal, forwards the item, the current exit method and the usage modifier to
 * UserCommsManager, passing null as the third argument.
 */
package app.ads2

import com.google.android.material.snackbar.Snackbar
import flipboard.model.UserCommsItem
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.atomic.AtomicReference

/** Reports the dismissal of a user comms snackbar to [UserCommsManager]. */
class UserCommsSnackbarCallback internal constructor(
    private val item: UserCommsItem,
    private val exitMethod: AtomicReference<String?>,
    private val usageModifier: (UsageEvent?, Boolean) -> UsageEvent?
) : Snackbar.Callback() {
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        super.onDismissed(transientBottomBar, event)
        // exitMethod is read at dismissal, not at construction, so whatever was stored in it
        // before the snackbar closed is reported.
        UserCommsManager.onSnackbarDismissed(item, exitMethod.get(), null, usageModifier)
    }
}
