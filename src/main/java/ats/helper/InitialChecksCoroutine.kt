/*
 * Needs a main-thread dispatcher, because Lifecycle observers may only be added and removed on the
 * main thread.
 */
package ats.helper

import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope

/**
 * Runs on the main thread once initialization has started: watches the app's process lifecycle
 * with [LRAtsManagerHelper.syncFiltersObserver], so a bloom filter sync counts as in progress
 * only while the app is in the foreground.
 */
internal class InitialChecksCoroutine : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The process lifecycle covers the whole app rather than one activity, so it reads as
        // foreground while any activity is started.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        // Removing first keeps one registration when the SDK is initialized again.
        lifecycle.removeObserver(LRAtsManagerHelper.syncFiltersObserver)
        // When it is added, the observer at once receives the events up to the lifecycle's current
        // state.
        lifecycle.addObserver(LRAtsManagerHelper.syncFiltersObserver)
    }
}
