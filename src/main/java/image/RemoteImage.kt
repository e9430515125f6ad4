/*
 * Draws a remote picture through rememberRemotePainter, and a source's icon through ProfileImage.
 * RemoteImage only chooses between the loaded painter and a fixed-ratio placeholder box. The
 * loading, including the null and blank model check, happens in rememberRemotePainter.
 */
package image

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import flipboard.core.R
import images.ProfileImage
import images.rememberRemotePainter

/**
 * A picture from the network (a URL string or a content Uri). While it loads, a box of the
 * secondary surface colour (16:9) holds its place.
 */
@Composable
fun RemoteImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val painter = rememberRemotePainter(model)
    if (painter != null) {
        Image(painter, contentDescription, modifier, alignment, contentScale)
    } else {
        // The placeholder adds aspectRatio 16/9 to the caller's modifier, so a 320dp-wide slot
        // reserves 180dp of height. Once the painter arrives, the Image gets the modifier without
        // that ratio, so its height can change.
        Box(
            modifier
                .aspectRatio(16f / 9f)
                .background(colorResource(R.color.surface_secondary))
        )
    }
}

/** A source's (publisher's) icon, or the first letter of its name when it has none. */
@Composable
fun SourceAvatar(size: Dp, name: String, iconUrl: String?, modifier: Modifier = Modifier) {
    // circular = false gives ProfileImage's rounded square, whose corners are size/8; for example,
    // a 40dp icon gets 5dp corners.
    ProfileImage(size = size, name = name, imageUrl = iconUrl, circular = false, modifier = modifier)
}
