/*
 * Suspend callback that turns an already chosen article's fields into a FlipSource and emits it on
 * the view model's uploadStatus. The imageSource flag picks an ImageSource or an ItemSource. Both
 * copy the URL, attribution names, avatar, social id and date. Both read the section id from the
 * view model when the callback runs, not when it is built.
 */
package app.flip.compose

import kotlinx.coroutines.CoroutineScope

internal class ExistingArticleSelectedContinuation(
    private val imageSource: Boolean,
    private val viewModel: CreateFlipViewModel,
    private val type: String?,
    private val url: String,
    private val title: String?,
    private val publisherName: String?,
    private val attributionName: String?,
    private val publisherAvatar: String?,
    private val socialId: String?,
    private val articleDate: Long,
    private val thumbnail: String?,
    private val body: String?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (imageSource) {
            // type must equal "image" exactly, so a null or any other type gives isImage false,
            // and the ImageSource then has no preview image URL.
            viewModel.uploadStatus.emit(FlipSource.ImageSource(
                url = url,
                caption = title,
                isImage = "image" == type,
                flipAttributionName = publisherName,
                itemAttributionName = attributionName,
                flipAttributionAvatar = publisherAvatar,
                fromSectionId = viewModel.section?.sectionId,
                itemSocialId = socialId,
                dateCreated = articleDate
            ))
        } else {
            // Here body, not title, becomes itemTitle, which ItemSource exposes as its preview
            // title.
            viewModel.uploadStatus.emit(FlipSource.ItemSource(
                url = url,
                itemThumbnail = thumbnail,
                itemTitle = body,
                flipAttributionName = publisherName,
                itemAttributionName = attributionName,
                flipAttributionAvatar = publisherAvatar,
                fromSectionId = viewModel.section?.sectionId,
                articleSocialId = socialId,
                dateCreated = articleDate
            ))
        }
    }
}
