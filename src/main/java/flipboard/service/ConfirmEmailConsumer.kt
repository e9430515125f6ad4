/*
 * Reacts to a successful confirmation-email request by showing an action sheet with the given
 * address in its message, then submitting an alert "enter" usage event of type
 * confirm_email_prompt. The result's payload is never read, so only the arrival of a value
 * matters.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FlapObjectResult
import flipboard.toolbox.usage.UsageEvent
import dialog.ActionSheetBuilder

/**
 * Shows the follow-up prompt after a confirmation e-mail was sent and logs the prompt.
 */
class ConfirmEmailConsumer(private val activity: FlipboardActivity, private val email: String): Consumer<FlapObjectResult<String>> {
    override fun accept(result: FlapObjectResult<String>) {

        val builder = ActionSheetBuilder()
        builder.setTitle(R.string.confirm_email_follow_up_prompt_alert_title)
        builder.setMessage(activity.getString(R.string.confirm_email_follow_up_prompt_alert_message, email))
        builder.setPositiveButton(R.string.verify_email_check_email_button)
        builder.setNegativeButton(R.string.not_now_button)
        // The listener gets the same builder it is attached to, and is set before show() is
        // called.
        builder.setListener(ConfirmEmailPromptListener(builder))
        builder.show(activity, "confirm_success_dialog")

        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
        event[UsageEvent.CommonEventData.type] = "confirm_email_prompt"
        event.submit()
    }
}
