/*
 * Adds section actions to a ContextMenuPopup. Each item's lambda logs a usage event first, then
 * starts a CacheManager or API call on the IO scheduler, with results observed on the main thread
 * and handed to ApiSubscriber. Whether the item adds or removes is fixed when the menu is built,
 * so the popup does not change if Home changes while it is open.
 */
package melsarix

import app.rx.ApiSubscriber
import app.math.observeOnMain
import app.math.subscribeOnIo
import dialog.AlertDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ContextMenuPopup
import flipboard.io.CacheManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import dialog.DialogActionListener
import androidx.fragment.app.DialogFragment

/**
 * The Home entries of a section's menu: add it to Home, or take it off Home when it is there
 * already, and (where the caller allows it) delete a board of the user's own.
 */
object HomeActions {

    fun addToMenu(
        popup: ContextMenuPopup,
        activity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        allowDelete: Boolean
    ) {
        // A section that CacheManager finds counts as on Home, so it gets only the remove item;
        // any other section gets only the add item.
        if (CacheManager.findSection(section.remoteId) != null) {
            popup.addItem(R.string.action_sheet_remove_from_home) {
                submitUsage(section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
                // The stream is subscribed once with ApiSubscriber, and the item's lambda returns
                // without waiting.
                CacheManager.removeFavorite(section, navFrom).subscribeOnIo().observeOnMain().subscribe(ApiSubscriber())
            }
        } else {
            popup.addItem(R.string.action_sheet_add_to_home) {
                submitUsage(section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
                CacheManager.addFavorites(listOf(section), navFrom).subscribeOnIo().observeOnMain().subscribe(ApiSubscriber())
            }
        }
        val boardId = section.boardId()
        // Delete is offered only when the caller passes allowDelete and the section has a board
        // id; both are checked when the menu is built.
        if (allowDelete && boardId != null) {
            popup.addItem(R.string.action_sheet_delete_section) {
                val dialog = AlertDialogFragment()
                dialog.setTitleRes(R.string.action_sheet_delete_section)
                dialog.setMessage(activity.getString(R.string.action_sheet_delete_subtitle_format, section.title))
                dialog.setPositiveButtonRes(R.string.delete_button)
                dialog.setNegativeButtonRes(R.string.cancel_button)
                // The usage event and the delete request are sent only from onPositive, after the
                // user confirms.
                dialog.setListener(object : DialogActionListener() {
                    override fun onPositive(dialog: DialogFragment) {
                        submitUsage(section, UsageEvent.EventDataType.delete, navMethod, navFrom)
                        // The board is deleted by its id. Each response reloads Home's favourites
                        // so the deleted board drops out, and this runs on the main thread because
                        // doOnNext follows observeOnMain.
                        FlipboardManager.instance.contentService.api.deleteBoards(listOf(boardId))
                            .subscribeOnIo()
                            .observeOnMain()
                            .doOnNext { CacheManager.reloadFavorites() }
                            .subscribe(ApiSubscriber())
                    }
                })
                // delete_board is the fragment tag the dialog is shown under.
                dialog.show(activity, "delete_board")
            }
        }
    }

    /**
     * All three actions log the same event shape: tap_action in the section category, with the
     * section id, method and origin. Only type differs, for example remove_from_home.
     */
    private fun submitUsage(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, navMethod)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
