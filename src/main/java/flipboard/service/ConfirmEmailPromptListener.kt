/*
 * Handles the buttons of the confirm-email prompt. Each choice submits an alert exit UsageEvent,
 * and the positive one also launches an email app through the builder.
 */
package flipboard.service

import android.content.Intent
import androidx.fragment.app.DialogFragment
import dialog.ActionSheetBuilder
import dialog.DialogActionListener
import flipboard.toolbox.usage.UsageEvent

class ConfirmEmailPromptListener(private val builder: ActionSheetBuilder) : DialogActionListener() {
    override fun onPositive(dialog: DialogFragment) {
        val usage = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
        usage.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
        usage.set(UsageEvent.CommonEventData.method, "open_mail")
        usage.submit()
        // Opens any app in the email category through a main selector intent. Android requires
        // NEW_TASK when an activity is started from a non-Activity context.
        val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        builder.startActivity(intent)
    }

    override fun onCancel(dialog: DialogFragment) {
        val usage = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
        usage.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
        usage.set(UsageEvent.CommonEventData.method, "not_now")
        usage.submit()
    }
}
