/*
 * Renders selectable chips and cards for feed sources (topics, domains, magazines, profiles and
 * RSS feeds), and Item picks which one to show from a source's type. Each composable keeps its own
 * selected flag in remembered state, seeded once from enabled && selected. A tap flips the flag
 * only when enabled, and the resulting value is then passed to the onClick callback. The flag
 * chooses a brand-red or secondary surface colour, and on the magazine card it also fades a check
 * mark in or out. Item wraps each callback so the caller gets the source object back along with
 * the new state.
 */
package customfeed

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.modifier.clickEffect
import app.text.styledTopicName
import app.typography.Typography
import coil.compose.AsyncImage
import com.flipboard.ui.core.R
import flipboard.core.R as AppResources

/**
 * Topic chip on a plain rectangular Surface. The tap is handled by a clickable modifier with a
 * bounded ripple, not by Surface's own onClick, and the label is limited to one line.
 */
@Composable
fun TopicItem(
    topicName: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    selected: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    // remember has no key, so the flag is set only on first composition; later changes to selected
    // or enabled do not reset it. For example, enabled = true and selected = true starts as true,
    // while enabled = false and selected = true starts as false.
    var selectedState by remember { mutableStateOf(enabled && selected) }
    Surface(
        modifier = modifier
            .clickEffect()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true)
            ) {
                // When disabled, the state is left alone but the callback still fires with the
                // current value. A disabled chip therefore reports false on every tap, unless
                // enabled later became true and the flag was toggled.
                if (enabled) selectedState = !selectedState
                onClick(selectedState)
            },
        color = colorResource(
            if (selectedState) AppResources.color.brand_red else R.color.surface_secondary
        ),
        elevation = 4.dp
    ) {
        // White text on the brand-red selected background, and the secondary text colour
        // otherwise. The same colour goes to styledTopicName and to Text's own colour.
        val textColor = if (selectedState) {
            Color.White
        } else {
            colorResource(R.color.text_secondary)
        }
        Text(
            text = styledTopicName(topicName, textColor),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = textColor,
            maxLines = 1,
            style = Typography.LabelStyles.labelCompact
        )
    }
}

/**
 * Domain chip with 8dp rounded corners that uses Surface's onClick overload, which is why the
 * experimental Material opt-in is needed. The flag is held as a State object rather than a
 * delegated var so it can be handed to DomainItemLambda.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun DomainItem(
    domain: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    selected: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    val selectedState = remember { mutableStateOf(enabled && selected) }
    // Turning off minimum interactive size enforcement stops the clickable Surface from being
    // padded out to Material's minimum touch target, so the chip keeps its own content size.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Surface(
            onClick = {
                if (enabled) selectedState.value = !selectedState.value
                onClick(selectedState.value)
            },
            modifier = modifier.clickEffect(),
            shape = RoundedCornerShape(8.dp),
            color = colorResource(
                if (selectedState.value) AppResources.color.brand_red else R.color.surface_secondary
            ),
            elevation = 4.dp,
            content = DomainItemLambda(domain, selectedState)
        )
    }
}

/**
 * Dispatches on sourceType and passes the source's title, image, author, metrics and selected
 * values into the matching composable. Each onClick is wrapped so onSourceClick receives this
 * receiver plus the new flag. Any source type not listed falls to else and renders nothing.
 */
@Composable
fun <T : FeedSource> T.Item(
    modifier: Modifier,
    enabled: Boolean,
    onSourceClick: (T, Boolean) -> Unit
) = when (sourceType) {
    FeedSourceType.Topic -> TopicItem(
        topicName = title,
        modifier = modifier,
        enabled = enabled,
        selected = selected,
        onClick = { onSourceClick(this, it) }
    )

    FeedSourceType.RssFeed -> RssFeedItem(
        feedTitle = title,
        imageUrl = imageUrl,
        metricsDisplay = metricsDisplay,
        modifier = modifier,
        enabled = enabled,
        selected = selected,
        onClick = { onSourceClick(this, it) }
    )

    FeedSourceType.Domain -> DomainItem(
        domain = title,
        modifier = modifier,
        enabled = enabled,
        selected = selected,
        onClick = { onSourceClick(this, it) }
    )

    FeedSourceType.Magazine -> MagazineItem(
        magazineTitle = title,
        author = author,
        metricsDisplay = metricsDisplay,
        imageUrl = imageUrl,
        modifier = modifier,
        enabled = enabled,
        selected = selected,
        onClick = { onSourceClick(this, it) }
    )

    FeedSourceType.Profile -> ProfileItem(
        profileName = title,
        imageUrl = imageUrl,
        modifier = modifier,
        metricsDisplay = metricsDisplay,
        enabled = enabled,
        selected = selected,
        onClick = { onSourceClick(this, it) }
    )

    else -> Unit
}

