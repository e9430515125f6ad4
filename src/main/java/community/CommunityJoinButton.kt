/*
 * Builds a join/joined toggle button for a community section and keeps its look in step with the
 * section's membership flag. A tap sends a user with a pending account to login; otherwise it
 * opens the join sheet or a leave confirmation, depending on `communityInfo.isMember`. While
 * attached, the button listens on `Section.eventBus` for `SectionChanged` events about the same
 * section and repaints from that event. After a successful login it repaints by matching the
 * section's target against the loaded community list. Confirming a leave runs an unjoin request,
 * clears the flag, repaints, and logs a leave event whose success value is 1 or 0.
 */
package community

import app.rx.ApiSubscriber
import app.rx.LifecycleBinder
import app.ads2.SignInManager
import app.feed.text.UiUtils
import app.math.RxUtils
import app.math.StringFormatter
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserRequest
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import flipboard.activities.LoginResult
import io.reactivex.rxjava3.schedulers.Schedulers
import dialog.ActionSheetBuilder
import dialog.DialogActionListener
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

class CommunityJoinButton(private val activity: FlipboardActivity, section: Section, private val navFrom: String) {
    /**
     * Inflated with a null parent, so the caller must add this view to a container; the root of
     * the layout must be a `TextView` or the cast fails.
     */
    val button: TextView = LayoutInflater.from(activity).inflate(R.layout.community_group_join_button, null) as TextView

    init {
        // The first state comes from the section's cached flag; later changes arrive through the
        // event bus subscription or the leave listener.
        updateButton(section.communityInfo.isMember)

        button.setOnClickListener { view ->
            onButtonClicked(this, section, view)
        }

        // A new subscription is made on every attach, and the detach callback does nothing, so the
        // stream lives as long as `LifecycleBinder.bind` keeps it tied to the button.
        button.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                val eventBus = Section.eventBus.events()
                val lifecycleSource = LifecycleBinder.bind(eventBus, button)
                // Only `SectionChanged` events for a section that is `sameAs` this one pass the
                // filter, and `MembershipUpdater` then repaints the button.
                RxUtils.schedule(lifecycleSource)
                    .filter(SectionJoinPredicate(section))
                    .doOnNext(MembershipUpdater(this@CommunityJoinButton, section))
                    .subscribe(ApiSubscriber<Any>())
            }

