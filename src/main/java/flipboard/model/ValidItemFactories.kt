/*
 * Factory functions with the same names as the feed item models. They take arguments named like
 * the legacy FeedItem fields and pass each one on under the model's own parameter name. Because
 * each function shares its model's name, the argument names decide which one a call reaches:
 * legacy names reach these functions, and the model's names reach the constructor. Each function
 * only renames. Nothing is converted, checked or defaulted, so nulls and empty lists pass through
 * as given.
 */
package flipboard.model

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
import app.feed.data.SectionCoverItem
import app.feed.data.SectionItem
import app.feed.data.StatusItem
import app.feed.data.TapToExpand
import app.feed.data.UnknownItem
import app.feed.data.VideoFileItem
import app.feed.data.YoutubeItem
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/*
 * The feed item models of app.feed.data, built from a FeedItem's own field names (the names the
 * converters in this package pass): base is the item's core, webUrl the URL it opens,
 * detailSectionLink its section link, and so on.
 */

fun AuthorCore(
    displayName: String?,
    sectionLink: ValidSectionLink?,
    image: ValidImage?,
    username: String?,
): AuthorCore = AuthorCore(
    authorDisplayName = displayName,
    authorSectionLink = sectionLink,
    authorImage = image,
    authorUsername = username,
)

/**
 * The legacy feedItem is kept as legacyItem. flipAttributionItem becomes captionItem,
 * moreStoriesDetailLink becomes moreStoriesSectionLink, and paywall becomes hasPaywall.
 */
fun <T> FeedItemCore(
    id: String,
    positionInFeed: Int?,
    feedItem: T,
    flipAttributionItem: StatusItem<T>?,
    isInGroup: Boolean,
    service: String?,
    dateCreated: Long?,
    contentQuality: String,
    displaySize: FeedItem2.ItemSize?,
    sourceDomain: String?,
    moreStoriesDetailLink: ValidSectionLink?,
    paywall: Boolean,
): FeedItemCore<T> = FeedItemCore(
    id = id,
    positionInFeed = positionInFeed,
    legacyItem = feedItem,
    captionItem = flipAttributionItem,
    isInGroup = isInGroup,
    service = service,
    dateCreated = dateCreated,
    contentQuality = contentQuality,
    displaySize = displaySize,
    sourceDomain = sourceDomain,
    moreStoriesSectionLink = moreStoriesDetailLink,
    hasPaywall = paywall,
)

/**
 * original becomes contentItem and may be null; the other values keep their names apart from base.
 */
fun <T> StatusItem(
    base: FeedItemCore<T>,
    sourceUrl: String?,
    text: String,
    sectionLinks: List<ValidSectionLink>,
    author: AuthorCore,
    style: String?,
    original: FeedItem2<T>?,
): StatusItem<T> = StatusItem(
    core = base,
    sourceUrl = sourceUrl,
    text = text,
    sectionLinks = sectionLinks,
    author = author,
    style = style,
    contentItem = original,
)

/**
 * wrapped becomes item, and flintAd passes through with its own type R, so any ad object fits.
 */
fun <T, R> NativeAdFeedItem(
    wrapped: LinkItem<T>,
    flintAd: R,
    clickValue: String?,
    clickTrackingUrls: List<String>,
): NativeAdFeedItem<T, R> = NativeAdFeedItem(
    item = wrapped,
    flintAd = flintAd,
    clickValue = clickValue,
    clickTrackingUrls = clickTrackingUrls,
)

/**
 * refersTo is required here, unlike original in StatusItem.
 */
fun <T> ActivityItem(
    base: FeedItemCore<T>,
    author: AuthorCore,
    refersTo: FeedItem2<T>,
): ActivityItem<T> = ActivityItem(core = base, author = author, refersTo = refersTo)

/**
 * webUrl becomes openUrl, detailSectionLink becomes sectionLink, and isStoryboard becomes
 * isStoryboardSection; sourceUrl keeps its name.
 */
fun <T> SectionItem(
    base: FeedItemCore<T>,
    sourceUrl: String,
    webUrl: String,
    title: String,
    detailSectionLink: ValidSectionLink,
    feedType: String?,
    image: ValidImage?,
    author: AuthorCore,
    isStoryboard: Boolean,
    followers: Int?,
): SectionItem<T> = SectionItem(
    core = base,
    sourceUrl = sourceUrl,
    openUrl = webUrl,
    title = title,
    sectionLink = detailSectionLink,
    feedType = feedType,
    image = image,
    author = author,
    isStoryboardSection = isStoryboard,
    followers = followers,
)

