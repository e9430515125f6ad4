/*
 * Loads network images into Compose painters with Coil's image loader and draws them with
 * fallbacks. rememberRemotePainter is the shared path: it starts a load keyed on the model, keeps
 * the result as state, and returns null until a bitmap exists. Every composable here branches on
 * that null to choose between the picture and its placeholder, which is a coloured box, an initial
 * letter or an icon. initialOf supplies the letter for ProfileImage.
 */
package images

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import flipboard.core.R
import java.util.Locale

/*
 * Images loaded from the network (avatars, magazine covers, link thumbnails), through the app's
 * image loader. Until an image has arrived, or when it cannot be had, a placeholder is drawn.
 */

/**
 * The picture at [model] (a URL string or a Uri), or null while it loads or when it failed or
 * there is none.
 */
@Composable
fun rememberRemotePainter(model: Any?): Painter? {
    val context = LocalContext.current
    // produceState reruns the loader in a new coroutine whenever model changes and cancels the old
    // one. The state itself is remembered outside the key, so a previous bitmap stays in place
    // until the new load assigns its result.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, model) {
        // Null and blank strings give null without any request, so the caller shows its
        // placeholder. Any other model, such as a Uri, is passed to Coil unchanged.
        value = if (model == null || (model is String && model.isBlank())) null else loadBitmap(context, model)
    }
    // A new BitmapPainter wraps the same remembered bitmap on each recomposition; only the bitmap
    // is held in state.
    return bitmap?.let { BitmapPainter(it) }
}

/**
 * Suspends until Coil finishes the request. Any result that is not a SuccessResult, such as an
 * error, gives null.
 */
private suspend fun loadBitmap(context: Context, model: Any): ImageBitmap? {
    // allowHardware(false) makes Coil decode into an ordinary software bitmap instead of a
    // hardware one.
    val request = ImageRequest.Builder(context)
        .data(model)
        .allowHardware(false)
        .build()
    val result = context.imageLoader.execute(request) as? SuccessResult ?: return null
    // toBitmap turns whatever drawable Coil returned into a Bitmap at the drawable's intrinsic
    // size, and asImageBitmap wraps it for Compose.
    return result.drawable.toBitmap().asImageBitmap()
}

/** A network image; nothing is drawn in its place until it has loaded. */
@Composable
fun FlipImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val painter = rememberRemotePainter(url)
    if (painter != null) {
        Image(painter, contentDescription, modifier, alignment, contentScale)
    } else {
        // This box adds no aspect ratio, unlike RemoteImage's placeholder, so it only takes up
        // space when the caller's modifier gives it a size.
        Box(modifier.background(colorResource(R.color.surface_secondary)))
    }
}

/**
 * A person's picture, in a circle (or a rounded square when not [circular]); with no picture, the
 * first letter of [name] on a plain disc.
 */
@Composable
fun ProfileImage(
    size: Dp,
    name: String?,
    imageUrl: String?,
    circular: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The corner radius scales with the size; for example, a 48dp square gets 6dp corners.
    val shape = if (circular) CircleShape else RoundedCornerShape(size / 8)
    val painter = rememberRemotePainter(imageUrl)
    // The clip and background sit on the outer box, so the picture and the letter fallback are
    // both cut to the same shape over the same backdrop.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(colorResource(R.color.surface_secondary)),
        contentAlignment = Alignment.Center,
    ) {
        if (painter != null) {
            // name doubles as the content description. Crop fills the whole square, so the clipped
            // shape shows no empty edges.
            Image(painter, name, Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            // The font size is 45% of the box's dp value, taken as sp; for example, a 40dp box
            // gives an 18sp letter.
            Text(
                text = initialOf(name),
                color = colorResource(R.color.text_primary),
                fontSize = (size.value * 0.45f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** A user's avatar in a circle; see [ProfileImage]. */
@Composable
fun AvatarImage(size: Dp, userName: String?, imageUrl: String?, modifier: Modifier = Modifier) {
    // This is the same as ProfileImage with its default circle; only the name parameter is
    // renamed.
    ProfileImage(size = size, name = userName, imageUrl = imageUrl, circular = true, modifier = modifier)
}

/**
 * A small round image with a border; with no image, [placeholderIconRes] tinted [iconTint] on
 * [backgroundColor].
 */
@Composable
fun CircleIconImage(
    size: Dp,
    imageUrl: String?,
    placeholderIconRes: Int,
    iconTint: Color,
    backgroundColor: Color,
    borderColor: Color,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val painter = rememberRemotePainter(imageUrl)
    // border comes before background in the chain, so the border is drawn over the background and
    // the image. clickable is added last and only when onClick is non-null, so a null onClick
    // leaves the circle with no click handling or ripple.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .border(1.dp, borderColor, CircleShape)
            .background(backgroundColor)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it },
        contentAlignment = Alignment.Center,
    ) {
        if (painter != null) {
            // A null content description marks the picture as decorative for accessibility.
            Image(painter, null, Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            // The icon is inset by a sixth of the size on each side; for example, a 36dp circle
            // leaves a 6dp margin around it.
            Icon(
                painterResource(placeholderIconRes),
                contentDescription = null,
                tint = iconTint,
                modifier = Modifier.padding(size / 6),
            )
        }
    }
}

/**
 * Trims first, so leading spaces never make the initial a blank; " zed" gives "Z". Null, empty and
 * all-whitespace names give "". Uppercasing follows the device's default locale.
 */
internal fun initialOf(name: String?): String =
    name?.trim()?.firstOrNull()?.toString()?.uppercase(Locale.getDefault()) ?: ""
