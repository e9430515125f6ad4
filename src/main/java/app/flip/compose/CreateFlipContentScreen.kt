/*
 * Builds the screen for composing a flip: a full-height column with a top bar, a middle list that
 * takes the remaining height, and a bottom row of attachment buttons. All state arrives as
 * parameters and every user action leaves through a callback. CreateFlipContentScreen spreads
 * those values over TopBar, ScreenContent and BottomBar. ScreenContent lays out a caption input,
 * optional mention suggestions and one preview item chosen by the FlipSource subtype. Most preview
 * cards here share one layout: a full-width image or placeholder, a source row at top left, a text
 * column at bottom left and an optional dismiss button at top right.
 */
package app.flip.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.feed.data.MentionTracker
import button.LabelButton
import button.PlainIconButton
import button.RoundIconButton
import button.RoundPainterButton
import com.flipboard.data.models.Mention
import com.flipboard.ui.core.R
import flipboard.core.R as CoreR
import image.RemoteImage
import image.SourceAvatar
import app.typography.FlipTextStyles
import app.time.DateFormatter.formatTimestamp
import java.util.Locale

/**
 * Square size of the source avatar in each card's top-left row.
 */
private val iconSize = 24.dp
/**
 * Minimum width of the processing card's content column.
 */
internal val chipWidth = 90.dp
/**
 * Minimum height used by cards and placeholders, so a card still takes up space when its image is
 * missing or not yet loaded.
 */
internal val textFieldHeight = 250.dp

/**
 * Entry point for the screen. It only arranges the three regions and decides when a dismiss action
 * is offered; it holds no state of its own.
 */
@Composable
fun CreateFlipContentScreen(
    flipStatus: FlipSource,
    flipAttribution: String?,
    isProcessing: Boolean,
    fetchingFailed: Boolean,
    uploadingFailed: Boolean,
    hasFullImageUrl: Boolean,
    userName: String,
    sectionTitle: String?,
    mentionSuggestions: List<Mention>,
    canPostFlip: Boolean,
    isPostingToFlipboard: Boolean,
    getTitle: () -> String,
    entryTextFieldValue: TextFieldValue,
    mentionsString: MentionTracker,
    onTextInputChanged: (TextFieldValue) -> TextFieldValue,
    onMentionSelected: (Mention) -> Unit,
    addMentionButtonClick: () -> Unit,
    addFromImagesButtonClick: () -> Unit,
    addFromCameraButtonClick: () -> Unit,
    addFromLinkButtonClick: () -> Unit,
    onBackPressed: () -> Unit,
    onClearFlipContent: () -> Unit,
    onDoneClick: () -> Unit,
) {
    // The root column fills the screen and centres its children horizontally.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.surface_secondary)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Arguments are positional, so their order must match TopBar's parameter list exactly.
        // getTitle is called again on every recomposition of this screen.
        TopBar(
            getTitle(), flipAttribution, fetchingFailed, isPostingToFlipboard, canPostFlip,
            onDoneClick, onBackPressed,
        )
        // weight(1f, true) gives this column all the height left after both bars have been
        // measured, which keeps the bottom bar pinned to the bottom of the screen. With fill set
        // to true, the column takes that space even when its list is short.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, true),
        ) {
            // The clear callback is passed only when flipStatus is a ShareableMarker and nothing
            // is processing. In every other case it is null, and ScreenContent replaces null with
            // a no-op.
            ScreenContent(
                flipStatus, flipAttribution, userName, sectionTitle, mentionSuggestions, onMentionSelected,
                if (flipStatus is FlipSource.ShareableMarker && !isProcessing) {
                    onClearFlipContent
                } else {
                    null
                },
                entryTextFieldValue, mentionsString, onTextInputChanged,
            )
        }
        // The first argument is true only for a UrlSource. The remaining flags are positional and
        // are matched to BottomBar's parameters by their order.
        BottomBar(
            flipStatus is FlipSource.UrlSource, isProcessing, uploadingFailed, hasFullImageUrl,
            addMentionButtonClick, addFromImagesButtonClick, addFromCameraButtonClick, addFromLinkButtonClick,
        )
    }
}

