/*
 * Ties the sync-in-progress flag to a lifecycle owner, setting it to true while the owner is
 * started and false once it stops.
 */
package ats.helper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class SyncFiltersObserver : DefaultLifecycleObserver {
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        LRAtsManagerHelper.setSyncInProgress(false)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        LRAtsManagerHelper.setSyncInProgress(true)
    }
}
