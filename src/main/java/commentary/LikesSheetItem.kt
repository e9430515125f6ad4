/*
 * Produces lazy list content for the likes header. It counts likes.value, so the header recomposes
 * when that state changes.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.flipboard.data.models.Commentary
import kotlin.Unit

internal fun LikesSheetItem(
    likes: State<List<Commentary>>
): @Composable LazyItemScope.() -> Unit = {
        LikesHeader(likes.value.size)
}
