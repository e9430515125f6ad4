/*
 * Holds composable lambdas for the magazine picker: a plain search title, a search icon, and a
 * centered message for when a lazy list has no results. The icon reuses the search title string as
 * its content description, so the icon and the text version announce the same words. Each lambda
 * is created once along with the object, but its strings and colors are read from resources each
 * time it is composed.
 */
package app.flip.compose

import androidx.compose.material.icons.filled.Search
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.typography.Typography
import flipboard.core.R
import com.flipboard.ui.core.R as UiR

/**
 * Compose content components for SelectMagazinesScreen.
 */
internal object SelectMagazinesComposables {

    val searchTitleContent: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.add_more_search_title),
                style = TextStyle(
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                ),
            )
        }

    /**
     * Draws no visible text; screen readers get the title string from the content description
     * instead.
     */
    val searchTitleWithIconContent: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = stringResource(R.string.add_more_search_title),
                tint = colorResource(UiR.color.text_primary),
            )
        }

    /**
     * Its receiver is LazyItemScope, so it can only be invoked inside a lazy list item.
     */
    val noResultsContent: @Composable LazyItemScope.() -> Unit =
        {
            Box(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                // The alignment comes from the Box scope, and because the Box fills the width
                // inside 8dp padding, the message sits centered across the row.
                Text(
                    text = stringResource(R.string.no_results),
                    modifier = Modifier.align(Alignment.Center),
                    style = Typography.TextStyles.captionMediumText,
                    color = colorResource(UiR.color.text_tertiary),
                )
            }
        }
}
