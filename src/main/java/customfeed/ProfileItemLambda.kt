/*
 * Builds a composable row for a profile, with a 38 dp circular image beside a column holding the
 * profile id and, when present, a bio line. Both texts switch to white while the followed state is
 * true and otherwise use the primary and secondary text colours; reading that state inside the
 * lambda makes a follow change recompose the row.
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
import com.flipboard.ui.core.R
import images.ProfileImage
import app.typography.AppTypography

internal fun ProfileItemLambda(
  profileId: String,
  followedByText: String?,
  bio: String?,
  isFollowed: MutableState<Boolean>,
): @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      ProfileImage(
        size = 38.dp,
        name = profileId,
        imageUrl = followedByText,
        circular = true,
      )
      Column(Modifier.padding(start = 4.dp, end = 16.dp)) {
        Text(
          profileId,
          color = if (isFollowed.value == true) Color.White
          else colorResource(R.color.text_primary),
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = AppTypography.Title.item,
        )
        // With a null bio the column holds only the id, which the row then centres vertically
        // against the image.
        if (bio != null) {
          Text(
            bio,
            color = if (isFollowed.value == true) Color.White
            else colorResource(R.color.text_secondary),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTypography.Body.secondary,
          )
        }
      }
    }
}