/**
 * Round close button placed at the top end of a card. The flag swaps the two colours: true gives
 * white and black for the first and second colour passed to RoundIconButton, false gives the
 * reverse. Every card in this file passes true except UploadedImage, which passes false.
 */
@Composable
internal fun DismissButton(
    whenDismissIsOverListView: Boolean,
    onClickDismiss: () -> Unit,
) {
    // This value goes to RoundIconButton's fourth positional parameter.
    val dismissIconColor = if (whenDismissIsOverListView) {
        colorResource(CoreR.color.white)
    } else {
        colorResource(CoreR.color.black)
    }
    // This value goes to the tint argument, so the tint is always the opposite of the colour
    // above.
    val buttonColor = if (whenDismissIsOverListView) {
        colorResource(CoreR.color.black)
    } else {
        colorResource(CoreR.color.white)
    }

    // The top and end padding keep the button off the card's rounded corner.
    RoundIconButton(
        Icons.Filled.Close,
        onClickDismiss,
        Modifier.padding(top = 12.dp, end = 16.dp),
        dismissIconColor,
        20.dp,
        18.dp,
        8.dp,
        tint = buttonColor,
    )
}

/**
 * Preview card for an ItemSource. Its children are stacked in one Box, so the thumbnail is drawn
 * first and the texts and dismiss button are painted over it.
 */
@Composable
internal fun ExistingArticle(
    existingArticle: FlipSource.ItemSource,
    onClickDismiss: (() -> Unit)?,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopEnd,
    ) {
        // When imageUrl is null, this draws a plain bordered placeholder rather than an image, so
        // the white texts sit on an empty surface.
        WebsiteThumbnail(existingArticle.imageUrl)
        // The 32dp end padding leaves room for the dismiss button in the top-end corner.
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 8.dp, top = 12.dp, end = 32.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar appears when either the icon URL or the name is non-blank. The name falls
            // back to an empty string, so an icon without a name still shows an avatar.
            if (!existingArticle.sourceIconUrl.isNullOrBlank() || !existingArticle.sourceName.isNullOrBlank()) {
                SourceAvatar(
                    iconSize,
                    existingArticle.sourceName ?: "",
                    existingArticle.sourceIconUrl,
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            // Only a null name hides the label; a blank name still produces an empty Text.
            existingArticle.sourceName?.let {
                Text(
                    text = it,
                    color = colorResource(CoreR.color.white),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = FlipTextStyles.Caption.metadata,
                )
            }
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 8.dp, end = 16.dp, bottom = 8.dp),
        ) {
            // A timestamp of zero or below is treated as absent, and no date line is shown.
            if (existingArticle.timestamp > 0L) {
                Text(
                    text = formatTimestamp(existingArticle.timestamp, LocalContext.current, false),
                    color = colorResource(CoreR.color.white).copy(alpha = 0.6f),
                    overflow = TextOverflow.Ellipsis,
                    style = FlipTextStyles.Caption.metadata,
                )
            }
            // The headline is limited to four lines and the description below it to one, with
            // ellipsis, so long text cannot push the card past its image.
            existingArticle.title?.let {
                Text(
                    text = it,
                    color = colorResource(CoreR.color.white),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    style = FlipTextStyles.Headline.card,
                )
            }
            existingArticle.description?.let {
                Text(
                    text = it,
                    color = colorResource(CoreR.color.white),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = FlipTextStyles.Body.excerpt,
                )
            }
        }
        // The dismiss button is declared last so it draws above the thumbnail, and the Box's
        // TopEnd alignment puts it in the top-right corner.
        onClickDismiss?.let { DismissButton(true, it) }
    }
}

