/*
 * Passes any sync status other than started, letting a stream wait for a sync outcome.
 */
package flipboard.gui.board

import io.reactivex.rxjava3.functions.Predicate
import flipboard.service.UserSession

internal object IsNotSyncStartedPredicate : Predicate<UserSession.SyncStatus> {

    override fun test(status: UserSession.SyncStatus): Boolean {
        return status !== UserSession.SyncStatus.SYNC_STARTED
    }
}
