/*
 * Connects the Branch deep-link helper to the app. Deep links are handled only on first launch. A
 * referral stores the link as the pending navigation, records a usage event and passes the section
 * id and link to onboarding. Share intents are built for inviting a friend to a topic. On newer
 * Android versions, the share chooser reports the chosen target to a broadcast receiver.
 */
package app.ads2

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.feed.data.BranchDeepLinkProperties
import app.math.PendingIntentFlags
import onboarding.OnboardingManager
import com.flipboard.branch.BranchHelper
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.receivers.InviteBroadcastReceiver
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

object BranchDeepLinkHandler : BranchHelper {
    override fun isDeepLinkEnabled(): Boolean =
        FlipboardManager.instance.isFirstLaunch

    override fun saveReferral(remoteId: String, referringLink: String) {
        FlipboardManager.instance.pendingNavFrom = "branch_deep_link"
        FlipboardManager.instance.pendingUrl = referringLink
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.branch_deep_link)
        event.set(UsageEvent.CommonEventData.method, if (!OnboardingState.isInOnboardingState) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user)
        event.set(UsageEvent.CommonEventData.url, referringLink)
        event.set(UsageEvent.CommonEventData.section_id, remoteId)
        event.submit()
        OnboardingManager.setSectionId(remoteId)
        OnboardingManager.setReferringLink(referringLink)
    }

    override fun createSectionIntent(context: Context, sectionIdToOpen: String?): Intent {
        return LaunchActivity.createSectionIntent(
            context,
            "branch_deep_link",
            sectionIdToOpen
        )
    }

    override fun createLinkIntent(
        context: Context,
        branchUrl: String,
        properties: BranchDeepLinkProperties
    ): Intent {
        val sectionTitle = properties.sectionTitle
        // Only the first space-separated word goes into the subject; a name with no space is used
        // whole, and an empty name yields an empty string.
        val firstName = properties.userName.split(" ").first()
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            // The body format receives the section title three times and the link last, so the
            // string's placeholders must take their arguments in that order.
            putExtra(
                Intent.EXTRA_TEXT,
                context.getString(R.string.invite_friend_to_topic_body).format(
                    sectionTitle,
                    sectionTitle,
                    sectionTitle,
                    branchUrl
                )
            )
            putExtra(
                Intent.EXTRA_SUBJECT,
                context.getString(R.string.invite_friend_to_topic_subject).format(
                    firstName,
                    sectionTitle
                )
            )
            type = "text/plain"
        }

        // A chooser with an IntentSender exists from API 22. FLAG_UPDATE_CURRENT keeps one pending
        // intent for request code 100110 and updates it on each share.
        return if (Build.VERSION.SDK_INT > 21) {
            val pending = PendingIntent.getBroadcast(
                context,
                100110,
                Intent(context, InviteBroadcastReceiver::class.java),
                PendingIntentFlags.flags(PendingIntent.FLAG_UPDATE_CURRENT, true)
            )
            Intent.createChooser(shareIntent, null, pending.intentSender)
        } else {
            Intent.createChooser(shareIntent, null)
        }
    }
}
