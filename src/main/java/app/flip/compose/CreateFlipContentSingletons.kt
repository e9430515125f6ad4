package app.flip.compose

import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import flipboard.core.R

/**
 * Each property wraps one composable body in a stable lambda instance, so the same object is
 * reused on every recomposition and callers see no new parameter value.
 */
internal object CreateFlipContentSingletons {
    /**
     * List item holding a 12dp spacer.
     */
    val lazyItemLambda: @Composable LazyItemScope.() -> Unit =
        {
            // The 12 is given in dp, so the spacer size stays tied to that value;
            // changing it changes the gap between list items.
            Spacer(Modifier.size(12.dp))
        }

    /**
     * Content that draws nothing.
     */
    val emptyPlaceholderLambda: @Composable () -> Unit =
        {
            // The body emits nothing, so the lambda only occupies a slot
            // where content is required.
        }

    /**
     * Sample image flip with its flag set.
     */
    private val flipCaptionCheckedLambda: @Composable () -> Unit =
        {
            // The sample fields use blank strings and a zero update date, so nothing here depends
            // on real URLs or timestamps.
            val flip = FlipSource.ImageSource(
                url = "",
                caption = "Caption",
                isImage = true,
                flipAttributionName = "Flip Name",
                itemAttributionName = "Author Name",
                flipAttributionAvatar = "",
                fromSectionId = "",
                itemSocialId = "",
                dateCreated = 0L,
            )
            // The onClick lambda is an empty literal, so clicks do nothing in this sample.
            ExistingStatus(flip, {})
        }

    /**
     * Sample image flip with its flag cleared.
     */
    private val flipCaptionEmptyLambda: @Composable () -> Unit =
        {
            // This differs from the checked sample only in isImage being false, so the two
            // previews show both states of that flag side by side.
            val flip = FlipSource.ImageSource(
                url = "",
                caption = "Caption",
                isImage = false,
                flipAttributionName = "Flip Name",
                itemAttributionName = "Author Name",
                flipAttributionAvatar = "",
                fromSectionId = "",
                itemSocialId = "",
                dateCreated = 0L,
            )
            ExistingStatus(flip, {})
        }

    /**
     * Sample article flip.
     */
    private val previewFlipInfoLambda: @Composable () -> Unit =
        {

            // Only the title, description, author and publisher fields hold text; the URLs and
            // image stay blank.
            val flip = FlipSource.ArticleSource(
                url = "",
                title = "Title",
                description = "Description",
                author = "Author",
                image = "",
                publisherName = "Publisher Name",
                publisherAvatar = "",
                articleDate = 0L,
            )
            SelectedWebsite(flip, {})
        }

    /**
     * Sample item flip.
     */
    private val articleItemLambda: @Composable () -> Unit =
        {

            // Title, flip name and attribution carry text, while every id and URL is blank.
            val flip = FlipSource.ItemSource(
                url = "",
                itemThumbnail = "",
                itemTitle = "Article Title",
                flipAttributionName = "Flip Name",
                itemAttributionName = "Item Attribution",
                flipAttributionAvatar = "",
                fromSectionId = "",
                articleSocialId = "",
                dateCreated = 0L,
            )
            ExistingArticle(flip, {})
        }

    /**
     * Loading state shown while the content is processed.
     */
    private val processingStateLambda: @Composable () -> Unit =
        {

            // Strings are read through stringResource, so the title and description follow the
            // current configuration, such as locale, on recomposition.
            val title: String = stringResource(R.string.flip_compose_loading_state_processing_title)
            val description = stringResource(R.string.flip_compose_loading_state_processing_description)

            // The cancel action is empty, so pressing cancel in this sample does nothing.
            ProcessingItemLoading(
                title = title,
                subtitle = description,
                onClickDismiss = { },
            )
        }

    /**
     * Error state shown when an image fails to load.
     */
    private val loadingErrorLambda: @Composable () -> Unit =
        {

            // This shares its title resource with the web error state; only the description
            // differs between the two.
            val title: String = stringResource(R.string.flip_compose_loading_state_error_title)
            val description = stringResource(R.string.flip_compose_loading_state_error_image_description)
            ProcessingItemError(
                title = title,
                subtitle = description,
                onClickDismiss = { },
            )

        }

    /**
     * Loading state shown while the flip is created.
     */
    private val flipLoadingStateLambda: @Composable () -> Unit =
        {

            // This has the same layout as the processing state but uses the flip-specific title
            // and description strings.
            val title: String = stringResource(R.string.flip_compose_loading_state_flip_title)
            val description = stringResource(R.string.flip_compose_loading_state_flip_description)

            ProcessingItemLoading(
                title = title,
                subtitle = description,
                onClickDismiss = { },
            )
        }

    /**
     * Error state shown when a web page fails to load.
     */
    private val webErrorLambda: @Composable () -> Unit =
        {

            val title: String = stringResource(R.string.flip_compose_loading_state_error_title)
            // The format string gets one argument, a fixed host name, inserted into the web error
            // description.
            val description: String = stringResource(R.string.flip_compose_loading_state_error_web_description_format, "twitter.com")
            ProcessingItemError(
                title = title,
                subtitle = description,
                onClickDismiss = { },
            )
        }
}
