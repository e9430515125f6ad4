package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Sticky header content.
 */
internal class StickyHeaderContent(
    private val item: CommentItem
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override operator fun invoke(page: LazyItemScope, index: Int, composer: Composer, varChanged: Int) {
        // 0x81 masks the force bit 1 and bit 128; 128 means unchanged, so the header may be
        // skipped when allowed.
        if ((varChanged and 0x81) == 128 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1575750253,
                    varChanged,
                    -1,
                    "com.flipboard.commentary.CommentaryPresenter.headerSheetContent.<anonymous> (CommentaryPresenter.kt:433)"
                )
            }
            // Only the context item is read; page and index are not used.
            CommentaryHeaderViews.contextItemHeader(
                contextItem = item.contextItem,
                composable = composer,
                changed = 0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
