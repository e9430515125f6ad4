/*
 * A suspend function object that is handed to launch as its block; it ignores the scope and only
 * calls LRAtsManagerHelper.refreshConsent.
 */
package ats.helper

import kotlinx.coroutines.CoroutineScope

/**
 * Brings the consent record (type and value sent with envelope requests) up to date with the
 * stored consent strings and the current legal rule.
 */
internal class ConsentRefreshCoroutine : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        LRAtsManagerHelper.refreshConsent()
    }
}
