/*
 * Keeps fixed composable lambdas as properties of one object, so every caller gets the same
 * instances: a search icon and title text built from one string resource, and a hint line for an
 * RSS link field.
 */
package customfeed

import androidx.compose.material.icons.filled.Search
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import flipboard.core.R
import app.typography.AppTypography

internal object CustomFeedViewsComposables {
  /**
   * The title string doubles as the icon's content description, so screen readers read the same
   * words the title shows.
   */
  val iconTitleLambda: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Search,
      stringResource(R.string.add_more_search_title),
      tint = colorResource(com.flipboard.ui.core.R.color.text_primary),
    )
  }

  val titleTextLambda: @Composable () -> Unit = {
    Text(
      stringResource(R.string.add_more_search_title),
      style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    )
  }

  private val buttonLambda: @Composable () -> Unit = {
    FollowingOrRecommendedTextSwitch(true, {})
  }

  val rssLinkLambda: @Composable () -> Unit = {
    Text(
      "enter RSS link here",
      color = colorResource(com.flipboard.ui.core.R.color.text_secondary),
      style = AppTypography.Body.input,
    )
  }
}