/**
 * Preview card for a ContentSource. Unlike the website cards, the Box itself is clipped, has a
 * minimum height and has its own note background. The card therefore keeps its size and colour
 * when hasImage is false and no image is drawn.
 */
@Composable
internal fun ExistingStatus(
    statusDetail: FlipSource.ContentSource,
    onClickDismiss: (() -> Unit)?,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(CornerSize(12.dp)))
            .fillMaxWidth()
            .defaultMinSize(minHeight = textFieldHeight)
            .background(colorResource(CoreR.color.note_surface_primary)),
        contentAlignment = Alignment.TopEnd,
    ) {
        // The image is drawn only when hasImage is true. Otherwise the texts sit directly on the
        // note background.
        if (statusDetail.hasImage) {
            RemoteImage(
                statusDetail.imageUrl,
                statusDetail.title,
                Modifier
                    .drawWithCache {
                        // Darken the image so the white text on top stays readable
                        onDrawWithContent {
                            // The content must be drawn before the rectangle; in the reverse order
                            // the image would cover the darkening tint.
                            drawContent()
                            // Multiplying with translucent black scales each pixel's colour down;
                            // see buildGradientBrush for the amounts at each height.
                            drawRect(
                                brush = buildGradientBrush(size.height),
                                blendMode = BlendMode.Multiply,
                            )
                        }
                    }
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(CornerSize(12.dp))),
                alignment = Alignment.Center,
                contentScale = ContentScale.FillBounds,
            )
        }
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 8.dp, top = 12.dp, end = 32.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Same avatar rule as ExistingArticle: it is shown if either the icon URL or the name
            // is non-blank.
            if (!statusDetail.sourceIconUrl.isNullOrBlank() || !statusDetail.sourceName.isNullOrBlank()) {
                SourceAvatar(
                    iconSize,
                    statusDetail.sourceName ?: "",
                    statusDetail.sourceIconUrl,
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            statusDetail.sourceName?.let {
                Text(
                    text = it,
                    color = colorResource(CoreR.color.white),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = FlipTextStyles.Caption.metadata,
                )
            }
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 8.dp, end = 16.dp, bottom = 8.dp),
        ) {
            // Non-positive timestamps are skipped. Positive ones are formatted with the current
            // Context, passing false as the third argument.
            if (statusDetail.timestamp > 0L) {
                Text(
                    text = formatTimestamp(
                        statusDetail.timestamp,
                        LocalContext.current,
                        false,
                    ),
                    color = colorResource(CoreR.color.white).copy(alpha = 0.6f),
                    overflow = TextOverflow.Ellipsis,
                    style = FlipTextStyles.Caption.metadata,
                )
            }
            statusDetail.title?.let {
                Text(
                    text = it,
                    color = colorResource(CoreR.color.white),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    style = FlipTextStyles.Headline.card,
                )
            }
            statusDetail.description?.let {
                Text(
                    text = it,
                    color = colorResource(CoreR.color.white),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = FlipTextStyles.Body.excerpt,
                )
            }
        }
        // Declared last so it stays on top of the image and texts.
        onClickDismiss?.let { DismissButton(true, it) }
    }
}

/**
 * Puts a fixed 44dp gap at the start and pushes the content to the end of a full-width row. This
 * leaves a left gutter of at least 44dp.
 */
@Composable
internal fun ItemRow(content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
    ) {
        Spacer(modifier = Modifier.width(44.dp))
        content()
    }
}

/**
 * Shared body for the loading and error cards. It shows a bordered surface with an optional
 * spinner or icon, a title and a subtitle, all centred.
 */
