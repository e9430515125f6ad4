/*
 * Records items as they are viewed, opens the synthetic history section, confirms and clears
 * history, and runs two one-time tips about history. Three preference flags tie these together:
 * view_history_has_items is set after each insert and cleared after a clear, and the tips appear
 * only while it is true and their seen flag is false. The home tip also needs
 * view_history_home_edu_seen false. Each tip is shown as a local popover when disableUserCommsApi
 * is true, or otherwise through UserCommsManager, whose error callback clears both seen flags.
 */
package flipboard.history

import android.content.Context
import android.content.DialogInterface
import android.view.View
import flipboard.core.AppResources
import flipboard.gui.Popover
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.feed.data.Authored
import app.feed.data.FeedItem2
import app.feed.data.SectionItem
import app.feed.data.ValidItem
import app.feed.data.VideoItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.ads2.UserCommsManager
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * ViewHistory - a record of what articles a user has seen
 */
object ViewHistoryHelper {
    
    @JvmStatic
    fun createAndInsertViewHistoryItem(item: FeedItem) {
        // The coroutine runs on GlobalScope, outside any screen lifecycle. Items that fromFeedItem
        // rejects are dropped and leave the flag untouched.
        GlobalScope.launch {
            val historyItem = ViewHistoryEntity.fromFeedItem(item)
            historyItem?.let { viewHistoryItem ->
                val dao = ViewHistoryDatabase.getInstance().viewHistoryDao()
                dao.insertHistory(viewHistoryItem)
                // Set only after the insert returns, so an insert that throws does not enable the
                // tips.
                SettingsPreferences.getSettingsPreferences().edit().putBoolean("view_history_has_items", true).apply()
            }
        }
    }
    
    fun getViewHistorySection(context: Context): Section {
        // The section is made on the first call and found by its id after that.
        return FlipboardManager.getInstance().getUser().getSectionById("flipboard/synthetic/view_history", null,
            context.getString(AppResources.string.view_history_section_title),
            null, null, false)
    }
    
