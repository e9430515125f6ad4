/*
 * Compose views for a flip entry and its count label. FlipsItem looks up the magazine and author
 * links from the commentary's section links on each composition. It then shows a row whose outer
 * tap reports the magazine link and whose byline tap reports the author link, both through the
 * same callback. The two private helpers drop the tap when the matching link is absent, so the
 * callback only ever receives a non-null link.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.feed.data.findAuthorSectionLink
import app.feed.data.findMagazineSectionLink
import app.typography.Typography
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R

@Composable
fun FlipsCountDisplay(count: Int) {
    // The singular string is used only for exactly one; for example 0 and 5 both take the multiple
    // format.
    val formattedText = stringResource(
        if (count != 1) R.string.reflips_multiple_inline_format else R.string.reflip_single_inline_format,
        count
    )
    itemCountsText(formattedText)
}

@Composable
fun FlipsItem(commentary: Commentary, onLinkSelected: (ValidSectionLink) -> Unit) {
    // Both lookups stay null when the commentary has no section links.
    val authorLink = commentary.sectionLinks?.let { findAuthorSectionLink(it) }
    val magazineLink = commentary.sectionLinks?.let { findMagazineSectionLink(it) }

    Row(modifier = Modifier
        .clickable { notifyPrimaryLinkSelected(magazineLink, onLinkSelected) }
        .background(colorResource(com.flipboard.ui.core.R.color.surface_primary))
        .fillMaxWidth()) {

        val magazineTile = magazineLink?.image?.largestUrl
        // Without a tile URL, a 48dp spacer holds the place of the image before the text column.
        if (magazineTile == null) {
            Spacer(Modifier.size(48.dp))
        } else {
            // Padding comes before clip and size, so the image is a 48dp rounded square inside a
            // 16dp margin, 80dp wide overall.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(magazineTile)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .padding(16.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .size(48.dp),
                contentScale = ContentScale.Crop
            )
        }

        Column(modifier = Modifier.padding(vertical = 8.dp).align(Alignment.CenterVertically)) {
            Text(
                text = magazineLink?.title ?: "",
                color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                style = Typography.LabelStyles.labelSmall
            )
            // This inner clickable takes taps on the byline itself, so they report the author link
            // rather than the outer row's magazine link.
            Box(modifier = Modifier
                .clickable { notifySecondaryLinkSelected(authorLink, onLinkSelected) }
                .fillMaxWidth()) {
                Text(
                    text = stringResource(R.string.toc_magazine_byline_lowercase, commentary.authorDisplayName ?: ""),
                    color = colorResource(com.flipboard.ui.core.R.color.text_secondary),
                    style = Typography.TextStyles.bodyBoldText
                )
            }
        }
    }
}

/**
 * Does nothing when the magazine link is null.
 */
private fun notifyPrimaryLinkSelected(magazineLink: ValidSectionLink?, onLinkSelected: (ValidSectionLink) -> Unit) {
    magazineLink?.let {
        onLinkSelected(magazineLink)
    }
}

/**
 * Does nothing when the author link is null.
 */
private fun notifySecondaryLinkSelected(authorLink: ValidSectionLink?, onLinkSelected: (ValidSectionLink) -> Unit) {
    authorLink?.let {
        onLinkSelected(authorLink)
    }
}
