/*
 * Shows a follow prompt for a deep-link invite and records what the user chose. showBranchDialog
 * reads the referring parameters and finds the linked section and the inviting user's section. It
 * offers whichever of the two is not yet followed as pre-checked items in a multi-choice dialog.
 * The Follow button copies the checked state into local flags. Dismissal, however it happens,
 * passes those flags to applyDialogChoices, which follows the chosen sections and submits the exit
 * usage event. The class also holds the section pager model's state maps and a ready flag, which
 * both isStateReady and flagged expose.
 */
package flipboard.activities

import kotlin.collections.first
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.flipboard.branch.BranchProvider
import app.ads2.SectionStateStore
import app.ads2.setUpperTitle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.feed.data.BranchDeepLinkProperties
import flipboard.core.R
import flipboard.gui.section.SectionUsageTracker
import flipboard.model.UserCommsType
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog

class BranchInviteDialog constructor(
    private val branchProvider: BranchProvider,
    private val flipboardManager: FlipboardManager
) : ResultHolderViewModel(), ui.SectionPagerModel {

    /**
     * Stays "unknown" unless setSource is called.
     */
    override var currentSectionId = "unknown"

    /**
     * One field backs both setFlagged and the flagged property, so writing through either is seen
     * by the other.
     */
    override var isStateReady = false
    override var sectionFlags = mutableMapOf<Section, Boolean>()
    override var sectionTitles = mutableMapOf<Section, String>()
    override val sectionViews = mutableMapOf<Section, SectionUsageTracker>()
    /**
     * savedPositions() returns this map itself, not a copy, so changes the caller makes land here.
     */
    private val savedPositions = mutableMapOf<Section, String?>()

    override fun savedPositions(): MutableMap<Section, String?> = savedPositions

    override fun setFlagged(flag: Boolean) {
        isStateReady = flag
    }

    /** Set once an item was opened from the screen, so that it is not opened again. */
    var flagged: Boolean
        /**
         * The JvmName renames are needed because the property's default setter would compile to
         * setFlagged(boolean), the same JVM signature as the setFlagged override above.
         */
        @JvmName("getFlaggedState") get() = isStateReady
        @JvmName("setFlaggedState") set(value) = setFlagged(value)

    /** The screen was opened from [navFrom]; that is the id its usage is reported under. */
    fun setSource(navFrom: String) {
        currentSectionId = navFrom
    }

    /**
     * Called only from the dismiss listener. When confirmed is false, it follows nothing and
     * submits the exit event with success 0.
     */
    private fun applyDialogChoices(
        result: BranchDeepLinkProperties,
        confirmed: Boolean,
        followSection: Boolean,
        followUser: Boolean
    ) {
        val exitUsage = UsageEvent.create(
            UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.user_comm
        )
        exitUsage.set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
        exitUsage.set(
            UsageEvent.CommonEventData.display_style,
            UsageEvent.EventDataType.branch_deep_link
        )
        exitUsage.set(UsageEvent.CommonEventData.success, if (confirmed) 1 else 0)
        if (confirmed) {
            // Counts the follows made: both items ticked gives num_items 2, and only one ticked
            // gives 1.
            var numItems = 0
            if (followSection && confirmed) {
                val section = flipboardManager.user.getSectionById(result.remoteId)
                // The section is tagged with the inviting user's id before the follow call that
                // uses it.
                section.tocSection.fromUserId = result.userFromId
                flipboardManager.user.follow(section, true, true, "branch_deep_link", null, null)
                numItems++
            }
            if (followUser) {
                val valsd = flipboardManager.user.getSectionById(result.userFromSectionId)
                // The inviter's section is marked as coming from an invite before it is followed.
                valsd.tocSection.fromInvite = true
                flipboardManager.user.follow(valsd, true, true, "branch_deep_link", null, null)
                numItems++
            }
            exitUsage.set(UsageEvent.CommonEventData.num_items, numItems)
        }
        exitUsage.submit()
    }

    /**
     * Returns without a dialog or an enter event when there are no referring params or both
     * targets are already followed.
     */
    fun showBranchDialog(context: Context) {
        val result = branchProvider.getReferringParams(context) ?: return
        // These two strings are both the dialog labels and the checkMap keys, so the Follow
        // handler looks the choices up by the same values.
        val sectionUrl = "#" + result.sectionTitle
        val displayName = result.userName

        // mutableMapOf keeps insertion order, so the keys and values arrays line up with the which
        // index the click listener receives.
        val checkMap = mutableMapOf<String, Boolean>()
        val section = flipboardManager.user.getSectionById(result.remoteId)
        val user = flipboardManager.user.getSectionById(result.userFromSectionId)
        val title: String
        // Neither followed gives two items and the plural title, which uses the first word of the
        // name ("Jane Doe" gives "Jane"). Only one unfollowed gives one item and the singular
        // title.
        if (!section.isFollowed) {
            checkMap[sectionUrl] = true
            if (!user.isFollowed) {
                checkMap[displayName] = true
                title = String.format(
                    context.getString(R.string.branch_invite_dialog_title_multiple),
                    sectionUrl,
                    displayName.split(" ").first()
                )
            } else {
                title = String.format(
                    context.getString(R.string.branch_invite_dialog_title_singular),
                    sectionUrl
                )
            }
        } else {
            if (user.isFollowed) {
                FlipLog.internalLog.debug("Tried to show a branch dialog when the user already followed both sections")
                return
            }
            checkMap[displayName] = true
            title = String.format(
                context.getString(R.string.branch_invite_dialog_title_singular),
                displayName
            )
        }

        // The listeners below capture these flags. They stay false unless Follow is pressed, so
        // Not now, back or an outside tap leads to an unconfirmed apply.
        var confirmed = false
        var followSection = false
        var followDisplayName = false
        // y is the same map instance as checkMap, so toggles write into the map that the button
        // check and the Follow handler read.
        val y = checkMap
        setUpperTitle(MaterialAlertDialogBuilder(context), title)
            .setMultiChoiceItems(checkMap.keys.toTypedArray(), checkMap.values.toBooleanArray()) { dialogNV, which, isChecked ->
                y[checkMap.keys.toTypedArray()[which]] = isChecked
                // Follow is enabled only while at least one item is still checked.
                val alertDialog = dialogNV as? AlertDialog
                alertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.let { button ->
                    val enabled = if (checkMap.isEmpty()) {
                        false
                    } else {
                        checkMap.entries.find { v -> v.value } != null
                    }
                    button.isEnabled = enabled
                }
            }
            .setPositiveButton(R.string.social_button_follow) { _, _ ->
                followSection = y[sectionUrl] ?: false
                followDisplayName = y[displayName] ?: false
                confirmed = true
            }
            .setOnDismissListener {
                // Runs on every dismissal, including the one that follows a Follow press, so the
                // captured flags are set before the follows and the exit event happen.
                applyDialogChoices(result, confirmed, followSection, followDisplayName)
            }
            .setNegativeButton(R.string.not_now_button, null)
            .show()


        // Submitted right after show() returns, before the user has chosen anything.
        val deepLinkUsage = UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.user_comm
        )
        deepLinkUsage.set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
        deepLinkUsage.set(
            UsageEvent.CommonEventData.display_style,
            UsageEvent.EventDataType.branch_deep_link
        )
        deepLinkUsage.submit()
    }
}