@Composable
private fun ProcessingItem(
    loading: Boolean,
    title: String,
    subtitle: String,
    onClickDismiss: (() -> Unit)?,
    icon: ImageVector? = null,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = colorResource(R.color.surface_primary),
        border = BorderStroke(1.dp, colorResource(R.color.divider_tertiary)),
        elevation = 0.dp,
    ) {
        Box(contentAlignment = Alignment.TopEnd) {
            // While loading, the dismiss button is never shown, even when a callback is given.
            if (!loading && onClickDismiss != null) {
                DismissButton(true, onClickDismiss)
            }

            // The minimum size of 90dp by 250dp keeps the card as tall as the other previews even
            // when the title and subtitle are short.
            Column(
                modifier = Modifier
                    .defaultMinSize(chipWidth, textFieldHeight)
                    .fillMaxWidth()
                    .align(Alignment.Center)
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Loading takes precedence: the spinner is shown even if an icon is also passed.
                // With no icon and no loading, this slot stays empty.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                } else if (icon != null) {
                    Icon(
                        imageVector = icon,
                        contentDescription = "",
                        modifier = Modifier.size(24.dp),
                    )
                }

                // The spacer is always added, so the title keeps the same offset whether or not a
                // spinner or icon is present.
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = title,
                    color = colorResource(R.color.text_secondary),
                    textAlign = TextAlign.Center,
                    style = FlipTextStyles.Body.primary,
                )

                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = subtitle,
                    color = colorResource(R.color.text_tertiary),
                    textAlign = TextAlign.Center,
                    style = FlipTextStyles.Caption.secondary,
                )
            }
        }
    }
}

/**
 * Error variant of the processing card: never loading, and it always shows a warning icon.
 */
@Composable
internal fun ProcessingItemError(
    title: String,
    subtitle: String,
    onClickDismiss: (() -> Unit)?,
) {
    ProcessingItem(false, title, subtitle, onClickDismiss, Icons.Filled.Warning)
}

/**
 * Loading variant: it shows the spinner, and ProcessingItem hides the dismiss button while it
 * does.
 */
@Composable
internal fun ProcessingItemLoading(
    title: String,
    subtitle: String,
    onClickDismiss: (() -> Unit)?,
) {
    ProcessingItem(true, title, subtitle, onClickDismiss)
}

/**
 * Preview card for an ArticleSource. It differs from ExistingArticle in three ways: the avatar
 * depends only on sourceIconUrl, the description is passed as the avatar's name, and the title
 * falls back to the URL.
 */
@Composable
internal fun SelectedWebsite(
    selectedWebsite: FlipSource.ArticleSource,
    onClickDismiss: (() -> Unit)?,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopEnd,
    ) {
        WebsiteThumbnail(selectedWebsite.imageUrl)
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 8.dp, top = 12.dp, end = 32.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Unlike the other cards, a name without an icon URL shows no avatar, and only an
            // empty icon URL (not a blank one) hides it.
            if (!selectedWebsite.sourceIconUrl.isNullOrEmpty()) {
                SourceAvatar(iconSize, selectedWebsite.description ?: "", selectedWebsite.sourceIconUrl)
                Spacer(modifier = Modifier.width(8.dp))
            }
            selectedWebsite.sourceName?.let {
                Text(
                    text = it,
                    color = colorResource(CoreR.color.white),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = FlipTextStyles.Caption.metadata,
                )
            }
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 8.dp, end = 16.dp, bottom = 8.dp),
        ) {
            // This date line sets no overflow, so a long date string wraps onto more lines instead
            // of being cut with an ellipsis.
            if (selectedWebsite.timestamp > 0L) {
                Text(
                    text = formatTimestamp(selectedWebsite.timestamp, LocalContext.current, false),
                    color = colorResource(CoreR.color.white).copy(alpha = 0.6f),
                    style = FlipTextStyles.Caption.metadata,
                )
            }
            // Falling back to url means the headline always has text, even when no title was
            // fetched.
            Text(
                text = selectedWebsite.title ?: selectedWebsite.url,
                color = colorResource(CoreR.color.white),
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
                style = FlipTextStyles.Headline.card,
            )
            selectedWebsite.description?.let {
                Text(
                    text = it,
                    color = colorResource(CoreR.color.white),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = FlipTextStyles.Body.excerpt,
                )
            }
        }
        // Drawn last so it sits above the thumbnail in the top-end corner.
        onClickDismiss?.let { DismissButton(true, it) }
    }
}

