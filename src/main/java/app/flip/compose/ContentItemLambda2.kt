package app.flip.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Item content for a lazy list that shows one item row for the given source; the item scope itself
 * is not used.
 */
internal class ContentItemLambda2(
    private val source: FlipSource,
    private val onClick: () -> Unit
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope) {
        showItemRow(
            ItemRowLambda(source, onClick)
        )
    }
}
