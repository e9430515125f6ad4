package flipboard.gui.board

import Zc.h_2
import Zc.o_2
import app.math.RxUtils
import cd.f_2
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import java.util.concurrent.TimeUnit

/**
 * Triggers a pending user state sync and waits up to 5 seconds for it to leave the started state.
 */
internal object WaitForSyncFunction : f_2<Any, o_2<out UserSession.SyncStatus>> {

    override fun apply(it: Any): o_2<out UserSession.SyncStatus> {
        val userSession = FlipboardManager.Companion.`INSTANCE`.getUser()
        val h: h_2<UserSession.SyncStatus>
        // A sync runs only when state changes are pending; otherwise SYNC_NOT_REQUIRED is emitted
        // at once.
        if (userSession.pendingState != null) {
            userSession.runStateChangeWithTimeout(null, 0)
            val l = userSession.stateListeners.asObservable().filter(IsNotSyncStartedPredicate)
            // Listens on IO, delivers on main, and gives up after 5 seconds.
            h = RxUtils.observeOnMain(RxUtils.subscribeOnIo(l)).J().k(5, TimeUnit.SECONDS)
        } else {
            h = h_2.e(UserSession.SyncStatus.SYNC_NOT_REQUIRED)
        }
        return h.o()
    }
}
