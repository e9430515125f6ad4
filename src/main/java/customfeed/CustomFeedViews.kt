/*
 * Composable rows for the custom feed screens: a link field for an RSS feed whose look follows a
 * FeedLoadState, and a two-label switch between Following and Recommended. Both hold no state of
 * their own. The text, the load state and the chosen label come from the caller, and edits and
 * taps only go back through the callbacks. The caller must recompose with new values for anything
 * on screen to change.
 */
package customfeed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R

/** Rows of the add-sources screen of the custom feed builder. */
object CustomFeedViews {

    /**
     * The field where an RSS feed's link is typed, with the progress of adding it ([loadState]):
     * a spinner while the server looks at the link, its message when that failed.
     */
    @Composable
    fun AddRssEntryItem(
        modifier: Modifier,
        loadState: FeedLoadState,
        text: String,
        onTextChanged: (String) -> Unit,
    ) {
        Column(modifier = modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled while loadState is Loading, so the link cannot be edited while its
                // request is running. weight(1f) gives the field all the row's width left over
                // after the spinner.
                OutlinedTextField(
                    value = text,
                    onValueChange = onTextChanged,
                    singleLine = true,
                    placeholder = { Text("https://example.com/feed.xml") },
                    enabled = loadState != FeedLoadState.Loading,
                    modifier = Modifier.weight(1f),
                )
                // Only Loading adds the spinner; InitialDisplay and Error show the field alone in
                // the row.
                if (loadState == FeedLoadState.Loading) {
                    CircularProgressIndicator(modifier = Modifier.padding(start = 8.dp).size(24.dp))
                }
            }
            // Error is the only state that carries a message, and the smart cast lets
            // loadState.message be read here; the message goes under the row, not beside the
            // field.
            if (loadState is FeedLoadState.Error) {
                Text(
                    text = loadState.message,
                    color = colorResource(flipboard.core.R.color.brand_red),
                    style = MaterialTheme.typography.caption,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

/**
 * Two labels side by side, "Following" and "Recommended", the chosen one in bold; tapping one
 * reports whether "Following" is now chosen.
 */
@Composable
fun FollowingOrRecommendedTextSwitch(followingSelected: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each label reports a fixed value rather than flipping the current one, so tapping the
        // label that is already chosen calls onChange again with the same value.
        SwitchLabel("Following", followingSelected) { onChange(true) }
        SwitchLabel("Recommended", !followingSelected) { onChange(false) }
    }
}

/**
 * One tappable label: the chosen one is bold in the primary text color, the other is normal weight
 * in the secondary color.
 */
@Composable
private fun SwitchLabel(text: String, selected: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area around the text also takes taps.
    Text(
        text = text,
        color = colorResource(if (selected) R.color.text_primary else R.color.text_secondary),
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}
