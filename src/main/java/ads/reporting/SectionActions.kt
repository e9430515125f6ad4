/*
 * Entry points for section editing: choosing which edit UI a section gets, and attaching a newly
 * followed topic to the user's boards built on it. The board step is an Rx chain whose
 * subscription is not kept. It fetches the boards, keeps the matching ones, updates each of them,
 * then logs and notifies once per board.
 */
package ads.reporting

import app.math.RxUtils
import app.rx.ApiSubscriber
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.service.FlipboardManager
import flipboard.service.BoardRequest
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import flipboard.toolbox.usage.UsageEvent.MethodEventData

object SectionActions {

    /**
     * Opens the edit options of an editable section: the magazine menu when the section is one of
     * the user's magazines, the customize sheet otherwise.
     */
    @JvmStatic
    fun showSectionOptions(flipboardActivity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String) {
        // A section counts as a magazine only if its magazineTarget is found among the user's
        // magazines. A null result sends it to the customize sheet.
        val magazine = FlipboardManager.instance.user.findMagazine(section.tocSection.magazineTarget)
        if (magazine != null) {
            showMagazineMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        } else {
            BoardCustomizePresenter.show(flipboardActivity, section, navMethod, navFrom)
        }
    }
}

/**
 * After a topic is followed, adds it to each of the user's boards whose root topic is that topic,
 * and logs one associate_board event per board (with navFrom). Listeners of each changed board
 * hear a BoardRequest.
 */
fun addSectionToMatchingBoards(section: Section, navFrom: String) {
    val manager = FlipboardManager.instance
    val client = manager.contentService
    // The board list is fetched once. Boards whose root topic is another section, or that have no
    // board id, are dropped, so following a topic that no board is built on changes nothing. Each
    // match is updated with its own version, and the board is mapped back so that later steps know
    // which one changed. flatMap lets these updates finish in any order.
    RxUtils.subscribeOnIo(client.boards())
        .flatMap { response ->
            Observable.fromIterable(response.results.filter { it.rootTopic?.remoteid == section.remoteId && it.boardId != null })
        }
        .flatMap { board ->
            client.flapApi().updateBoardAddSection(board.boardId, section.remoteId, board.version)
                .map { board }
        }
        .doOnNext { board ->
            UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, board.remoteid)
                .set(UsageEvent.CommonEventData.target_id, section.remoteId)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
            // This runs only after the board's update succeeded, once per board. An error in any
            // update ends the whole chain and goes to the ApiSubscriber.
            UserSession.taskQueue.emit(BoardRequest(manager.user, board.remoteid))
        }
        .subscribe(ApiSubscriber())
}
