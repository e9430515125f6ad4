package flipboard.gui.section

import android.content.Context
import android.view.View
import io.reactivex.rxjava3.functions.Consumer
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.EduSheetDialog
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.Section
import flipboard.service.UserSession
import app.math.StringFormatter
import kotlin.jvm.internal.Ref
import app.feed.text.UiUtils
import app.ads2.ActionSheet
import util.TextHelper
import app.ads2.UiHelper

internal object ItemActionSheet {

    /**
     * Fills the action sheet from the boards the user belongs to, writing the board id and version
     * back through the shared refs.
     */
    private class BoardSubsectionsCallback(private val actionSheet: ActionSheet, private val versionRef: Ref.IntRef,
            private val boardIdRef: Ref.ObjectRef<String?>,
            private val links: List<FeedSectionLink>,
            private val link: FeedSectionLink, private val context: Context,
            private val sections: MutableSet<Section>,
            private val selectedLinks: MutableSet<FeedSectionLink>) : Consumer<BoardsResponse> {

        override fun accept(boardsResponse: BoardsResponse) {
            handleBoardsResponse(boardsResponse)
        }

        fun handleBoardsResponse(boardsResponse: BoardsResponse) {
            actionSheet.setLoadingVisible(false)
            val boards: List<TocSection> = boardsResponse.results
            val isMemberOfBoards: MutableList<TocSection> = mutableListOf()
            for (tocSection in boards) {
                // Only boards with both a board id and a remote id count, so entries without an id
                // can never match the current link.
                if (!tocSection.boardId.isNullOrEmpty() && tocSection.remoteid.isNotEmpty()) {
                    isMemberOfBoards.add(tocSection)
                }
            }
            // Only the first board whose remote id matches the link is used; without one, nothing
            // is added to the sheet.
            val currentBoard: TocSection? = isMemberOfBoards.firstOrNull { it.remoteid == link.remoteid }

            // Add current subsections to action sheet
            if (currentBoard != null) {
                versionRef.element = currentBoard.version
                boardIdRef.element = currentBoard.boardId
                // The label lets a matched link skip the followed-section fallback below, so each
                // link is added exactly once.
                linkLoop@ for (link in links) {
                    for (subsection in currentBoard.subsections) {
                        if (subsection.remoteid == link.remoteid) {
                            val linkTitle = link.title
                            val linkRemoveItem = ItemActionSheet.buildRemoveUndoItem(context, actionSheet,
                                    TextHelper.toDisplayText(linkTitle),
                                    R.string.remove_button, R.string.undo_button,
                                    onCheckChanged = { checked -> updateBoardSelection(selectedLinks, link, checked) })
                            actionSheet.addItem(linkRemoveItem)
                            continue@linkLoop
                        }
                    }
                    // Reached only when no subsection matched, so the link shows as a followed
                    // section instead of a removable one.
                    ItemActionSheet.addFollowedSection(context, actionSheet, sections, link)
                }
            }
        }

        /**
         * Checked adds the link and unchecked removes it, so selectedLinks holds exactly the links
         * currently ticked.
         */
        private fun updateBoardSelection(selectedLinks: MutableSet<FeedSectionLink>, link: FeedSectionLink, checked: Boolean) {
            if (checked) {
                selectedLinks.add(link)
            } else {
                selectedLinks.remove(link)
            }
        }
    }

    /**
     * Handles the board lookup for a section and builds the link items from the first result.
     */
    private class BoardResponseCallback(private val actionSheet: ActionSheet,
            private val boardIdRef: Ref.ObjectRef<String?>,
            private val section: Section, private val versionRef: Ref.IntRef,
            private val links: List<FeedSectionLink>, private val context: Context,
            private val item: FeedItem,
            private val selectedLinks: MutableSet<FeedSectionLink>,
            private val initialLinks: MutableSet<FeedSectionLink>,
            private val sectionsSet: MutableSet<Section>,
            private val firstFlagRef: Ref.BooleanRef,
            private val secondFlagRef: Ref.BooleanRef) : Consumer<BoardsResponse> {

        override fun accept(boardsResponse: BoardsResponse) {
            boardsResponse.let { handleResponse(it) }
        }

        fun handleResponse(response: BoardsResponse) {
            actionSheet.setLoadingVisible(false)
            // An empty result leaves tocSection null, so the version falls back to 0.
            val tocSection: TocSection? = response.results.firstOrNull()
            boardIdRef.element = section.boardId()
            versionRef.element = tocSection?.version ?: 0
            // Board editing is offered only when the version is not -1 and a board id exists; with
            // the fallback of 0 above, the version test alone never blocks it.
            ItemActionSheet.addSectionLinkItems(links, context, actionSheet, item, selectedLinks, initialLinks, sectionsSet, firstFlagRef, secondFlagRef, versionRef.element != -1 && boardIdRef.element != null)
        }
    }

    /**
     * Turns item feedback events into a snackbar or, for a muted source, a dialog that can undo
     * the mute.
     */
    private class ItemFeedbackObserver(private val view: View, private val activity: FlipboardActivity, private val session: UserSession) : Consumer<UserSession.ItemActionEvent> {
        override fun accept(actionEvent: UserSession.ItemActionEvent) {
            when (actionEvent.type) {
                UserSession.ItemActionType.DISINTEREST, UserSession.ItemActionType.OFF_TOPIC, UserSession.ItemActionType.REPORT_PAYWALL -> UiHelper.showSnackbarWithCallback(view, activity, R.string.thank_you_feedback, null)
                UserSession.ItemActionType.FLAGGED_ITEM -> UiHelper.showSnackbarWithCallback(view, activity, R.string.hidden_item_text_marked_inappropriate, null)
                UserSession.ItemActionType.MUTED_ITEM -> {
                    val title = StringFormatter.format(activity.getString(R.string.source_muted_title_format), actionEvent.item.sourceDomain)
                    val description = StringFormatter.format(activity.getString(R.string.source_muted_subtitle_format), actionEvent.item.sourceDomain)
                    val eduSheetDialog = EduSheetDialog.createWithText(activity, title, description)
                    eduSheetDialog.setPrimaryActionRes(R.string.hint_flip_directions_dismiss)
                    // Undo unmutes the domain and then emits UNMUTED_SOURCE so other listeners can
                    // restore the item.
                    eduSheetDialog.setSecondaryActionRes(R.string.undo_button) { unmuteSource(session, actionEvent) }
                    eduSheetDialog.showIfNotFinishing()
                }
                else -> {
                }
            }
        }

        private fun unmuteSource(session: UserSession, actionEvent: UserSession.ItemActionEvent) {
            session.unmuteSourceDomains(listOf(actionEvent.item.sourceDomain))
            session.itemActions.onNext(UserSession.ItemActionEvent(UserSession.ItemActionType.UNMUTED_SOURCE, actionEvent.item))
        }

    }

    class PinItemCallback(private val item: FeedItem, private val section: Section, private val activity: FlipboardActivity) : UserSession.ResultCallback {
        override fun onError() {
            UiUtils.showShortToastRes(activity, R.string.something_wrong_error_message)
        }

        override fun onSuccess() {
            // The flag flips only after the server confirms; on error the item keeps its old pin
            // state.
            item.pinned = !item.pinned
            if (item.pinned) {
                // The section records the pinned item id, and unpinning clears it.
                section.setPinnedItemId(item.id)
            } else {
                section.clearPinnedItemId()
            }
            UiUtils.showShortToastRes(activity, if (item.pinned) R.string.item_pin_message_success else R.string.item_unpin_message_success)
        }
    }
}
