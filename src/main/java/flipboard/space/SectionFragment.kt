package flipboard.space

import android.os.Parcelable
import android.view.View
import app.ads2.CrashReporter
import app.ads2.UiHelper
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import flipboard.core.R
import flipboard.gui.TouchLockSwipeRefreshLayout
import flipboard.service.Section

class SectionFragment {

    /**
     * What the subsections bar of a section screen keeps while its view is gone: the scroll
     * position of its list, restored when the bar is bound again.
     */
    class SubsectionsBarState {
        var layoutManagerState: Parcelable? = null
    }

    /** What a space's header (SpaceHeaderView) asks of the screen that shows the space. */
    interface Callback {
        /** Opens [section], the space's info section, over the space. */
        fun openSection(section: Section)
    }

    object ActiveItemFilter : Predicate<Section.FeedLoadResult> {
        /**
         * Passes only results whose isCompleted is false, so completed results are filtered out of
         * the stream.
         */
        override fun test(value: Section.FeedLoadResult) = !value.isCompleted
    }

    class RefreshingConsumer(private val refreshLayout: TouchLockSwipeRefreshLayout) : Consumer<Section.FeedLoadResult> {
        override fun accept(sectionItemEvent: Section.FeedLoadResult) {
            // Only LoadingEvent turns the spinner on; DoneEvent and ErrorEvent both turn it off so
            // a failed load never leaves it spinning. Any other event type leaves the current
            // state unchanged.
            when (sectionItemEvent) {
                is Section.FeedLoadResult.LoadingEvent -> refreshLayout.isRefreshing = true
                is Section.FeedLoadResult.DoneEvent, is Section.FeedLoadResult.ErrorEvent -> refreshLayout.isRefreshing = false
                else -> {}
            }
        }
    }

    class ErrorEventConsumer(
            private val view: View,
            private val fragment: SectionFragment
    ) : Consumer<Section.FeedLoadResult.ErrorEvent> {
        override fun accept(errorEvent: Section.FeedLoadResult.ErrorEvent) {
            UiHelper.showSnackbar(
                    view,
                    view.context,
                    R.string.something_wrong_error_message,
                    -1)
            // The snackbar is shown even when error is null; only a non-null error is sent to
            // CrashReporter.
            errorEvent.error?.let {
                CrashReporter.logException(it, "Error occurred during feed processing")
            }
        }
    }
}
