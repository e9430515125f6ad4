/*
 * Compose icon and action buttons built on Material IconButton and Button. The vector forms lead
 * to the painter forms: VectorIconButton calls PlainIconButton, and RoundIconButton turns its
 * vector into a remembered painter for RoundPainterButton, so a change to the called form shows in
 * both. A disabled look comes from an alpha of 0.38, applied either to the tint or to the whole
 * button. A loading state swaps the content for a spinner and turns off clicks. IconButtons.show
 * combines the round, rounded-square and loading forms in one call, taking its sizes as floats in
 * dp.
 */
package button

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import flipboard.core.R

/*
 * Icon buttons of the compose screens: plain ones in a toolbar, round ones with a filled
 * background, and a text button that shows progress while its action runs.
 */

/** A vector icon as a button, without background. */
@Composable
fun PlainIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = LocalContentColor.current,
    contentDescription: String? = null,
) {
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // When disabled, copy sets the tint's alpha to 0.38 whatever alpha the tint had before, so
        // opaque black becomes black at 38%.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = if (enabled) tint else tint.copy(alpha = 0.38f),
        )
    }
}

/** A vector icon as a button, without background; see [PlainIconButton]. */
@Composable
fun VectorIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = LocalContentColor.current,
) {
    // No content description is passed on, so the icon has none for screen readers.
    PlainIconButton(icon, onClick, modifier, enabled, tint)
}

/**
 * A round button of [buttonSize] on [backgroundColor], showing [icon] at [iconSize] inside
 * [iconPadding].
 */
@Composable
fun RoundIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Transparent,
    buttonSize: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    iconPadding: Dp = 8.dp,
    enabled: Boolean = true,
    tint: Color = LocalContentColor.current,
) {
    // rememberVectorPainter keeps the same painter across recompositions for as long as the icon
    // stays the same.
    RoundPainterButton(rememberVectorPainter(icon), onClick, modifier, backgroundColor, buttonSize, iconSize, iconPadding, enabled, tint)
}

/** [RoundIconButton] with a painter (a drawable resource) in place of a vector icon. */
@Composable
fun RoundPainterButton(
    painter: Painter,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Transparent,
    buttonSize: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    iconPadding: Dp = 8.dp,
    enabled: Boolean = true,
    tint: Color = LocalContentColor.current,
) {
    // The caller's modifier comes first, then the size, circle clip, background and fade. Because
    // the alpha is on the Box, a disabled button fades its background and icon together, to 38%
    // opacity.
    Box(
        modifier = modifier
            .size(buttonSize)
            .clip(CircleShape)
            .background(backgroundColor)
            .alpha(if (enabled) 1f else 0.38f),
        contentAlignment = Alignment.Center,
    ) {
        // enabled also goes to the IconButton, so a disabled button is both faded and unclickable.
        IconButton(onClick = onClick, enabled = enabled) {
            // Padding comes before size, so with the defaults the icon is 24 dp with 8 dp around
            // it, 40 dp in all; the description is always null, so screen readers get no label.
            Icon(
                painter = painter,
                contentDescription = null,
                tint = tint,
                modifier = Modifier.padding(iconPadding).size(iconSize),
            )
        }
    }
}

/**
 * The labelled action button of a top bar: [text] on the brand colour; while [loading], a small
 * spinner in its place and no clicks.
 */
@Composable
fun LabelButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Clicks are off while loading even when enabled is true; the default disabled colours then
    // apply, because only the enabled colours are set here.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled && !loading,
        shape = RoundedCornerShape(4.dp),
        elevation = null,
        colors = ButtonDefaults.buttonColors(
            backgroundColor = colorResource(R.color.brand_red),
            contentColor = Color.White,
        ),
    ) {
        if (loading) {
            // The spinner replaces the label rather than sitting over it.
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text = text, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/**
 * A drawable resource as a button of [modifier]'s size; [padding] insets the icon, [alpha] fades
 * it.
 */
@Composable
fun flIconButtonRes(
    iconRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    padding: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    alpha: Float = 1f,
    contentDescription: String? = null,
) {
    // Only modifier sets the button's size; padding is a separate modifier for the icon, and the
    // fade is added to it, so alpha fades the icon but not the ripple.
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            tint = tint,
            modifier = padding.alpha(alpha),
        )
    }
}

/** A painter as a button [size] large, the icon [width] wide. */
@Composable
fun flPainterIconButton(
    painter: Painter,
    onClick: () -> Unit,
    size: Dp = 48.dp,
    width: Dp = 24.dp,
    tint: Color = LocalContentColor.current,
    modifier: Modifier = Modifier,
) {
    // size sets the button and width sets the icon, which is square, width by width; the defaults
    // give a 24 dp icon in a 48 dp button.
    IconButton(onClick = onClick, modifier = modifier.size(size)) {
        Icon(painter = painter, contentDescription = null, tint = tint, modifier = Modifier.size(width))
    }
}

/** The icon buttons of the compose screens, as one call. */
object IconButtons {

    /**
     * A round button of [size] on [background] showing [icon] in [tint] ([iconPadding] dp inside
     * the button), or a spinner while [loading]; [cornerRadius] above 0 makes it a rounded square.
     */
    @Composable
    fun show(
        icon: ImageVector,
        onClick: () -> Unit,
        contentDescription: String? = null,
        background: Color,
        size: Dp,
        iconPadding: Float = 0f,
        cornerRadius: Float = 0f,
        loading: Boolean = false,
        modifier: Modifier? = null,
        tint: Color = Color.Unspecified,
    ) {
        // Any positive cornerRadius, even 0.5, gives a rounded square; 0 or a negative value gives
        // a circle.
        val shape = if (cornerRadius > 0f) RoundedCornerShape(cornerRadius.dp) else CircleShape
        // The caller's modifier, or an empty one when it is null, is followed by the size, clip
        // and background; clicks are off while loading.
        IconButton(
            onClick = onClick,
            enabled = !loading,
            modifier = (modifier ?: Modifier).size(size).clip(shape).background(background, shape),
        ) {
            if (loading) {
                // The spinner is half the button size, so a 40 dp button gets a 20 dp spinner; an
                // Unspecified tint falls back to the surrounding content colour, as it does for
                // the icon below.
                CircularProgressIndicator(
                    modifier = Modifier.size(size / 2),
                    color = if (tint == Color.Unspecified) LocalContentColor.current else tint,
                    strokeWidth = 2.dp,
                )
            } else {
                // iconPadding is read as dp and pads the icon inside the button, whose fixed size
                // does not grow with it.
                Icon(
                    imageVector = icon,
                    contentDescription = contentDescription,
                    tint = if (tint == Color.Unspecified) LocalContentColor.current else tint,
                    modifier = Modifier.padding(iconPadding.dp),
                )
            }
        }
    }
}
