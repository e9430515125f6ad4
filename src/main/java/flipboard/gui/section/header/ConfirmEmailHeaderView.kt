/*
 * Holds only the id of the confirm-email notification and a static call that cancels it through
 * the app context, so the call works with no view or activity at hand.
 */
package flipboard.gui.section.header

import androidx.core.app.NotificationManagerCompat
import flipboard.service.FlipboardManager

/**
 * The prompt to confirm the user's email address. Besides the section header, the prompt is
 * posted as a system notification under [NOTIFICATION_ID].
 */
class ConfirmEmailHeaderView {
    companion object {
        /** Id of the system notification that asks the user to confirm the email address. */
        const val NOTIFICATION_ID = 7

        /**
         * Takes the confirm-email notification out of the tray, once the user is on the way to
         * the profile where the email is confirmed.
         */
        @JvmStatic
        fun clearNotification() {
            // Cancelling an id that has nothing posted does nothing.
            NotificationManagerCompat.from(FlipboardManager.instance.appContext).cancel(NOTIFICATION_ID)
        }
    }
}
