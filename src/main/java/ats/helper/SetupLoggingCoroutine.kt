package ats.helper

import kotlinx.coroutines.CoroutineScope

/**
 * Removes the "logs" folder inside the app's files directory.
 */
internal class SetupLoggingCoroutine : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With no context the path becomes "null/logs/"; with no storage nothing is deleted.
        getStorage()?.deleteFolder("${getContext()?.filesDir?.absolutePath}/logs/")
    }
}
