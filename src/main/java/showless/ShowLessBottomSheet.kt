/*
 * Builds a bottom sheet from code with one check box per related topic and an optional mute box.
 * Confirming runs applyChoices and closes the sheet. The dismiss listener uses the shared
 * confirmed flag to log a declined show_less only when the sheet closed without confirming.
 */
package showless

import android.content.Context
import android.util.TypedValue
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.rx.ObserverAdapter
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.core.R
import flipboard.gui.section.ItemActionSheet
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The one-screen "show less like this" sheet (see ShowLessSheetExperiment): one tick box per topic
 * of the item and one to mute its source. Confirming tells the server about each ticked topic and
 * about the story itself, mutes the source when ticked, hides the story and logs the choice;
 * closing the sheet otherwise logs a show_less that did not happen.
 */
object ShowLessBottomSheet {

    @JvmStatic
    fun show(context: Context, item: FeedItem, section: Section, navFrom: String) {
        val dialog = BottomSheetDialog(context)
        // Converts 16dp into pixels for this display.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
        val rows = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        rows.addView(TextView(context).apply {
            setText(R.string.show_less_like_this)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        })

        // Each topic is paired with its box so the ticked topics can be read back on confirm.
        val topicBoxes = item.relatedTopics.map { topic ->
            val box = CheckBox(context).apply {
                text = context.getString(R.string.tune_show_less) + " " + topic.title
            }
            rows.addView(box)
            topic to box
        }
        val domain = item.sourceDomain
        // The mute box exists only when the item can be muted and has a source domain. Otherwise
        // muteBox is null and counts as unticked.
        val muteBox = if (item.canMute && domain != null) {
            CheckBox(context).apply {
                text = context.getString(R.string.less_like_this_mute_domain, domain)
                rows.addView(this)
            }
        } else {
            null
        }

        var confirmed = false
        rows.addView(Button(context).apply {
            setText(R.string.confirm_button)
            setOnClickListener {
                // The flag is set before dismiss(), because the dismiss listener runs for this
                // dismissal too and must not log it as declined.
                confirmed = true
                applyChoices(item, section, navFrom, topicBoxes.filter { it.second.isChecked }.map { it.first }, muteBox?.isChecked == true)
                dialog.dismiss()
            }
        })
        dialog.setOnDismissListener {
            if (!confirmed) {
                ItemActionSheet.logShowLess(item, section, false, "show_less", null, navFrom)
            }
        }
        dialog.setContentView(ScrollView(context).apply { addView(rows) })
        dialog.show()
    }

    private fun applyChoices(item: FeedItem, section: Section, navFrom: String, topics: List<FeedSectionLink>, muteDomain: Boolean) {
        val manager = FlipboardManager.instance
        val api = manager.contentService.api
        for (topic in topics) {
            // Each topic gets its own request on the io scheduler. The result is not awaited and
            // goes to ObserverAdapter.
            api.postNegativePreference("topic", topic.remoteid, section.sectionId, System.currentTimeMillis(), false)
                .subscribeOn(Schedulers.io())
                .subscribe(ObserverAdapter())
        }
        // Logged even when no topic is ticked. Then the flag is false and the id list is empty;
        // ticked topics with ids a and b give "a,b".
        ItemActionSheet.logShowLess(item, section, topics.isNotEmpty(), "not_interesting", topics.joinToString(",") { it.remoteid }, navFrom)
        if (muteDomain) {
            ItemActionSheet.logShowLess(item, section, true, "mute_domain", null, navFrom)
            manager.user.addMutedDomain(item.sourceDomain)
        }
        // The story's URL is always reported on confirm, even when nothing was ticked.
        api.postNegativePreference("url", item.sourceURL, section.sectionId, System.currentTimeMillis(), false)
            .subscribeOn(Schedulers.io())
            .subscribe(ObserverAdapter())
        // Posts a disinterest event for the item on the user's event bus.
        manager.user.eventBus.post(UserSession.ItemActionEvent(UserSession.ItemActionType.DISINTEREST, item))
    }
}
