package flipboard.gui.board

import cd.h_2
import flipboard.service.UserSession

internal object IsNotSyncStartedPredicate : h_2<UserSession.SyncStatus> {

    override fun test(it: UserSession.SyncStatus): Boolean {
        // Lets through every status except SYNC_STARTED, so the wait ends on completion or
        // failure.
        return it !== UserSession.SyncStatus.SYNC_STARTED
    }
}