    private fun clearHistoryConfirmed(
        onClearCallback: () -> Unit,
        historyDatabase: ViewHistoryDatabase,
        dialog: DialogInterface,
        which: Int
    ) {
        // The callback runs first on the caller's thread, so the screen can empty at once while
        // the rows are removed on a background thread.
        onClearCallback()
        FlipboardManager.getInstance().postOnBackground { 
            clearDatabase(historyDatabase)
        }
        val usage = UsageEvent.create(
            UsageEvent.EventAction.tap_action, 
            UsageEvent.EventCategory.general)
        usage.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.clear_view_history_confirmed)
        usage.set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
        usage.submit()
    }
    
    /**
     * Logs a clear_view_history tap each time the dialog opens, apart from the confirmed event
     * logged from the positive button; the cancel button has no listener and only dismisses.
     */
    fun showClearHistoryDialog(context: Context, historyDatabase: ViewHistoryDatabase, onClearCallback: () -> Unit) {
        val usage = UsageEvent.create(
            UsageEvent.EventAction.tap_action, 
            UsageEvent.EventCategory.general)
        usage.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.clear_view_history)
        usage.set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
        usage.submit()

        MaterialAlertDialogBuilder(context)
            .setTitle(AppResources.string.clear_history_confirm_title)
            .setMessage(AppResources.string.clear_history_confirm_message)
            .setNegativeButton(AppResources.string.cancel_button, null)
            .setPositiveButton(AppResources.string.compose_settings_clear_msg) { dialog, 
                which -> clearHistoryConfirmed(onClearCallback, historyDatabase, dialog, which) }
            .show()
    }
    
    fun getItemUrl(validItem: FeedItem2<FeedItem>): String {
        // Falls back from the author section link title, to the source domain, to an empty string;
        // items that are not Authored go straight to the domain.
        return (validItem as? Authored)?.authorSectionLink?.title ?: validItem.sourceDomain ?: ""
    }
    
    fun getItemSource(validItem: FeedItem2<FeedItem>): String? {
        // Returns null for any item type other than these three.
        return when (validItem) {
            is ValidItem -> validItem.title
            is SectionItem -> validItem.title
            is VideoItem -> validItem.title
            else -> null
        }
    }

    private fun shouldShowEdu(): Boolean {
        val prefs = SettingsPreferences.getSettingsPreferences()
        return !prefs.getBoolean("view_history_edu_seen", false) && 
               prefs.getBoolean("view_history_has_items", false)
    }

    fun showEduTooltip(anchorView: View) {
        if (shouldShowEdu()) {
            // On the local path the seen flag is written as soon as the popover is requested; on
            // the UserComms path it is written only once the shown callback fires.
            if (ConfigManager.config.disableUserCommsApi == true) {
                showTooltip(anchorView, AppResources.string.profile_view_history_edu_text, 
                    UsageEvent.ItemType.history_tooltip)
                markEduSeen()
            } else {
                UserCommsManager.show(
                    anchorView.context,
                    "history_tooltip", 
                    anchorView, 
                    null, 
                    null,
                    { error -> resetEduFlagsOnError(error) },
                    { onEduShown() }
                )
            }
        }
    }

    private fun resetEduFlagsOnError(throwable: Throwable) {
        // Clear both flags so the tooltips can be shown again
        val editor = SettingsPreferences.getSettingsPreferences().edit()
        editor.remove("view_history_edu_seen")
        editor.remove("view_history_home_edu_seen")
        editor.apply()
    }

    private fun markEduSeen() {
        SettingsPreferences.getSettingsPreferences().edit()
            .putBoolean("view_history_edu_seen", true)
            .apply()
    }

    private fun showTooltip(anchorView: View, hintText: Int, 
                             itemType: UsageEvent.ItemType) {
        // A mutable holder shared with the exit callback; it stays null until the popover shows,
        // and the exit log adds time_spent only once it is set.
        val shownAtTime = Ref.ObjectRef<Long?>()

        val context = anchorView.context
        // post runs the popup later from the anchor's UI message queue instead of during this
        // call.
        anchorView.post {
            showTooltipPopup(context, anchorView, hintText, shownAtTime, itemType)
        }
    }

    private fun showTooltipPopup(
        context: Context, anchorView: View, hintText: Int,
        shownAtTime: Ref.ObjectRef<Long?>,
        itemType: UsageEvent.ItemType
    ) {
        val popover = Popover(
            context, anchorView,
            Popover.Orientation.VERTICAL, true,
            ContextCompat.getColor(context, android.R.color.transparent), hintText,
            null, true,
            { logTooltipExit(itemType, shownAtTime) })
        popover.setOutsideTouchable(true)
        popover.interactive = true
        popover.show()

        // Stamped after show, so time_spent is measured from when the popover was shown.
        shownAtTime.element = System.currentTimeMillis()

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.tooltip)
            .set(UsageEvent.CommonEventData.item_type, itemType)
            .submit(false)
    }

    private fun shouldShowHomeEdu(): Boolean {
        return shouldShowEdu() && !SettingsPreferences.getSettingsPreferences().getBoolean("view_history_home_edu_seen", false)
    }

    /** Shows the view-history tip on the home screen when it is due ([showHomeEduTooltip]). */
    fun tryShowViewHistoryEduOnHome(anchorView: View): Boolean = showHomeEduTooltip(anchorView)

    /**
     * Returns true whenever the tip was due, even though the UserComms path may fail later. On the
     * local path no flag is set here, since logTooltipExit marks the home tip seen when the
     * popover closes.
     */
    fun showHomeEduTooltip(anchorView: View): Boolean {
        return if (shouldShowHomeEdu()) {
            if (ConfigManager.config.disableUserCommsApi == true) {
                showTooltip(anchorView, AppResources.string.home_view_history_edu_text,
                    UsageEvent.ItemType.history_profile_tab_tooltip)
            } else {
                UserCommsManager.show(
                    anchorView.context,
                    "history_profile_tab_tooltip", 
                    anchorView, 
                    null, 
                    null,
                    { error -> resetEduFlagsOnError(error) },
                    { onHomeEduShown() }
                )
            }
            true
        } else false
    }

    private fun onHomeEduShown() {
        // Only mark the home edu as seen
        SettingsPreferences.getSettingsPreferences().edit()
            .putBoolean("view_history_home_edu_seen", true)
            .apply()
    }

    private fun onEduShown() {
        markEduSeen()
    }

    private fun logTooltipExit(itemType: UsageEvent.ItemType, shownAtTime: Ref.ObjectRef<Long?>) {
        // Marks the home tip seen for either tip, so closing the profile popover also stops the
        // home tip. time_spent is exit time minus shown time: shown at 10_000 ms and closed at
        // 13_500 ms logs 3_500.
        markHomeEduSeen()
        val usage = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.tooltip)
            .set(UsageEvent.CommonEventData.item_type, itemType)
        if (shownAtTime.element != null) {
            usage.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - shownAtTime.element!!)
        }
        usage.submit(false)
    }

    private fun markHomeEduSeen() {
        SettingsPreferences.getSettingsPreferences().edit()
            .putBoolean("view_history_home_edu_seen", true)
            .apply()
    }
    
    private fun clearDatabase(db: ViewHistoryDatabase) {
        db.k()
        // Turned off after the rows are cleared, which keeps both tips hidden until the next
        // insert sets it again.
        SettingsPreferences.getSettingsPreferences().edit().putBoolean("view_history_has_items", false).apply()
    }
}
