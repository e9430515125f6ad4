package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.flipboard.data.models.Mention

/**
 * Header sheet item content.
 */
internal class HeaderSheetItemContent(
    private val item: CommentItem,
    private val sheetContextAllowsCommenting: Boolean,
    private val presenter: CommentaryPresenter
) : (LazyItemScope, Composer, Int) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(page: LazyItemScope, composer: Composer, varChanged: Int) {
        // Bit 16 set with bit 1 clear means the inputs are unchanged; skip while the composer
        // allows it.
        if ((varChanged and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2138319902,
                    varChanged,
                    -1,
                    "com.flipboard.commentary.CommentaryPresenter.headerSheetContent.<anonymous> (CommentaryPresenter.kt:423)"
                )
            }
            // The header shows the context item, not the wrapping CommentItem.
            val contextItem = item.contextItem

            // Rebuilt only when presenter or item changes, so the header gets a stable callback.
            composer.startReplaceGroup(-1633490746)
            val mentionClickChanged = composer.changedInstance(presenter) or composer.changedInstance(item)
            var mentionClickAction = composer.rememberedValue()
            if (mentionClickChanged || mentionClickAction == Composer.Empty) {
                mentionClickAction = { mention: Mention -> onMentionSelected(presenter, item, mention) }
                composer.updateRememberedValue(mentionClickAction)
            }
            composer.endReplaceGroup()

            CommentaryHeaderViews.contextStatusHeader(
                contextItem,
                sheetContextAllowsCommenting,
                mentionClickAction as (Mention) -> Unit,
                composer,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Resolves the mention against the section links of the context item.
     */
    private fun onMentionSelected(
        presenter: CommentaryPresenter,
        item: CommentItem,
        mention: Mention
    ) {
        presenter.onMentionSelected(mention, item.contextItem.sectionLinks)
    }
}
