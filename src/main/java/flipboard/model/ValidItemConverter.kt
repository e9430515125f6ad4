/*
 * Turns raw FeedItem records into typed FeedItem2 variants, and returns null whenever a field that
 * a variant requires is missing. toValidItem is the entry point: it hands the item to
 * toValidItemIgnoringAds, which picks a variant from the type string, and then wraps a LinkItem
 * result in NativeAdFeedItem when a flintAd is present. Every variant starts from getValidCore, so
 * any item without an id is dropped. Nested records (refersTo, original, group children and inline
 * videos) go back through toValidItem, which can make conversion recursive.
 */
package flipboard.model

import app.ads2.CrashReporter
import flipboard.service.FlipboardManager
import util.cleanText
import util.nonEmptyOrNull
import app.feed.data.ActivityItem
import app.feed.data.AlbumItem
import app.feed.data.AudioItem
import app.feed.data.AuthorCore
import app.feed.data.FeedItem2
import app.feed.data.FeedItemCore
import app.feed.data.GroupFeedItem
import app.feed.data.ImageFeedItem
import app.feed.data.LinkItem
import app.feed.data.NativeAdFeedItem
import app.feed.data.PostItemCore
import app.feed.data.SectionCoverItem
import app.feed.data.SectionItem
import app.feed.data.SimilarPostItem
import app.feed.data.StatusItem
import app.feed.data.UnknownItem
import app.feed.data.ValidItem
import app.feed.data.VideoFileItem
import app.feed.data.VideoItem
import app.feed.data.YoutubeItem

/**
 * getValidCore uses this when contentQuality is null.
 */
const val CONTENT_QUALITY_DEFAULT = "default"

/**
 * Author fields are copied unchanged. The section link and image are converted and stay null when
 * they are absent.
 */
fun FeedItem.getAuthor(): AuthorCore = AuthorCore(
    displayName = authorDisplayName,
    sectionLink = authorSectionLink?.toValidSectionLink(),
    image = authorImage?.toValidImage(),
    username = authorUsername,
)

/**
 * This is null when any link in the customizer chain is missing, and getValidCore then leaves
 * displaySize null.
 */
val FeedItem.displaySize
    get() = customizer?.customizations?.itemRenderHints?.size

/**
 * Returns null when the title is null or blank. The inline video list itself is null when
 * inlineItems is null.
 */
fun FeedItem.getPostItemCore(): PostItemCore<FeedItem>? {
    // The inlineImage comes first, followed by images of inline items flagged isImage. A null
    // inlineItems gives an empty list, and images whose toValidImage is null are dropped below.
    val inlineImages = inlineItems?.filter { it.isImage }?.mapNotNull { it.image }.orEmpty()
    val allImages = listOfNotNull(inlineImage) + inlineImages
    val title = title.takeUnless { it.isNullOrBlank() } ?: return null
    return PostItemCore(
        title = title,
        text = strippedExcerptText,
        feedUrl = sourceAMPURL,
        images = allImages.mapNotNull { it.toValidImage() },
        inlineVideos = inlineItems?.filter { it.isVideo }?.mapNotNull { it.toValidItem() }
            ?.filterIsInstance<VideoItem<FeedItem>>()
    )
}

val FeedItem.style
    get() = customizer?.customizations?.itemRenderHints?.style

/**
 * Returns null only when id is null. A dateCreated of 0 or less becomes null, so 0 gives null and
 * 5 is kept. The flip attribution item is converted with the same isInGroup value.
 */
fun FeedItem.getValidCore(isInGroup: Boolean): FeedItemCore<FeedItem>? {
    return FeedItemCore(
        id = id ?: return null,
        positionInFeed = positionInFeed,
        feedItem = this,
        flipAttributionItem = flipAttributionItem?.toStatusItem(isInGroup),
        isInGroup = isInGroup,
        service = service,
        dateCreated = dateCreated.takeIf { it > 0 },
        contentQuality = contentQuality ?: CONTENT_QUALITY_DEFAULT,
        displaySize = displaySize?.toValidItemSize(),
        sourceDomain = sourceDomain,
        moreStoriesDetailLink = moreStoriesSectionLink?.toValidSectionLink(),
        paywall = paywall
    )
}

/**
 * Blank text is accepted only for retweets. For example, text "  " with isRetweetText false
 * returns null. The original item is converted with the default isInGroup of false.
 */
fun FeedItem.toStatusItem(isInGroup: Boolean): StatusItem<FeedItem>? {
    return StatusItem(
        base = getValidCore(isInGroup) ?: return null,
        sourceUrl = sourceURL,
        text = text.orEmpty().takeIf { it.isNotBlank() || isRetweetText } ?: return null,
        sectionLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() }.orEmpty(),
        author = getAuthor(),
        style = style,
        original = original?.toValidItem()
    )
}

