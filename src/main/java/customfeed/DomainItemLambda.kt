/*
 * Builds a one-row composable for a domain source, with a fixed domain icon beside the domain
 * name, uppercased and kept to one line. The name turns white while the followed state is true and
 * is otherwise secondary-coloured; because that state is read inside the lambda, changing it
 * recomposes the row.
 */
package customfeed

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import flipboard.core.R
import java.util.Locale
import app.typography.AppTypography

internal fun DomainItemLambda(
  name: String,
  isFollowed: MutableState<Boolean>,
): @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(
        painterResource(R.drawable.ic_filter_source_domain),
        null,
        Modifier.size(16.dp),
        colorResource(com.flipboard.ui.core.R.color.text_primary),
      )
      // Locale.ROOT keeps the uppercasing the same on every device; a Turkish locale, for example,
      // would turn 'i' into a dotted capital.
      Text(
        name.uppercase(Locale.ROOT),
        Modifier.padding(start = 4.dp),
        color = if (isFollowed.value == true) Color.White
        else colorResource(com.flipboard.ui.core.R.color.text_secondary),
        maxLines = 1,
        style = AppTypography.Title.label,
      )
    }
}
