/*
 * Builds a suspend block that dismisses the add-sources panel when it runs in a coroutine.
 */
package customfeed

import kotlinx.coroutines.CoroutineScope

internal fun ExpandLandingPageSuspend(
    presenter: CustomFeedPresenter,
): suspend CoroutineScope.() -> Unit = {
        presenter.viewModelFor.dismissAddSources()
}