fun FeedItem.toValidItem(isInGroup: Boolean = false): FeedItem2<FeedItem>? {
    val feedItem = this
    // Copying the property into a local value lets the null check below smart-cast it for the
    // NativeAdFeedItem call.
    val flintAd = flintAd
    return toValidItemIgnoringAds(isInGroup)?.let {
        // Only LinkItem results get the ad wrapper. Other variants are returned unwrapped even
        // when a flintAd exists, and a null clickTrackingUrls becomes an empty list.
        if (flintAd != null && it is LinkItem) {
            NativeAdFeedItem(
                wrapped = it,
                flintAd = flintAd,
                clickValue = feedItem.clickValue,
                clickTrackingUrls = feedItem.clickTrackingUrls ?: emptyList()
            )
        } else {
            it
        }
    }
}

/**
 * Each branch returns null early through an elvis return as soon as a required field is missing.
 */
private fun FeedItem.toValidItemIgnoringAds(isInGroup: Boolean = false): FeedItem2<FeedItem>? {
    return when (type) {
        "activity" -> {
            // An activity is dropped unless refersTo itself converts successfully.
            ActivityItem(
                base = getValidCore(isInGroup) ?: return null,
                author = getAuthor(),
                refersTo = refersTo?.toValidItem() ?: return null
            )
        }
        "status" -> {
            return toStatusItem(isInGroup)
        }
        "feed" -> {
            // Placeholder URLs stand in for a missing sourceURL or webUrl. The detail link comes
            // from getOrCreateSection on the current user's sections, so converting a "feed" item
            // can create a section, and a null remoteid drops the item.
            SectionItem(
                base = getValidCore(isInGroup) ?: return null,
                sourceUrl = sourceURL ?: "https://portal.example",
                webUrl = webUrl ?: "https://portal.example",
                title = title ?: return null,
                detailSectionLink = remoteid?.let {
                    FlipboardManager.instance.user.getOrCreateSection(
                        it,
                        feedType,
                        title,
                        service,
                        imageUrl,
                        false,
                    )
                }?.toValidSectionLink() ?: return null,
                feedType = feedType,
                image = image?.toValidImage(),
                author = getAuthor(),
                isStoryboard = isStoryboardSection,
                followers = section?.followers ?: followers
            )
        }
        "post" -> {
            val similarItems = similarItems
            val base = getValidCore(isInGroup) ?: return null
            val sourceId = sourceURL ?: return null
            val postWebUrl = webUrl ?: return null
            val author = getAuthor()
            val core = getPostItemCore() ?: return null
            // A non-empty similarItems selects SimilarPostItem. The two constructors take their
            // arguments in different positional orders, so check both when changing either one.
            if (!similarItems.isNullOrEmpty()) {
                SimilarPostItem(base, author, core, sourceId, postWebUrl)
            } else {
                ValidItem(base, sourceId, postWebUrl, author, core)
            }
        }
        "album" -> {
            // The album is dropped when its title, sourceURL or webUrl is missing, or when
            // nonEmptyOrNull yields null for the list of valid images taken from items flagged
            // isImage.
            AlbumItem(
                base = getValidCore(isInGroup) ?: return null,
                author = getAuthor(),
                title = strippedTitle?.cleanText() ?: return null,
                description = description?.cleanText(),
                images = items?.filter {
                    it.isImage
                }?.mapNotNull {
                    it.image
                }?.mapNotNull {
                    it.toValidImage()
                }?.nonEmptyOrNull() ?: return null,
                sourceUrl = sourceURL ?: return null,
                webUrl = webUrl ?: return null,
            )
        }
        "audio" -> {
            // Without an own audio URL, the first inline item supplies the audio
            val item = if (audioURL.isNullOrBlank().not()) this else
                inlineItems?.firstOrNull()?.takeUnless { it.audioURL.isNullOrBlank() } ?: return null
            // The url, title and artist come from the chosen item, while postedBy, description and
            // album art always come from this item. Only the first inline item is ever checked.
            AudioItem(
                base = getValidCore(isInGroup) ?: return null,
                author = getAuthor(),
                url = item.audioURL ?: return null,
                title = item.strippedTitle?.cleanText(),
                artist = item.artist?.cleanText(),
                postedBy = postedBy?.cleanText(),
                description = description?.cleanText(),
                image = albumArtImage?.toValidImage()
            )
        }
        "video" -> {
            // YouTube and plain video files are told apart in toVideoItem.
            this.toVideoItem(isInGroup)
        }
        "group" -> {
            // Children are converted with isInGroup true, and any child that fails is dropped. The
            // group is dropped when nonEmptyOrNull yields null for what remains. The customizer's
            // title and text take precedence over the item's own title and description, and
            // forceNumbered defaults to false.
            GroupFeedItem(
                base = getValidCore(isInGroup) ?: return null,
                title = customizer?.customizations?.title ?: title,
                items = items?.mapNotNull { it.toValidItem(isInGroup = true) }?.nonEmptyOrNull() ?: return null,
                detailSectionLink = detailSectionLink?.toValidSectionLink(),
                forceNumbered = customizer?.customizations?.itemRenderHints?.numbered ?: false,
                linkUrl = customizer?.customizations?.text ?: description,
                style = style,
                preferredLayoutStyle = customizer?.customizations?.franchise?.preferredLayoutStyle,
                groupType = groupType
            )
        }
        "image" -> {
            // The label uses the cleaned title when present, then the stripped excerpt, then the
            // first url.
            ImageFeedItem(
                base = getValidCore(isInGroup) ?: return null,
                sourceUrl = sourceURL ?: return null,
                webUrl = webUrl ?: return null,
                image = availableImage?.toValidImage() ?: return null,
                label = title?.cleanText() ?: strippedExcerptText ?: urls?.firstOrNull(),
                author = getAuthor(),
                adMetrics = adMetricValues?.toValidAdMetrics()
            )
        }
        "sectionCover" -> {
            // A section cover needs both the section's remoteid and a title.
            SectionCoverItem(
                base = getValidCore(isInGroup) ?: return null,
                sectionId = section?.remoteid ?: return null,
                title = title ?: return null,
                tileImage = section?.tileImage?.toValidImage(),
                imageAttribution = imageAttribution?.cleanText(),
                description = description,
                author = getAuthor()
            )
        }
        "section" -> {
            // Unlike "feed", this uses the item's existing detailSectionLink and takes the feed
            // type and tile image from the section.
            SectionItem(
                base = getValidCore(isInGroup) ?: return null,
                sourceUrl = sourceURL ?: "https://portal.example",
                webUrl = webUrl ?: "https://portal.example",
                title = title ?: return null,
                detailSectionLink = detailSectionLink?.toValidSectionLink() ?: return null,
                feedType = section?.feedType,
                image = section?.tileImage?.toValidImage(),
                author = getAuthor(),
                isStoryboard = isStoryboardSection,
                followers = section?.followers ?: followers
            )
        }
        else -> {
            // An unrecognised type still yields an item when core and both URLs exist. Because
            // also runs only after construction, an item dropped for missing fields is not logged.
            UnknownItem(
                base = getValidCore(isInGroup) ?: return null,
                sourceUrl = sourceURL ?: return null,
                webUrl = webUrl ?: return null
            ).also {
                CrashReporter.logException(IllegalArgumentException("Trying to convert unknown item type: $type"))
            }
        }
    }
}