/**
 * Header row: a back or close button at the start, an optional upper-cased title and a post button
 * at the end.
 */
@Composable
private fun TopBar(
    sectionTitle: String?,
    currentUserName: String?,
    isPostingToFlipboard: Boolean,
    statusReady: Boolean,
    postsEnabled: Boolean,
    onPostButtonClick: () -> Unit,
    onBack: () -> Unit,
) {
    // Vertical padding only; the horizontal padding is explicitly zero, so the back button sits at
    // the row's start edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A true postsEnabled shows a back arrow; false shows a close icon. Both call onBack.
        PlainIconButton(
            if (postsEnabled) Icons.Filled.ArrowBack else Icons.Filled.Close,
            onBack,
            tint = colorResource(R.color.text_primary),
        )

        // The weighted title takes the space between the two buttons. When the title is null,
        // SpaceBetween alone pushes the buttons to the two ends.
        if (sectionTitle != null) {
            // Locale.ROOT makes the upper-casing independent of the device language, for example
            // with Turkish dotted and dotless i.
            Text(
                text = sectionTitle.uppercase(Locale.ROOT),
                modifier = Modifier
                    .weight(1f, true)
                    .padding(horizontal = 12.dp),
                color = colorResource(R.color.text_primary),
                style = FlipTextStyles.Title.screen,
            )
        }

        // The label is add_button only when currentUserName equals "flipboard" exactly, including
        // case; any other value, including null, gives post_button. statusReady enables the
        // button, and isPostingToFlipboard shows its loading state.
        LabelButton(
            stringResource(
                if (currentUserName == "flipboard") {
                    CoreR.string.add_button
                } else {
                    CoreR.string.post_button
                },
            ),
            onClick = onPostButtonClick,
            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 16.dp),
            enabled = statusReady,
            loading = isPostingToFlipboard,
        )
    }
}

/**
 * Preview card for a DrawableSource. It shows the image alone with no darkening or texts, so the
 * dismiss button uses the false colour set from DismissButton.
 */
@Composable
internal fun UploadedImage(
    uploadedImageState: FlipSource.DrawableSource,
    onClickDismiss: (() -> Unit)?,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopEnd,
    ) {
        // The content description is empty, and FillBounds stretches the image to the card width
        // without keeping its aspect ratio.
        RemoteImage(
            uploadedImageState.imageUri,
            "",
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(CornerSize(12.dp))),
            alignment = Alignment.Center,
            contentScale = ContentScale.FillBounds,
        )
        // Only the card itself decides this colour set; every other card passes true.
        onClickDismiss?.let { DismissButton(false, it) }
    }
}

/**
 * Full-width background for the website cards. A non-null URL gives a cropped, darkened image;
 * null gives an empty bordered surface of the same minimum height. The url is also passed as the
 * image's content description.
 */
@Composable
private fun WebsiteThumbnail(url: String?) {
    if (url != null) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(CornerSize(12.dp))),
        ) {
            // Crop keeps the aspect ratio and fills the width. The minimum height of 250dp means
            // short images are scaled up and cut at the sides.
            RemoteImage(
                url,
                url,
                Modifier
                    .drawWithCache {
                        // Darken the thumbnail so the white text on top stays readable
                        onDrawWithContent {
                            drawContent()
                            // Same darkening as in ExistingStatus: content first, then the
                            // multiplied gradient over it.
                            drawRect(
                                brush = buildGradientBrush(size.height),
                                blendMode = BlendMode.Multiply,
                            )
                        }
                    }
                    .defaultMinSize(minHeight = textFieldHeight)
                    .fillMaxWidth(),
                alignment = Alignment.Center,
                contentScale = ContentScale.Crop,
            )
        }
    } else {
        // The empty content lambda gives a bordered box that keeps the card's shape when there is
        // no image to show.
        Surface(
            modifier = Modifier
                .defaultMinSize(minHeight = textFieldHeight)
                .fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = colorResource(R.color.surface_primary),
            border = BorderStroke(1.dp, colorResource(R.color.divider_tertiary)),
            elevation = 0.dp,
        ) {}
    }
}

