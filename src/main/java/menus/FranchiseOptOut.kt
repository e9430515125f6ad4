/*
 * Confirms in a dialog that the reader wants less of a franchise, and on confirmation records that
 * choice on the server and in usage logging. Cancel has no listener, so it only dismisses the
 * dialog. The positive action starts the server call on the IO scheduler. Without waiting for that
 * call's result, it then submits the usage event and shows the toast, so the reader sees the
 * confirmation even if the request fails later.
 */
package menus

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.rx.ObserverAdapter
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Asks whether to see less of the franchise [title], the group of stories that [franchiseItem]
 * heads in [section]. On yes, the franchise's own section ([optOutSectionLink]) is sent to the
 * server as a negative preference of this section, the opt-out is logged and a toast confirms it.
 */
fun showFranchiseOptOut(context: Context, section: Section, franchiseItem: FeedItem, optOutSectionLink: FeedSectionLink, title: String) {
    // Nothing is sent until the positive button is tapped. The title is used as the dialog title
    // and is also formatted into both the message and the toast text.
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(context.getString(R.string.franchise_opt_out_message, title))
        .setNegativeButton(R.string.cancel_button, null)
        .setPositiveButton(R.string.show_less_like_this) { _, _ ->
            FlipboardManager.instance.networkManager.api
                .postNegativePreference("section", optOutSectionLink.remoteid, section.sectionId, System.currentTimeMillis(), false)
                .subscribeOn(Schedulers.io())
                .subscribe(ObserverAdapter())
            // The event names the franchise by its item's id and type, names the opted-out section
            // as the target, and marks the franchise opt-out as the place the tap came from.
            UsageEvent.create(UsageEvent.EventAction.tap_show_less, UsageEvent.EventCategory.section).apply {
                set(UsageEvent.CommonEventData.section_id, section.sectionId)
                set(UsageEvent.CommonEventData.franchise_id, franchiseItem.remoteid)
                set(UsageEvent.CommonEventData.franchise_type, franchiseItem.type)
                set(UsageEvent.CommonEventData.target_id, optOutSectionLink.remoteid)
                set(UsageEvent.CommonEventData.nav_from, UsageEvent.NAV_FROM_FRANCHISE_OPT_OUT)
            }.submit()
            Toast.makeText(context, context.getString(R.string.franchise_opt_out_done, title), Toast.LENGTH_SHORT).show()
        }
        .show()
}
