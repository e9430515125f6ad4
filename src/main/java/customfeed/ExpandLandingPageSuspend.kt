package customfeed

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that dismisses the add-sources view; the scope argument is unused.
 */
internal class ExpandLandingPageSuspend(
    private val presenter: CustomFeedPresenter,
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        presenter.viewModelFor.dismissAddSources()
    }
}
