/*
 * Maps any upstream value to a single sync outcome. When the user session has pending state, it
 * starts the state change and waits for the first status other than started. Otherwise it reports
 * at once that no sync is needed.
 */
package flipboard.gui.board

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.ObservableSource
import app.math.RxUtils
import io.reactivex.rxjava3.functions.Function
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import java.util.concurrent.TimeUnit

/**
 * Triggers a pending user state sync and waits up to 5 seconds for it to leave the started state.
 */
internal object WaitForSyncFunction : Function<Any, ObservableSource<out UserSession.SyncStatus>> {

    override fun apply(value: Any): ObservableSource<out UserSession.SyncStatus> {
        val userSession = FlipboardManager.Companion.`INSTANCE`.getUser()
        val syncResult: Maybe<UserSession.SyncStatus>
        if (userSession.pendingState != null) {
            userSession.runStateChangeWithTimeout(null, 0)
            val syncStatuses = userSession.stateListeners.asObservable().filter(IsNotSyncStartedPredicate)
            // firstElement ends the wait at the first matching status. If none arrives within 5
            // seconds, the result fails with a timeout error.
            syncResult = RxUtils.observeOnMain(RxUtils.subscribeOnIo(syncStatuses)).firstElement().timeout(5, TimeUnit.SECONDS)
        } else {
            syncResult = Maybe.just(UserSession.SyncStatus.SYNC_NOT_REQUIRED)
        }
        return syncResult.toObservable()
    }
}
