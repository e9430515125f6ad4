/*
 * Builds a composable row for an RSS feed, with a 24 dp circular icon on the rss_orange colour
 * beside a title and an optional subtitle. The texts turn white while isSelected is true; because
 * the state is read inside the lambda, a change to it recomposes the row.
 */
package customfeed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import flipboard.core.R
import images.CircleIconImage
import app.typography.AppTypography

internal fun RssFeedItemLambda(
  profileId: String?,
  onItemSelected: Function1<Boolean, Unit>,
  isSelected: MutableState<Boolean>,
  title: String,
  subtitle: String?,
): @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Only the icon takes taps, and it passes the selection value as it stands at the tap, not a
      // toggled one, so working out the new state is left to onItemSelected.
      CircleIconImage(
        size = 24.dp,
        imageUrl = profileId,
        placeholderIconRes = R.drawable.ic_rss_feed,
        iconTint = Color.White,
        backgroundColor = colorResource(R.color.rss_orange),
        borderColor = Color.White,
        onClick = { onItemSelected(isSelected.value) },
      )
      Column(Modifier.padding(start = 8.dp, end = 16.dp)) {
        Text(
          title,
          color = if (isSelected.value == true) Color.White
          else colorResource(com.flipboard.ui.core.R.color.text_primary),
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = AppTypography.Title.item,
        )
        // A null subtitle leaves only the title, which the row centres vertically against the
        // icon.
        if (subtitle != null) {
          Text(
            subtitle,
            color = if (isSelected.value == true) Color.White
            else colorResource(com.flipboard.ui.core.R.color.text_secondary),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTypography.Body.secondary,
          )
        }
      }
    }
}