/**
 * Vertical gradient over the full height with three evenly spaced stops: black at alpha 0.5 at the
 * top, 0.25 in the middle and 0.5 at the bottom. With Multiply, an alpha of 0.5 leaves half of the
 * underlying colour and 0.25 leaves three quarters. For a height of 500px, for example, pixels at
 * y=0 and y=500 are halved, and pixels at y=250 keep 75%.
 */
private fun buildGradientBrush(height: Float) =
    Brush.verticalGradient(
        colors = listOf(
            Color.Black.copy(alpha = 0.5f),
            Color.Black.copy(alpha = 0.25f),
            Color.Black.copy(alpha = 0.5f),
        ),
        startY = 0.0f,
        endY = height,
    )

/**
 * Row of round attachment buttons, shown in a fixed order: mention, image, camera, link. The flags
 * decide which buttons exist and whether the attachment buttons are enabled.
 */
@Composable
private fun BottomBar(
    shouldHideAttachment: Boolean,
    isPostingToFlipboard: Boolean,
    hasFullImageUrl: Boolean,
    canPostFlip: Boolean,
    onMentionButtonClick: () -> Unit,
    onImageButtonClick: () -> Unit,
    onCameraButtonClick: () -> Unit,
    onLinkButtonClick: () -> Unit,
) {
    // Arrangement.Start packs the buttons to the left; the gaps come only from the 12dp spacers
    // between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mention button and its trailing spacer appear only when canPostFlip is true.
        if (canPostFlip) {
            RoundPainterButton(
                painterResource(CoreR.drawable.ic_mention),
                onMentionButtonClick,
                backgroundColor = colorResource(R.color.surface_primary),
                buttonSize = 48.dp,
                iconSize = 20.dp,
                iconPadding = 8.dp,
                tint = colorResource(R.color.text_primary),
            )
            Spacer(modifier = Modifier.width(12.dp))
        }
        // When isPostingToFlipboard is true, the image, camera and link buttons are not composed
        // at all, rather than disabled.
        if (!isPostingToFlipboard) {
            // Image, camera and link are all enabled or disabled together by shouldHideAttachment.
            RoundPainterButton(
                painterResource(CoreR.drawable.ic_image),
                onImageButtonClick,
                backgroundColor = colorResource(R.color.surface_primary),
                buttonSize = 48.dp,
                iconSize = 20.dp,
                iconPadding = 8.dp,
                enabled = shouldHideAttachment,
                tint = colorResource(R.color.text_primary),
            )
            // The camera button brings its own leading spacer, so removing it leaves exactly one
            // gap between the image and link buttons.
            if (hasFullImageUrl) {
                Spacer(modifier = Modifier.width(12.dp))
                RoundPainterButton(
                    painterResource(CoreR.drawable.ic_camera_outline),
                    onCameraButtonClick,
                    backgroundColor = colorResource(R.color.surface_primary),
                    buttonSize = 48.dp,
                    iconSize = 20.dp,
                    iconPadding = 8.dp,
                    enabled = shouldHideAttachment,
                    tint = colorResource(R.color.text_primary),
                )
            }
            // This spacer always separates the link button from the button before it, which is
            // either image or camera.
            Spacer(modifier = Modifier.width(12.dp))
            RoundPainterButton(
                painterResource(CoreR.drawable.ic_link),
                onLinkButtonClick,
                backgroundColor = colorResource(R.color.surface_primary),
                buttonSize = 48.dp,
                iconSize = 20.dp,
                iconPadding = 8.dp,
                enabled = shouldHideAttachment,
                tint = colorResource(R.color.text_primary),
            )
        }
    }
}