/**
 * Fixed-height magazine card: a cover image or grey fill, a darkening overlay holding the title,
 * author and metrics, and a check mark shown while selected.
 */
@Composable
fun MagazineItem(
    magazineTitle: String,
    author: String?,
    metricsDisplay: String?,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    selected: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    var selectedState by remember { mutableStateOf(enabled && selected) }

    // The local modifier shadows the parameter, so the 96dp height and clickEffect come before the
    // clickable below. The caller's modifier is applied first, in front of both.
    val modifier = modifier
        .height(96.dp)
        .clickEffect()

    Surface(
        modifier = modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true)
            ) {
                if (enabled) selectedState = !selectedState
                onClick(selectedState)
            },
        elevation = 4.dp
    ) {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // A null or blank URL shows a flat light-grey box instead of loading. A failed load
            // shows the secondary surface colour through the error painter, the same colour as the
            // placeholder.
            if (imageUrl.isNullOrBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(AppResources.color.gray_light))
                )
            } else {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    placeholder = ColorPainter(colorResource(R.color.surface_secondary)),
                    error = ColorPainter(colorResource(R.color.surface_secondary)),
                    contentScale = ContentScale.Crop
                )
            }

            // Fills the whole card over the image with a darkening tint so the white and
            // light-grey text stays readable. The title is uppercased and allows two lines, the
            // author two lines, and the metrics one line.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(AppResources.color.image_foreground_darkening_gray_40))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Text(
                    text = magazineTitle.uppercase(),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = Typography.LabelStyles.labelMedium
                )
                // Author and metrics lines are left out entirely when null. An empty string still
                // takes a Text slot.
                if (author != null) {
                    Text(
                        text = author,
                        color = Color.LightGray,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = Typography.TextStyles.tinyText
                    )
                }

                if (metricsDisplay != null) {
                    Text(
                        text = metricsDisplay,
                        color = Color.LightGray,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = Typography.TextStyles.tinyText
                    )
                }
            }

            // Bottom-end check icon that fades in and out over 250ms each way as selectedState
            // changes. It only ever changes when enabled, because the flag cannot flip otherwise.
            AnimatedVisibility(
                visible = selectedState,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
                enter = fadeIn(tween(250)),
                exit = fadeOut(tween(250))
            ) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Profile chip built the same way as DomainItem, but with 36dp corners for a pill shape. The name,
 * image URL, optional metrics and the live state object are passed to ProfileItemLambda, which
 * renders the content.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ProfileItem(
    profileName: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    metricsDisplay: String? = null,
    enabled: Boolean = false,
    selected: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    val selectedState = remember { mutableStateOf(enabled && selected) }

    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Surface(
            onClick = {
                if (enabled) selectedState.value = !selectedState.value
                onClick(selectedState.value)
            },
            modifier = modifier.clickEffect(),
            shape = RoundedCornerShape(36.dp),
            color = colorResource(
                if (selectedState.value) AppResources.color.brand_red else R.color.surface_secondary
            ),
            elevation = 4.dp,
            content = ProfileItemLambda(profileName, imageUrl, metricsDisplay, selectedState)
        )
    }
}

/**
 * RSS feed row that fills the available width with 8dp corners. Unlike the other items, it also
 * passes the raw onClick callback, not just the state, into RssFeedItemLambda.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun RssFeedItem(
    feedTitle: String,
    imageUrl: String?,
    metricsDisplay: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    selected: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    // Same one-time seeding as the other items: enabled && selected, kept across recompositions.
    val selectedState = remember { mutableStateOf(enabled && selected) }
    // Removes the minimum touch-target padding here as in DomainItem, so only the row's own
    // content sets its height.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // The handler toggles the flag first and then calls onClick, so the caller always sees the
        // post-tap value. With enabled = true and the flag true, a tap reports false and the
        // colour switches back to surface_secondary.
        Surface(
            onClick = {
                if (enabled) selectedState.value = !selectedState.value
                onClick(selectedState.value)
            },
            modifier = modifier
                .fillMaxWidth()
                .clickEffect(),
            shape = RoundedCornerShape(8.dp),
            color = colorResource(
                if (selectedState.value) AppResources.color.brand_red else R.color.surface_secondary
            ),
            elevation = 4.dp,
            content = RssFeedItemLambda(imageUrl, onClick, selectedState, feedTitle, metricsDisplay)
        )
    }
}