            override fun onViewDetachedFromWindow(v: View) {
                // no-op
            }
        })
    }

    /**
     * The join is completed from the sheet: `CommunityJoinDialog.joinGroup` sets `isMember` and
     * posts the `SectionChanged` event that the attached subscription turns into a joined look.
     */
    private fun promptJoin(section: Section) {
        CommunityJoinDialog.showJoinSheet(activity, section, navFrom)
    }

    /**
     * Asks the user to confirm leaving the group
     */
    private fun confirmLeave(section: Section) {
        val groupTitle = activity.resources.getString(R.string.community_group_leave_dialog_message)
        // Puts the section's `displayTitle` into the leave message template.
        val groupTitleFormatted = StringFormatter.format(groupTitle, section.displayTitle)
        val leaveActionSheet = ActionSheetBuilder()
        leaveActionSheet.setTitle(R.string.community_group_leave_group_dialog_title)
        leaveActionSheet.setMessage(groupTitleFormatted)
        leaveActionSheet.setNegativeButton(R.string.cancel_button)
        leaveActionSheet.setPositiveButton(R.string.community_group_confirm_leave)
        // The listener gets this instance so it can repaint the button and read `navFrom` after
        // the user chooses.
        leaveActionSheet.setListener(LeaveDialogListener(section, this))
        leaveActionSheet.show(activity, "leave_community_group")
        // The display event is logged as soon as the sheet is shown, whatever the user later
        // picks.
        val usage = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        usage.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
        usage.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
    }

    /**
     * Update UI state
     */
    private fun updateButton(joined: Boolean) {
        // One flag picks both background and label: true gives the joined pair, false the join
        // pair.
        val bg = if (joined)
            R.drawable.community_join_button_background_joined
        else
            R.drawable.community_join_button_background_join
        button.setBackgroundResource(bg)
        val text = if (joined)
            R.string.community_group_joined_button_text
        else
            R.string.community_group_join_button_text
        button.text = activity.resources.getString(text)
    }

    private class MembershipUpdater(private val button: CommunityJoinButton, private val section: Section) : Consumer<Section.SectionEvent> {
        override fun accept(value: Section.SectionEvent) {
            onMembershipChanged(value)
        }

        /**
         * A `SectionChanged` event uses the event's own section; any other event falls back to the
         * section captured at construction, though the filter lets only `SectionChanged` through.
         */
        internal fun onMembershipChanged(sectionEvent: Section.SectionEvent) {
            // Refresh the button from the membership state of the section that changed
            val changed = (sectionEvent as? Section.SectionEvent.SectionChanged)?.section ?: section
            button.updateButton(changed.communityInfo.isMember)
        }
    }

    private class SectionJoinPredicate(private val section: Section) : Predicate<Section.SectionEvent> {
        override fun test(value: Section.SectionEvent): Boolean {
            return matchesJoinedSection(value)
        }

        /**
         * Every other event type returns false and is dropped before `MembershipUpdater` sees it.
         */
        internal fun matchesJoinedSection(value: Section.SectionEvent): Boolean {
            return if (value is Section.SectionEvent.SectionChanged) {
                value.section.sameAs(section)
            } else {
                false
            }
        }
    }

    private class JoinTargetChecker(private val section: Section, private val button: CommunityJoinButton) : Consumer<List<Magazine>> {
        override fun accept(value: List<Magazine>) {
            onCommunitiesLoaded(value)
        }

        /**
         * `magazineTarget` is preferred and `joinTarget` is used only when it is null. Membership
         * is true if any community has an equal `magazineTarget`. For example, target B with
         * community targets [A, B] gives true at the second item, while an empty list gives false.
         * Only the button changes here; `communityInfo.isMember` is left as it was.
         */
        internal fun onCommunitiesLoaded(communities: List<Magazine>) {
            var target = section.communityInfo.magazineTarget
            if (target == null) {
                target = section.communityInfo.joinTarget
            }
            var isMember = false
            if (communities.isEmpty()) {
                isMember = false
            } else {
                for (community in communities) {
                    if (community.magazineTarget == target) {
                        isMember = true
                        break
                    }
                }
            }
            button.updateButton(isMember)
        }
    }

    companion object {
        /**
         * Passed to the login activity; the result is handled by the lambda given there, not by
         * this code.
         */
        private val REQUEST_CODE_JOIN = 1337

        private fun onButtonClicked(button: CommunityJoinButton, section: Section, view: View) {
            // With a pending account the tap only leads to login, and the join or leave dialog is
            // not opened afterwards.
            if (SignInManager.hasPendingAccount()) {
                AccountLoginActivity.startForResult(button.activity,
                        "group",
                        null,
                        false,
                        false,
                        false,
                        false,
                        false,
                        REQUEST_CODE_JOIN) { loginResult -> onLoginResult(section, button, loginResult) }
            } else {
                // Reads the section's flag at tap time, so updates from `joinGroup` or the leave
                // listener decide the next action.
                if (section.communityInfo.isMember) {
                    button.confirmLeave(section)
                } else {
                    button.promptJoin(section)
                }
            }
        }

        private fun onLoginResult(section: Section, button: CommunityJoinButton, loginResult: LoginResult) {
            // A failed login does nothing. On success, every emission from the account observable
            // runs `JoinTargetChecker`.
            if (loginResult.isSuccess) {
                val lifecycleSources = FlipboardManager.instance.contentService.accountObservable()
                RxUtils.schedule(LifecycleBinder.bindLifecycle(lifecycleSources, button.activity))
                    .doOnNext(JoinTargetChecker(section, button))
                    .subscribe(ApiSubscriber<Any>())
            }
        }
    }

    class LeaveDialogListener(private val section: Section, private val button: CommunityJoinButton) : DialogActionListener() {
        override fun onPositive(dialog: androidx.fragment.app.DialogFragment) {
            val useUsage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            useUsage.set(UsageEvent.CommonEventData.method, "tap_leave")
            useUsage.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
            useUsage.set(UsageEvent.CommonEventData.section_id, section.remoteId)
            useUsage.set(UsageEvent.CommonEventData.nav_from, button.navFrom)
            useUsage.submit()
            // A mutable holder lets the success callback set a value that `doFinally` reads later;
            // it stays 0 if no result arrives.
            val success = Ref.IntRef()
            val request = FlipboardManager.instance.contentService.leaveRequest
                .unjoinCommunity(section.communityInfo.joinTarget)
                .subscribeOn(Schedulers.io())
            RxUtils.schedule(LifecycleBinder.bindLifecycle(request, button.activity))
                .doOnNext(object : Consumer<CommunityListResult> {
                    override fun accept(value: CommunityListResult) {
                        onLeaveSucceeded(value)
                    }

                    internal fun onLeaveSucceeded(response: CommunityListResult) {
                        success.element = 1
                        // The local flag is cleared before repainting, so the next tap goes to
                        // `promptJoin`.
                        section.communityInfo.isMember = false
                        button.updateButton(false)
                        UserSession.post(UserRequest(FlipboardManager.instance.user))
                    }
                })
                .doOnError(object : Consumer<Throwable> {
                    override fun accept(value: Throwable) {
                        onLeaveFailed(value)
                    }

                    internal fun onLeaveFailed(throwable: Throwable) {
                        // On error only a toast is shown; the flag and button keep their joined
                        // state.
                        UiUtils.showShortToastRes(button.activity, R.string.something_wrong_error_message)
                    }
                })
                .doFinally { logLeaveResult(section, success.element, button) }
                .subscribe(ApiSubscriber<CommunityListResult>())
        }

        /**
         * Cancelling only logs the tap; the membership state is unchanged.
         */
        override fun onNegative(dialog: androidx.fragment.app.DialogFragment) {
            val usage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            usage.set(UsageEvent.CommonEventData.method, "tap_cancel")
            usage.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
            usage.set(UsageEvent.CommonEventData.section_id, section.remoteId)
            usage.set(UsageEvent.CommonEventData.nav_from, button.navFrom)
            usage.submit()
        }

        companion object {
            private fun logLeaveResult(section: Section, success: Int, button: CommunityJoinButton) {
                val usage = UsageEvent.create(UsageEvent.EventAction.leave_group, UsageEvent.EventCategory.social)
                usage.set(UsageEvent.CommonEventData.type, section.sectionType)
                usage.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                usage.set(UsageEvent.CommonEventData.success, success)
                usage.set(UsageEvent.CommonEventData.nav_from, button.navFrom)
                usage.submit()
            }
        }
    }
}
