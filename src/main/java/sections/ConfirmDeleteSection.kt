/*
 * Shows a confirmation sheet for deleting a board. Confirming asks the server to delete the board,
 * then removes the section from favorites and reports the outcome. Cancel has no handler here, so
 * it sends no request.
 */
package sections

import ads.reporting.submitEditUsage
import androidx.fragment.app.DialogFragment
import app.math.StringFormatter
import app.math.observeOnMain
import app.math.subscribeOnIo
import app.rx.ApiSubscriber
import dialog.ActionSheetBuilder
import dialog.DialogActionListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.io.CacheManager
import flipboard.io.FavoritesAndOptOuts
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Asks the user to confirm deleting the board [section] ([sectionId] when the section carries no
 * board id); once confirmed the board is deleted on the server, taken off the home carousel, and
 * [onSaved] gets the favorites and opt-outs that remain.
 */
fun confirmDeleteSection(
    section: Section,
    activity: FlipboardActivity,
    sectionId: String,
    navMethod: UsageEvent.MethodEventData?,
    navFrom: String,
    onSaved: (List<Section>, List<Section>) -> Unit,
) {
    ActionSheetBuilder().apply {
        setTitle(activity.getString(R.string.delete_section_alert_title))
        setMessage(StringFormatter.format(activity.getString(R.string.delete_section_alert_message_format), section.displayTitle))
        setPositiveButton(R.string.delete_button)
        setNegativeButton(R.string.cancel_button)
        setListener(object : DialogActionListener() {
            override fun onPositive(dialog: DialogFragment) {
                // Falls back to sectionId when the section yields no board id.
                val boardId = section.boardId() ?: sectionId
                // The favorite is removed only after the delete call emits, through flatMap. If
                // either step fails, onSaved is skipped and a failed edit is logged instead.
                FlipboardManager.instance.contentService.api.deleteBoards(listOf(boardId))
                    .flatMap { CacheManager.removeFavorite(section, navFrom) }
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { (favorites, optOuts) ->
                        section.submitEditUsage(UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                        onSaved(favorites, optOuts)
                    }
                    .doOnError {
                        section.submitEditUsage(UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                    }
                    .subscribe(ApiSubscriber<FavoritesAndOptOuts>())
            }
        })
        show(activity, "delete_board")
    }
}