/**
 * webUrl becomes openUrl; the images list is passed as given, even when it is empty.
 */
fun <T> AlbumItem(
    base: FeedItemCore<T>,
    author: AuthorCore,
    title: String,
    description: String?,
    images: List<ValidImage>,
    sourceUrl: String,
    webUrl: String,
): AlbumItem<T> = AlbumItem(
    core = base,
    author = author,
    title = title,
    description = description,
    images = images,
    sourceUrl = sourceUrl,
    openUrl = webUrl,
)

/**
 * url becomes mediaUrl and image becomes albumArtImage.
 */
fun <T> AudioItem(
    base: FeedItemCore<T>,
    author: AuthorCore,
    url: String,
    title: String?,
    artist: String?,
    postedBy: String?,
    description: String?,
    image: ValidImage?,
): AudioItem<T> = AudioItem(
    core = base,
    author = author,
    mediaUrl = url,
    title = title,
    artist = artist,
    postedBy = postedBy,
    description = description,
    albumArtImage = image,
)

/**
 * forceNumbered becomes numbered, and linkUrl is what the model receives as its description.
 */
fun <T> GroupFeedItem(
    base: FeedItemCore<T>,
    title: String?,
    items: List<FeedItem2<T>>,
    detailSectionLink: ValidSectionLink?,
    forceNumbered: Boolean,
    linkUrl: String?,
    style: String?,
    preferredLayoutStyle: String?,
    groupType: String?,
): GroupFeedItem<T> = GroupFeedItem(
    core = base,
    title = title,
    items = items,
    sectionLink = detailSectionLink,
    numbered = forceNumbered,
    description = linkUrl,
    style = style,
    preferredLayoutStyle = preferredLayoutStyle,
    groupType = groupType,
)

/**
 * label becomes title, adMetrics becomes adMetricValues, and webUrl becomes openUrl.
 */
fun <T> ImageFeedItem(
    base: FeedItemCore<T>,
    sourceUrl: String,
    webUrl: String,
    image: ValidImage,
    label: String?,
    author: AuthorCore,
    adMetrics: TapToExpand?,
): ImageFeedItem<T> = ImageFeedItem(
    core = base,
    sourceUrl = sourceUrl,
    openUrl = webUrl,
    image = image,
    title = label,
    author = author,
    adMetricValues = adMetrics,
)

/**
 * tileImage becomes the model's image; sectionId and title are required.
 */
fun <T> SectionCoverItem(
    base: FeedItemCore<T>,
    sectionId: String,
    title: String,
    tileImage: ValidImage?,
    imageAttribution: String?,
    description: String?,
    author: AuthorCore,
): SectionCoverItem<T> = SectionCoverItem(
    core = base,
    sectionId = sectionId,
    title = title,
    image = tileImage,
    imageAttribution = imageAttribution,
    description = description,
    author = author,
)

/**
 * Keeps only the core and the two URLs, with webUrl as openUrl.
 */
fun <T> UnknownItem(
    base: FeedItemCore<T>,
    sourceUrl: String,
    webUrl: String,
): UnknownItem<T> = UnknownItem(core = base, sourceUrl = sourceUrl, openUrl = webUrl)

/**
 * sourceUrl becomes youtubeUrl; this model takes no open URL.
 */
fun <T> YoutubeItem(
    base: FeedItemCore<T>,
    title: String,
    description: String?,
    image: ValidImage?,
    author: AuthorCore,
    sourceUrl: String,
): YoutubeItem<T> = YoutubeItem(
    core = base,
    title = title,
    description = description,
    image = image,
    author = author,
    youtubeUrl = sourceUrl,
)

/**
 * url becomes videoUrl, while sourceUrl and webUrl stay the source URL and the open URL.
 */
fun <T> VideoFileItem(
    base: FeedItemCore<T>,
    sourceUrl: String,
    webUrl: String,
    title: String?,
    description: String?,
    image: ValidImage?,
    author: AuthorCore,
    duration: Long?,
    mimeType: String?,
    url: String,
): VideoFileItem<T> = VideoFileItem(
    core = base,
    sourceUrl = sourceUrl,
    openUrl = webUrl,
    title = title,
    description = description,
    image = image,
    author = author,
    duration = duration,
    mimeType = mimeType,
    videoUrl = url,
)
