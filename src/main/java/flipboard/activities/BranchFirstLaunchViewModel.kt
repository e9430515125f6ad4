/*
 * Lets the first-launch flow read Branch referral parameters and log matching enter and exit usage
 * events.
 */
package flipboard.activities

import android.content.Context
import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchProvider
import app.feed.data.BranchDeepLinkProperties
import flipboard.toolbox.usage.UsageEvent

class BranchFirstLaunchViewModel(
        private val branchProvider: BranchProvider
) : ViewModel() {
    /**
     * Returns whatever the provider gives back for this context, including null.
     */
    fun getBranchLink(context: Context): BranchDeepLinkProperties? {
        return branchProvider.getReferringParams(context)
    }

    /**
     * Enter and exit events share the branch_firstlaunch category, the recommended_follow type and
     * the firstlaunch nav_from; only exit adds success, recorded as 1 or 0.
     */
    fun submitEnterEvent() {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.branch_firstlaunch)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.recommended_follow)
        event.set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
        event.submit()
    }

    fun submitExitEvent(success: Boolean) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.branch_firstlaunch)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.recommended_follow)
        event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        event.set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
        event.submit()
    }
}