/**
 * Because this when is an expression with no else, it must name every Size value.
 */
private fun CustomizationsRenderHints.Size.toValidItemSize() = when (this) {
    CustomizationsRenderHints.Size.Small -> FeedItem2.ItemSize.Small
    CustomizationsRenderHints.Size.Medium -> FeedItem2.ItemSize.Medium
    CustomizationsRenderHints.Size.Large -> FeedItem2.ItemSize.Large
}

/**
 * The domain match is exact, so "m.youtube.com" takes the VideoFileItem path, which additionally
 * requires webUrl and videoUrl.
 */
fun FeedItem.toVideoItem(isInGroup: Boolean): VideoItem<FeedItem>? {
    return if (sourceDomain == "youtube.com") {
        // For the youtube service the author comes from primaryItem rather than from this item.
        YoutubeItem(
            base = getValidCore(isInGroup) ?: return null,
            title = title ?: return null,
            description = description,
            image = posterImage?.toValidImage(),
            author = if (service == "youtube") primaryItem.getAuthor() else getAuthor(),
            sourceUrl = sourceURL ?: return null
        )
    } else {
        // A duration of 0 or less becomes null.
        VideoFileItem(
            base = getValidCore(isInGroup) ?: return null,
            sourceUrl = sourceURL ?: return null,
            webUrl = webUrl ?: return null,
            title = title,
            description = description,
            image = posterImage?.toValidImage(),
            author = getAuthor(),
            duration = duration.takeIf { it > 0 },
            mimeType = mimeType,
            url = videoUrl ?: return null
        )
    }
}