/**
 * Builds the scrolling middle list. Items are added in order: caption input, a spacer, the mention
 * suggestions when there are any, then at most one preview item chosen by the FlipSource subtype.
 * The type parameter is passed on to the caption item.
 */
@Composable
private fun ScreenContent(
    flipStatus: FlipSource,
    flipAttribution: String?,
    userName: String,
    type: String?,
    mentions: List<Mention>,
    onMentionClick: (Mention) -> Unit,
    onClearFlipContent: (() -> Unit)?,
    entryTextFieldValue: TextFieldValue,
    mentionTracker: MentionTracker,
    onTextChanged: (TextFieldValue) -> TextFieldValue,
) {
    // Rows without a dismiss action get a no-op, since every row lambda takes one.
    val onClearFlipContent = onClearFlipContent ?: {}
    // rememberLazyListState keeps the scroll position across recompositions of this screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp),
        state = rememberLazyListState(),
    ) {
        // Fixed string keys let Compose keep each item's state, such as the caption input, when
        // items before or after it appear or disappear.
        item(
            key = "Input",
            content = ContentCaptionItemLambda(
                type,
                userName,
                flipStatus,
                flipAttribution,
                mentionTracker,
                entryTextFieldValue,
                onTextChanged,
            ),
        )
        item(key = "contentSpacer") {
            Spacer(modifier = Modifier.height(12.dp))
        }
        // Mention suggestions are keyed by remoteId. LazyColumn requires unique keys, so two
        // suggestions sharing a remoteId would clash.
        if (mentions.isNotEmpty()) {
            // The key selector is declared with a nullable return type.
            val mentionKey: (Mention) -> Any? = { it.remoteId }
            items(
                count = mentions.size,
                key = ItemKeyMapper(mentionKey, mentions),
                contentType = ItemTypeMapper(MentionContentType, mentions),
                itemContent = MentionItemContent(mentions, onMentionClick),
            )
        }
        // Kotlin picks the first matching branch, so if one FlipSource subtype extends another,
        // the more specific branch must stay above it. Each state has its own key, so switching
        // state replaces the item instead of reusing its remembered state. Any other subtype adds
        // no preview item.
        when (flipStatus) {
            is FlipSource.UploadingMarker ->
                item(
                    key = "uploading",
                    content = ProcessingStateItemLambda(onClearFlipContent),
                )
            is FlipSource.FetchingMarker ->
                item(
                    key = "fetching",
                    content = FlipStateItemLambda(onClearFlipContent),
                )
            is FlipSource.UploadingErrorMarker ->
                item(
                    key = "uploadingError",
                    content = ErrorStateItemLambda(onClearFlipContent),
                )
            is FlipSource.FetchingErrorMarker ->
                item(
                    key = "fetchingError",
                    content = ErrorWebItemLambda(flipStatus, onClearFlipContent),
                )
            is FlipSource.DrawableSource ->
                item(
                    key = "uploadedImage",
                    content = ProcessingImageItemLambda(flipStatus, onClearFlipContent),
                )
            is FlipSource.ItemSource ->
                item(
                    key = "existingArticle",
                    content = ContentItemLambda2(flipStatus, onClearFlipContent),
                )
            is FlipSource.ArticleSource ->
                item(
                    key = "selectedWebsite",
                    content = ContentItemLambda(flipStatus, onClearFlipContent),
                )
            is FlipSource.ContentSource ->
                item(
                    key = "existingStatus",
                    content = ContentLinkItemLambda(flipStatus, onClearFlipContent),
                )
            else -> {}
        }
    }
}
