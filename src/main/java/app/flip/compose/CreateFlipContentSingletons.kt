package app.flip.compose

import A.Q_2
import K0.h_2
import androidx.compose.foundation.layout.o_2
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import b1.i_2
import flipboard.core.R

/**
 * Each property wraps one composable body in a stable lambda instance, so the same object is
 * reused on every recomposition and callers see no new parameter value.
 */
internal object CreateFlipContentSingletons {
    /**
     * List item holding a 12dp spacer.
     */
    val lazyItemLambda: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1701452600, false) { _: LazyItemScope, composer: Composer, changed: Int ->
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            // Tracing is optional. Each traceEventStart here is matched by a traceEventEnd at the
            // end of the same body, so adding an early return between them would leave a trace
            // section open.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1701452600,
                    changed,
                    -1,
                    "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$-1701452600.<anonymous> (CreateFlipContentScreen.kt:209)"
                )
            }
            // The 12 is passed through i_2.k, so the spacer size stays tied to that value;
            // changing it changes the gap between list items.
            Q_2.a(o_2.p(g0.m_2.a_5, i_2.k(12)), composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Content that draws nothing.
     */
    val emptyPlaceholderLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-244253264, false) { composer: Composer, changed: Int ->
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -244253264,
                    changed,
                    -1,
                    "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$-244253264.<anonymous> (CreateFlipContentScreen.kt:799)"
                )
            }
            // The body emits nothing between the trace calls, so the lambda only occupies a slot
            // where content is required.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Sample image flip with its flag set.
     */
    private val flipCaptionCheckedLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-490710705, false) { composer: Composer, changed: Int ->
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -490710705,
                    changed,
                    -1,
                    "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$-490710705.<anonymous> (CreateFlipContentScreen.kt:848)"
                )
            }
            // The sample fields use blank strings and a zero update date, so nothing here depends
            // on real URLs or timestamps.
            val flip = FlipSource.ImageSource(
                identifier = "",
                caption = "Caption",
                isCurator = true,
                name = "Flip Name",
                authorName = "Author Name",
                attribution = "",
                flipUrl = "",
                imageUrl = "",
                updateDate = 0L,
            )
            // changed = 48 is passed as a fixed flag set for the onClick parameter. Because the
            // lambda is an empty literal, clicks do nothing in this sample.
            showExistingStatus(flip = flip, onClick = {}, composer = composer, changed = 48)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Sample image flip with its flag cleared.
     */
    private val flipCaptionEmptyLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1831830556, false) { composer: Composer, changed: Int ->
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -1831830556,
                    changed,
                    -1,
                    "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$-1831830556.<anonymous> (CreateFlipContentScreen.kt:872)"
                )
            }
            // This differs from the checked sample only in isCurator being false, so the two
            // previews show both states of that flag side by side.
            val flip = FlipSource.ImageSource(
                identifier = "",
                caption = "Caption",
                isCurator = false,
                name = "Flip Name",
                authorName = "Author Name",
                attribution = "",
                flipUrl = "",
                imageUrl = "",
                updateDate = 0L,
            )
            showExistingStatus(flip = flip, onClick = {}, composer = composer, changed = 48)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Sample article flip.
     */
    private val previewFlipInfoLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-10063859, false) { composer: Composer, changed: Int ->
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -10063859,
                    changed,
                    -1,
                    "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$-10063859.<anonymous> (CreateFlipContentScreen.kt:896)"
                )
            }

            // Only the title, description, author and publisher fields hold text; the URLs and
            // image stay blank.
            val flip = FlipSource.ArticleSource(
                identifier = "",
                articleTitle = "Title",
                articleDescription = "Description",
                articleAuthor = "Author",
                flipUrl = "",
                publisherDisplayName = "Publisher Name",
                imageUrl = "",
                updateDate = 0L,
            )
            showExistingArticle(flip = flip, onClick = {}, composer = composer, changed = 48)

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Sample item flip.
     */
    private val articleItemLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(365591682, false) { composer: Composer, changed: Int ->
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    365591682,
                    changed,
                    -1,
                    "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$365591682.<anonymous> (CreateFlipContentScreen.kt:919)"
                )
            }

            // Title, flip name and attribution carry text, while every id and URL is blank.
            val flip = FlipSource.ItemSource(
                identifier = "",
                flipId = "",
                itemTitle = "Article Title",
                flipName = "Flip Name",
                itemAttribution = "Item Attribution",
                itemImageUrl = "",
                itemUrl = "",
                imageUrl = "",
                updateDate = 0L,
            )
            showExistingItem(flip = flip, onClick = {}, composer = composer, changed = 48)

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Loading state shown while the content is processed.
     */
    private val processingStateLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2045377062, false) { composer: Composer, changed: Int ->
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -2045377062,
                    changed,
                    -1,
                    "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$-2045377062.<anonymous> (CreateFlipContentScreen.kt:943)"
                )
            }

            // Strings are read through the composer, so the title and description follow the
            // current configuration, such as locale, on recomposition.
            val title: String = h_2.a(R.string.flip_compose_loading_state_processing_title, composer, 0)
            val description = h_2.a(R.string.flip_compose_loading_state_processing_description, composer, 0)

            // changed = 384 is passed as a fixed flag set for onCancel. The cancel action is
            // empty, so pressing cancel in this sample does nothing.
            showProcessingItemLoading(
                title = title,
                description = description,
                onCancel = { },
                composer = composer,
                changed = 384
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Error state shown when an image fails to load.
     */
    private val loadingErrorLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-164226356, false) { composer: Composer, changed: Int ->
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -164226356,
                    changed,
                    -1,
                    "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$-164226356.<anonymous> (CreateFlipContentScreen.kt:958)"
                )
            }

            // This shares its title resource with the web error state; only the description
            // differs between the two.
            val title: String = h_2.a(R.string.flip_compose_loading_state_error_title, composer, 0)
            val description = h_2.a(R.string.flip_compose_loading_state_error_image_description, composer, 0)
            showProcessingItemError(
                title = title,
                description = description,
                onCancel = { },
                composer =  composer,
                changed = 384
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } as Function2<Composer, Int, Unit>

    /**
     * Loading state shown while the flip is created.
     */
    private val flipLoadingStateLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1013463559, false) { composer: Composer, changed: Int ->
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    1013463559,
                    changed,
                    -1,
                    "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$1013463559.<anonymous> (CreateFlipContentScreen.kt:973)"
                )
            }

            // This has the same layout as the processing state but uses the flip-specific title
            // and description strings.
            val title: String = h_2.a(R.string.flip_compose_loading_state_flip_title, composer, 0)
            val description = h_2.a(R.string.flip_compose_loading_state_flip_description, composer, 0)

            showProcessingItemLoading(
                title = title,
                description = description,
                onCancel = {  },
                composer = composer,
                changed = 384
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Error state shown when a web page fails to load.
     */
    private val webErrorLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1810791103, false) { composer: Composer, changed: Int ->
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
                return@composableLambdaInstance
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    1810791103,
                    changed,
                    -1,
                    "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda\$1810791103.<anonymous> (CreateFlipContentScreen.kt:988)"
                )
            }

            val title: String = h_2.a(R.string.flip_compose_loading_state_error_title, composer, 0)
            // The format string gets one argument, a fixed host name, inserted into the web error
            // description.
            val description: String = h_2.b(R.string.flip_compose_loading_state_error_web_description_format, arrayOf("twitter.com"), composer, 0)
            showProcessingItemError(
                title = title,
                description = description,
                onCancel = { },
                composer = composer,
                changed = 384
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function2<Composer, Int, Unit>
}
