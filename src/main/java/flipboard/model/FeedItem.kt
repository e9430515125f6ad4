/*
 * Models one server feed entry (article, video, status, group, section, ad and so on) and derives
 * from its inherited server fields what display and ad code read: the best image and URL, caption
 * and status text, attribution, section links, ad sizes and brand-safety data. Many derived values
 * recurse through related items: child items, inline items, referrers, the parent group and the
 * original chain. The commentary object and a list of weakly held observers form the one piece of
 * shared mutable state. setActivity and setLikedOnService update that state and notify observers
 * on the main thread. Equality uses the id, the server hash and the attached ad, and the DiffUtil
 * callback relies on it.
 */
package flipboard.model

import android.net.Uri
import android.text.TextUtils
import android.util.Patterns
import androidx.recyclerview.widget.DiffUtil
import ads.NativeAdUtils
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.section.item.DiscoModStyle
import flipboard.service.AdManager
import flipboard.service.ConfigHolder
import flipboard.service.ConfigManager
import flipboard.service.FeedItemUtil
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import keywords.KeywordParser
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.ads2.SupportedSocialServices
import app.feed.text.UiUtils
import app.math.DisplayUtils
import util.FranchiseMeta
import app.math.UrlUtils
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale
import kotlin.math.abs

/**
 * Fields such as type, service, id, sourceURL and sectionLinks come from ItemFromServer;
 * everything here is derived from them or is client-side state.
 */
class FeedItem : ItemFromServer {
    /**
     * Compared with the caller's clock in shouldFetchActivity. It starts at 0, so any non-negative
     * time reports that activity should be fetched until setActivity stores an expiry.
     */
    @Transient
    private var activityExpires: Long = 0

    @delegate:Transient
    var commentary: CommentaryResult.Item<FeedItem> by FranchiseMeta { CommentaryResult.Item() }

    @delegate:Transient
    private var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by FranchiseMeta {
        ArrayList<WeakReference<CommentaryChangedObserver>>(5)
    }

    @Transient
    var adHolder: AdManager.PendingAd? = null

    @Transient
    var advertiserName: String? = null
    @Transient
    var dfpNativeCustomTemplateAd: NativeCustomFormatAd? = null
    @Transient
    var dfpUnifiedNativeAd: NativeAd? = null

    @Transient
    var discoModStyle = DiscoModStyle.CAROUSEL
    @Transient
    var isBrandSafetyAd = false
    @Transient
    var hideCaptionInAttribution = false
    @Transient
    var hideAvatar = false

    @Transient
    var isSponsoredByBrand: Boolean = false
    var sponsor: String? = null
    @Transient
    var sponsoredItemLogoImageUrlLightMode: Uri? = null
    @Transient
    var sponsoredItemLogoImageUrlDarkMode: Uri? = null
    @Transient
    var sponsoredUrlClickout = false

    var logoUrl: String? = null
    @Transient
    var presentedBy: String? = null
    @Transient
    var sponsoredBy: String? = null
    @Transient
    var parentGroup: FeedItem? = null
    @Transient
    var sponsorUrl: String? = null
    // Strips the excerpt on first access and drops the raw excerpt text
    var strippedExcerptText: String? = null
        get() {
            // The lock makes reading the field, converting the text and clearing excerptText a
            // single step. Without it, a second thread could read the field as null before it is
            // set and then find excerptText already cleared, returning null.
            synchronized(this) {
                var text = field
                if (text == null) {
                    text = excerptText
                    if (text != null) {
                        field = with(UiUtils) { text.toPlainText() }
                        excerptText = null
                        // Reading through the getter again re-enters the same monitor, which is
                        // reentrant. It returns the field that was just stored. After this, the
                        // raw text is gone, so assigning null to this property later loses the
                        // excerpt for good.
                        text = strippedExcerptText
                    }
                }
                return text
            }
        }

    @Transient
    var positionInFeed: Int? = null
    var itemInsertIndex: Int = 0

    @delegate:Transient
    val strippedTitle: String? by lazy {
        title?.let { with(UiUtils) { it.toPlainText() } }
    }

    @delegate:Transient
    val plainText: String? by lazy {
        text?.let { with(UiUtils) { it.toPlainText() } }
    }

    fun addObserver(observer: CommentaryChangedObserver) {
        // duplicates are not allowed
        if (!commentaryChangedObservers.any { observer === it.get() }) {
            commentaryChangedObservers.add(WeakReference(observer))
        }
    }

    fun canFetchActivity(): Boolean {
        // Both conditions must hold: the type is one of FeedItemUtil's content types, and the
        // server allows commentary.
        return FeedItemUtil.CONTENT_TYPES.contains(type) && canFetchCommentary
    }

    fun canShareUrl(): Boolean {
        return canShareLink && !sourceURL.isNullOrEmpty()
    }

    fun canShowFullBleedImage(widthFraction: Float, heightFraction: Float): Boolean {
        // A missing image or any nsfw value above zero rules out full bleed before any sizes are
        // computed.
        val image = availableImage ?: return false
        if (nsfw > 0) {
            return false
        }
        val density = FlipboardManager.instance.resources.displayMetrics.density
        // The target area is converted to dp. For example, density 2, a 1080-pixel-wide screen and
        // a width fraction of 1 give 540; a 1920-pixel-tall screen and a height fraction of 0.5
        // give 480. The image's original sizes must be at least 540 by 480.
        val dp_width = widthFraction * DisplayUtils.screenWidth() / density
        val dp_height = heightFraction * DisplayUtils.screenHeight() / density
        if (image.original_width < dp_width) {
            return false
        }
        if (image.original_height < dp_height) {
            return false
        }
        if (!image.canShowFullBleed()) {
            return false
        }
        // The target ratio in the example is 540 / 480 = 1.125. An image whose aspectRatio() is
        // 1.5 differs by 0.375 and passes only if the configured maximum difference is greater
        // than that.
        val ratioDiff = abs(image.aspectRatio() - dp_width / dp_height)
        return ratioDiff < ConfigManager.config.imageMaxFullBleedRatioDifference
    }

    fun canShowOnCover(): Boolean {
        // The elvis operator binds tighter than ||, so each image defaults to false on its own.
        // The result is true when any of the three images exists and allows the cover.
        return inlineImage?.canShowOnCover()
                ?: false || albumArtImage?.canShowOnCover() ?: false
                || image?.canShowOnCover() ?: false
    }

    constructor() : super()

    constructor(type: String) {
        this.type = type
    }

    /**
     * Builds an item that represents the author behind a section link. Only the image URL slot of
     * the author image is filled.
     */
    constructor(link: FeedSectionLink) {
        this.service = link.service
        this.authorUsername = link.username
        this.userid = link.userID
        this.authorDisplayName = link.title
        this.sourceURL = link.sourceURL
        this.authorImage = Image(null, link.imageURL, null, null, null, null)
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other === this -> true
            other !is FeedItem -> false
            else -> id == other.id && hashCode == other.hashCode
                    && flintAd === other.flintAd
        }
    }

    fun findAdditionalUsage(): Map<String, Any?> {
        // Own entries go in first and the parent's entries after them, so on a shared key the
        // parent group's value wins. The lookup recurses up the whole parent chain.
        val ret = mutableMapOf<String, Any?>()
        additionalUsage?.let { ret.putAll(it) }
        parentGroup?.findAdditionalUsage()?.let { ret.putAll(it) }
        return ret
    }

    fun findOriginal(): FeedItem {
        var ret: FeedItem?
        var contentID = original
        if (contentID != null) {
            ret = contentID.findOriginal()
            if (ret != null) {
                return ret
            }
        }
        contentID = originalFlip
        if (contentID != null) {
            ret = contentID.findOriginal()
            if (ret != null) {
                return ret
            }
            return this
        }
        return this

    }

    val meldeTorServiceDomain: String?
        get() {
            var domain: String? = null
            // Only items whose service is "activity" have a domain. The userid is parsed with
            // OkHttp, which returns null for anything that is not a complete http or https URL, so
            // such ids give null instead of throwing.
            if ("activity" == service) {
                domain = userid
                if (domain != null) {
                    domain = domain.toHttpUrlOrNull()?.host
                }
            }
            return domain
        }

    val adMetricValues: AdMetricValues?
        get() = metricValues ?: flintAd?.metric_values

    val authorSectionLink: FeedSectionLink?
        get() = getSectionLink("author")

    val availableImage: Image?
        get() {
            // Sections return their tile image as is, with no validity check, so this branch can
            // return null or an invalid image.
            if (isSection || isSectionCover) {
                return section?.tileImage
            }

            if (isVideo) {
                // Videos never fall through to the other images. A missing or invalid poster
                // yields a placeholder, so this branch never returns null.
                val image = posterImage
                if (image == null || !image.isValid) {
                    return Image.createPlaceholder()
                }
                return image
            }

            if (isAlbum) {
                // For albums, the first valid image found recursively among the child items is
                // used. If none is found, the item's own images are tried.
                items?.asSequence()?.map { it.availableImage }?.firstOrNull { it != null && it.isValid }?.let {
                    return it
                }
            }

            // The priority is inline image, then album art, then the main image. The first one
            // that is non-null and valid wins.
            return sequenceOf(inlineImage, albumArtImage, image)
                .firstOrNull { it != null && it.isValid }
        }

    fun getBestUrl(width: Int, height: Int): String? {
        val image = availableImage ?: return null
        var url: String? = null
        // Only the large URL is checked, and its mime type is guessed from the file extension
        // alone. Any other image goes through getBestFitUrl with the requested size.
        image.largeURL?.let { largeUrl ->
            val mime = UrlUtils.guessMimeType(null, UrlUtils.extractExtension(largeUrl))
            if (mime != null && mime.contains("gif")) {
                // HAX: skip resizing images with mime type image/gif
                url = largeUrl
            }
        }
        return url ?: image.getBestFitUrl(width, height)
    }

    val brandSafetyAdjacentTopics: Set<String>
        get() {
            // The result is the union of this item's topic tags and those of every child and
            // inline item, gathered recursively. The set removes duplicates.
            val result = mutableSetOf<String>()
            result.addAll(relatedTopicTags)
            items?.let {
                for (item in it) {
                    result.addAll(item.brandSafetyAdjacentTopics)
                }
            }
            inlineItems?.let {
                for (item in it) {
                    result.addAll(item.brandSafetyAdjacentTopics)
                }
            }
            return result
        }

    val brandSafetyKeywords: Set<String>
        get() {
            val result = mutableSetOf<String>()
            // Title words are split, stripped by the cleaner pattern and lowercased in the default
            // locale. For example, a title with two words gives two keywords, unless the cleaner
            // empties one of them.
            result.addAll(
                strippedTitle?.let { KeywordParser.splitter.split(it, 0) }
                    ?.map { KeywordParser.cleaner.replace(it, "") }
                    ?.map { it.lowercase(Locale.getDefault()) } ?: emptyList()
            )
            items?.let {
                for (item in it) {
                    result.addAll(item.brandSafetyKeywords)
                }
            }
            inlineItems?.let {
                for (item in it) {
                    result.addAll(item.brandSafetyKeywords)
                }
            }
            // The useless-word list for the current language is removed after the children's
            // keywords are merged in, so filtered words are dropped from every level. If no list
            // exists for the language, nothing is removed.
            ConfigHolder.configSetting.adBrandSafetyUselessWords[Locale.getDefault().language]
                ?.map { it.lowercase(Locale.getDefault()) }?.let { result.removeAll(it) }
            return result
        }

    val brandSafetyTags: Set<String>
        get() {
            val result = mutableSetOf<String>()
            // A brandSafety value that is not an ArrayList contributes nothing instead of failing.
            val itemTags = additionalUsage?.get("brandSafety") as? ArrayList<String> ?: emptyList()
            result.addAll(itemTags)
            items?.let {
                for (item in it) {
                    result.addAll(item.brandSafetyTags)
                }
            }
            inlineItems?.let {
                for (item in it) {
                    result.addAll(item.brandSafetyTags)
                }
            }
            return result
        }

    val canMute: Boolean
        get() {
            val sourceDomain = sourceDomain
            // A null or blank source domain cannot be muted. Otherwise the domain must not appear,
            // as an exact string, in the configured immune list.
            return if (sourceDomain == null || sourceDomain.isBlank()) false
            else !ConfigManager.config.muteImmuneDomainList.contains(sourceDomain)
        }

    val captionItem: FeedItem?
        get() {
            val primaryItem = primaryItem
            val primaryText = primaryItem.plainText
            // The primary item is returned only when it is a distinct referrer with non-empty
            // plain text that does not repeat the title, ignoring case.
            return if (primaryItem !== this && !TextUtils.isEmpty(primaryText)
                && !title.equals(primaryText, ignoreCase = true)
            ) {
                primaryItem
            } else null
        }

    val captionText: String?
        get() {
            if (primaryItem.isRetweetText) {
                return null
            }
            // A "twitter" primary item whose original chain leads elsewhere uses this item's own
            // plain text as the caption.
            val isAttributionTweet = primaryItem.isAttributionTweet
                    && !primaryItem.isRetweetText
                    && primaryItem.findOriginal() != primaryItem
            val firstAttribution = referredByItems?.firstOrNull()
            val title = title
            val text: String? =
                if (isAttributionTweet) {
                    plainText
                } else if (firstAttribution != null
                    && !firstAttribution.isType("comment")
                    && !firstAttribution.plainText.isNullOrEmpty()
                    && !firstAttribution.isRetweetText
                    && (title.isNullOrEmpty() || !title.equals(firstAttribution.plainText, ignoreCase = true))
                ) {
                    firstAttribution.plainText
                } else {
                    // This fallback uses the caption item's raw text, not its plain text.
                    captionItem?.text
                }
            // matches() requires the whole text to be a web URL, so a caption that is only a link
            // is dropped, while text that merely contains a link is kept.
            return if (text != null && !Patterns.WEB_URL.matcher(text).matches()) {
                text
            } else null
        }

    val communitySectionLink: FeedSectionLink?
        get() = getSectionLink("community")

    fun getCroppableImages(maxImagesToGet: Int): List<Image> {
        // This item comes first, then inline items of image type. Items without an image or marked
        // noCrop are dropped before the cap is applied. For example, with a cap of 3, this item
        // plus four inline images, one of them noCrop, gives this image and the first two
        // croppable inline images.
        return (listOf(this) + (inlineItems?.filter(FeedItem::isImage) ?: emptyList()))
            .mapNotNull { it.availableImage }
            .filter { !it.noCrop() }
            .take(maxImagesToGet)
    }

    val customizerVideoUrl: String?
        get() = customizer?.url

    val detailSectionLink: FeedSectionLink?
        get() = getSectionLink("link")

    val dfpMediaContent: MediaContent?
        get() = dfpUnifiedNativeAd?.mediaContent ?: dfpNativeCustomTemplateAd?.let { NativeAdUtils.getMediaContent(it) }

    val firstAttributionItem: FeedItem?
        get() = referredByItems?.firstOrNull { item ->
            item.isStatus || item.isAttributionLike || item.isAttributionTweet
        }

    val flintAd: Ad?
        get() = adHolder?.ad

    val flipAttributionItem: FeedItem?
        get() = referredByItems?.firstOrNull { it.isStatus }

    val galleryCustomizations: List<GalleryCustomizations>?
        get() = customizer?.customizations?.itemRenderHints?.galleryLayout

    fun getIdString(): String? = id?.toString()

    val imageCount: Int
        get() {
            // Counts 1 for this item's own croppable image, plus every inline image item that has
            // an image which is not noCrop. Inline items without an image are excluded because the
            // comparison with false fails on null. Unlike getCroppableImages, there is no cap.
            val count = availableImage?.takeUnless(Image::noCrop)?.let { 1 } ?: 0
            return count + (inlineItems?.filter {
                it.isImage && it.availableImage?.noCrop() == false
            }?.size ?: 0)
        }

    val imageUrl: String?
        get() {
            // A video with a poster returns the poster's image string. A video without one falls
            // through to the normal image order below.
            if (isVideo && posterImage != null) {
                return posterImage?.image
            }
            if (isAlbum) {
                items?.mapNotNull { it.imageUrl }?.firstOrNull()?.let { return it }
            }
            // Sizes are tried across all three images before moving to the next size: every medium
            // URL first, then every large one, then small. The main image's small URL is the last
            // resort.
            return listOf(
                inlineImage?.mediumURL,
                albumArtImage?.mediumURL,
                image?.mediumURL,
                inlineImage?.largeURL,
                albumArtImage?.largeURL,
                image?.largeURL,
                inlineImage?.smallURL,
                albumArtImage?.smallURL
            ).firstNotNullOfOrNull { it } ?: image?.smallURL
        }

    val inlineH264OrYoutubeVideoItem: FeedItem?
        get() = inlineItems?.firstOrNull {
            with(it) {
                // Either a direct H.264 URL, or a "youtube.com" domain with a source URL, is
                // accepted. Dimensions of 0 pass the check; only negative values are rejected.
                isVideo && (h264URL != null ||
                        "youtube.com" == sourceDomain && sourceURL != null) &&
                        width > -1 && height > -1
            }
        }

    val inlineH264VideoItem: FeedItem?
        get() = inlineItems?.firstOrNull {
            it.isVideo && it.h264URL != null && it.width > -1 && it.height > -1
        }

    val itemRenderHints: CustomizationsRenderHints?
        get() = customizer?.customizations?.itemRenderHints

    val largestUrl: String?
        get() = getBestUrl(Int.MAX_VALUE, Int.MAX_VALUE)

    val magazineSectionLink: FeedSectionLink?
        get() = getSectionLink("magazine")

    val maxDfpAdHeight: Int
        get() = (dfp_ad_sizes?.map(DfpAdSize::height)?.maxOrNull())
            ?: 250

    val maxDfpAdWidth: Int
        get() = (dfp_ad_sizes?.map(DfpAdSize::width)?.maxOrNull())
            ?: 300

    val minDfpAdHeight: Int
        get() = (dfp_ad_sizes?.map(DfpAdSize::height)?.minOrNull())
            ?: 250

    val minDfpAdWidth: Int
        get() = (dfp_ad_sizes?.map(DfpAdSize::width)?.minOrNull())
            ?: 300

    val moreStoriesSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStories")

    val moreStoriesUserSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStoriesUser")

    val multiPageSpan: Int
        get() = customizer?.customizations?.itemRenderHints?.multipageSpan ?: -1

    val optOutSectionLink: FeedSectionLink?
        get() = sectionLinks?.firstOrNull {
            it.type == "subsection" && it.linkType == "feature"
        }

    val originalHeight: Int
        get() = availableImage?.original_height ?: 0

    val originalItem: FeedItem?
        get() {
            return original ?: originalFlip
        }

    val originalWidth: Int
        get() = availableImage?.original_width ?: 0

    val overlayCustomizations: List<OverlayCustomizations>?
        get() = itemRenderHints?.overlays

    val primaryItem: FeedItem
        get() = referredByItems?.firstOrNull { !it.isComment() } ?: this

    val relatedTopicTags: List<String>
        get() = relatedTopics.map(FeedSectionLink::topicTag)

    val relatedTopics: List<FeedSectionLink>
        get() = sectionLinks?.filter { it.isType("topic") } ?: emptyList()

    /**
     * For flag reporting, we try to report the first reason section this item appears in if we can.
     */
    val sectionIdToReportWhenFlagged: String?
        get() {

            val reasonLink =
                (reason?.sectionLinks?.firstOrNull())
            // The reason's first link is used only when it carries a remote id. Otherwise, the
            // item's own sectionID is used.
            val reasonExists = reason?.sectionLinks != null && reasonLink?.remoteid != null

            val ret = if (reasonExists) reasonLink!!.remoteid else sectionID

            if ("auth/flipboard/coverstories" == ret) {
                // For the cover-stories section, the author link is read from the primary item.
                // This item is used instead when the primary has no section links and this one has
                // some. A missing author link, or one with a null or empty remote id, keeps the
                // cover-stories id.
                val item = if (primaryItem.sectionLinks.isNullOrEmpty() && !sectionLinks.isNullOrEmpty()) this else primaryItem
                item.authorSectionLink?.let {section ->
                    return section.remoteid?.takeUnless { it.isEmpty() } ?: ret
                }
                return ret

            } else {
                return ret
            }
        }

    val statusText: String?
        get() {
            // Status text comes from this item when it is a status, otherwise from the first
            // status among its referrers.
            val item = if (isStatus) this
            else referredByItems?.firstOrNull { it.isStatus }
            return item?.plainText
        }

    val topicName: String?
        get() = (authorSectionLink ?: topicSectionLink)?.title

    val topicSectionLink: FeedSectionLink?
        get() = getSectionLink("topic")

    val videoUrl: String?
        get() = h264URL ?: videoSiteURL ?: sourceURL

    private fun getSectionLink(sectionLinkType: String): FeedSectionLink? =
        sectionLinks?.find { it.isType(sectionLinkType) }

    fun hasDoubleChinAttribution(): Boolean {
        val primary = primaryItem
        val original = primary.findOriginal()
        // Despite the variable name, this checks that the primary item's service is "flipboard".
        // It is the counterpart of hasRetweetAttribution: when the primary's original chain leads
        // to another item, exactly one of the two is true.
        val thirdPartyService = primary.service != null && "flipboard" == primary.service
        return original !== primary && thirdPartyService
    }

    fun hasItemActionBarAttribution(): Boolean {
        // A null referrer list falls through to false.
        referredByItems?.any { it.authorDisplayName != null }?.let { return it }
        return false
    }

    fun hasReason(): Boolean = reason?.sectionLinks?.isNotEmpty() == true

    fun hasReferredByItems(): Boolean = referredByItems?.isNotEmpty() == true

    fun hasRetweetAttribution(): Boolean {
        val primary = primaryItem
        val original = primary.findOriginal()
        val flipboardService = primary.service != null && "flipboard" == primary.service
        return original !== primary && !flipboardService
    }

    fun hasSameSourceUrl(other: FeedItem): Boolean {
        var equal = false
        // Only the other item's AMP state decides whether AMP URLs or plain source URLs are
        // compared. Each side falls back to the item it refers to. When this side's URL is null,
        // the result is false even if both URLs are null.
        if (other.isAMP) {
            val otherAMPURL = other.sourceAMPURL ?: other.refersTo?.sourceAMPURL
            val ampURL = sourceAMPURL ?: refersTo?.sourceAMPURL
            if (ampURL != null) {
                equal = ampURL == otherAMPURL
            }
        } else {
            val otherURL = other.sourceURL ?: other.refersTo?.sourceURL
            val url = sourceURL ?: refersTo?.sourceURL
            if (url != null) {
                equal = url == otherURL
            }
        }
        return equal
    }

    fun hasServiceItem(): Boolean = primaryItem !== this

    override fun hashCode(): Int {
        // Combines the same three parts as equals. Equal items share the same ad object, so they
        // also produce the same ad hash, and the contract with equals holds.
        return ((id?.hashCode() ?: 0) * 31 + java.lang.Long.hashCode(hashCode)) * 31 +
                (flintAd?.hashCode() ?: 0)
    }

    /**
     * A creation date of 0 is treated as unknown, so the date is hidden.
     */
    fun hideTimelineDate(): Boolean = hideTimelineDate || dateCreated == 0L

    val isAMP: Boolean
        get() = !TextUtils.isEmpty(sourceAMPURL)

    val isActivityItem: Boolean
        get() = isType("activity")

    fun isAdWithWebView(): Boolean {
        return when {
            isMraidAd || isMraidAdx || isNativeAdx -> true
            // Ad types that render in a web view are checked on this item first, then recursively
            // on the item it refers to.
            refersTo?.isAdWithWebView() == true -> true
            else -> false
        }
    }

    val isAlbum: Boolean
        get() = isType("album")

    val isAttributionAdd: Boolean
        get() = !isFromThirdPartyService && "status" == type

    val isAttributionLike: Boolean
        get() = "like" == type

    val isAttributionTweet: Boolean
        get() = "twitter" == service

    val isAttributionYouTube: Boolean
        get() = sourceDomain == "youtube.com"

    val isAudio: Boolean
        get() = isType("audio")

    fun isAuthor(user: UserSession): Boolean {
        // Compares against the primary item's author, so for an item with a non-comment referrer
        // this is the referrer's user. A uid of "0" never matches.
        val authorID = primaryItem.userid
        user.uid?.let {
            return "0" != it && user.uid == authorID
        }
        return false
    }

    val isBriefingTopicCard: Boolean
        get() = isType("topic_card")

    val isCinemaLoop: Boolean
        get() = isType("promotedVideo")

    fun isDfpCustomTemplateAd(): Boolean {
        return isNativeAdx && dfpNativeCustomTemplateAd != null
    }

    val isDfpRedirect: Boolean
        get() = isType("dfp-redirect")

    val isDiscoMod: Boolean
        get() {
            val useDiscoModSingleColumn = FlipboardManager.instance.isPhone
            // Only phones use the discovery-module layout, and only group items with that
            // preferred style qualify.
            if (!useDiscoModSingleColumn || !isGroup) {
                return false
            }
            return "discoveryModule" == groupRenderHints?.preferredLayoutStyle
        }

    val isFromMeldeTor: Boolean
        get() = service in SupportedSocialServices.serviceNames

    val isFromBluesky: Boolean
        get() = "bluesky" == service

    val isFromThirdPartyService: Boolean
        get() = "flipboard" != service

    val isGroup: Boolean
        get() = isType("group")

    val isImage: Boolean
        get() = isType("image")

    val isLikeSubtype: Boolean
        get() = "like" == subtype

    val isLikeable: Boolean
        get() = canLike && !socialActivityId.isNullOrBlank()

    fun isLikeableByUser(user: UserSession): Boolean {
        // Items from the "activity" service need the user's MeldeTor setting. No item is likeable
        // while the user reports that it should sync.
        return isLikeable && (user.meldeTorEnabled || "activity" != service)
                && !user.shouldSync()
    }

    val isLiked: Boolean
        get() = isLikedOnService(service)

    fun isLikedOnService(service: String?): Boolean {
        // The like state is looked up for the user's account on the given service. With no such
        // account, or when liking is not allowed, the result is false.
        val account = FlipboardManager.instance.user.getAccountByService(service)
        if (isLikeableByUser(FlipboardManager.instance.user) && account != null) {
            return commentary.isLiked(account.service, account.serviceId)
        }
        return false
    }

    val isMraidAd: Boolean
        get() = isType("mraid")

    val isMraidAdx: Boolean
        get() = isType("mraid-adx")

    fun isMraidFullBleed(): Boolean {
        if (isType("mraid-adx")) {
            val sizes = dfp_ad_sizes
            // Only the first DFP size is checked. An empty list counts as no size.
            val mainSize = if (sizes != null) sizes.firstOrNull() else null
            if (mainSize != null && mainSize.width == 1 && mainSize.height == 1) {
                return true
            }
        }
        if (isType("mraid")) {
            // Plain MRAID ads take their size from the size field instead of the DFP list. A 1 by
            // 1 size means full bleed in both branches.
            if (size?.width == 1 && size?.height == 1) {
                return true
            }
        }
        return false
    }

    val isMultiPage: Boolean
        get() = customizer?.customizations?.itemRenderHints?.multipageSpan?.takeIf { it > 0 } != null

    val isNativeAd: Boolean
        get() = isType("native-ad")

    val isNativeAdx: Boolean
        get() = isType("native-adx")

    val isPagebox: Boolean
        get() = isType("pagebox")

    val isPost: Boolean
        get() = isType("post")

    /**
     * An item inside a promoted group counts as promoted, even without its own ad holder.
     */
    fun isPromoted(): Boolean = adHolder != null || parentGroup?.adHolder != null

    /** [isPromoted], for Kotlin callers that read it as a property. */
    val isPromoted: Boolean
        /**
         * The property's getter would clash with the isPromoted() function on the JVM, so it is
         * renamed.
         */
        @JvmName("isPromotedProperty")
        get() = isPromoted()

    val isPromotedAction: Boolean
        get() = isType("promotedAction")

    val isRateMe: Boolean
        get() = isType("synthetic-rate-me")

    val isRecommendedMagazines: Boolean
        get() = "recommendedMagazines" == groupType

    val isRecommendedTopics: Boolean
        get() = "recommendedTopics" == groupType

    fun isRoundUp(): Boolean = similarItems?.isNotEmpty() == true

    val isSection: Boolean
        get() = isType("section")

    val isSectionCover: Boolean
        get() = isType("sectionCover")

    val isSidebar: Boolean
        get() = isType("sidebar")

    val isStatus: Boolean
        get() = isType("status")

    val isStoryBoard: Boolean
        get() {
            val useStoryBoardCardDimension = FlipboardManager.instance.isPhone
            return useStoryBoardCardDimension && "carousel" == groupRenderHints?.preferredLayoutStyle
        }

    val isStoryboardSection: Boolean
        get() = isSection && "bundle" == section?.feedType

    fun isType(type: String) = this.type == type

    val isVast: Boolean
        get() = vast != null

    val isVideo: Boolean
        get() = isType("video")

    val isVideoAd: Boolean
        get() = isCinemaLoop || vast != null

    fun removeObserver(observer: CommentaryChangedObserver) {
        // Matches are collected into a copy first, so removing them does not disturb the
        // iteration. Cleared references stay until the next notification prunes them.
        commentaryChangedObservers.filter {
            observer === it.get()
        }.forEach { reference ->
            commentaryChangedObservers.remove(reference)
        }
    }

    fun setActivity(activity: CommentaryResult.Item<FeedItem>?, activityExpires: Long) {
        // A null activity is ignored entirely, and the expiry is not updated either.
        if (activity != null) {
            // All changes run later on the main thread, so shouldFetchActivity may still return
            // true until that runnable has run.
            FlipboardManager.instance.runOnMainThread {
                this.activityExpires = activityExpires
                // The change check must happen before the merge replaces commentary. Observers are
                // notified only when something changed.
                val commentaryChanged = commentary.hasChanged(activity)
                commentary = commentary.mergeInto(activity)
                if (commentaryChanged) {
                    notifyCommentaryChanged()
                }
            }
        }
    }

    fun setLiked(value: Boolean) {
        setLikedOnService(service, value)
    }

    /**
     * For example, an expiry of 1000 with now equal to 1000 returns true; an expiry of 1001
     * returns false.
     */
    fun shouldFetchActivity(now: Long) = activityExpires <= now

    fun socialServiceName(): String? {
        when {
            // A Flipboard social id takes precedence over the item's own service.
            flipboardSocialId != null -> return "flipboard"
            else -> return service
        }
    }

    private fun isComment(): Boolean = "comment" == type

    /**
     * Must only be called on the UI thread.
     */
    private fun notifyCommentaryChanged() {
        // A snapshot is iterated, so observers may add or remove themselves during the callback.
        // Cleared references can then be removed from the live list without breaking the loop.
        val i: Iterator<WeakReference<CommentaryChangedObserver>> = commentaryChangedObservers.toList().iterator()
        while (i.hasNext()) {
            val observerRef = i.next()
            val observer = observerRef.get()
            if (observer != null) {
                observer.onCommentaryChanged(this)
            } else {
                commentaryChangedObservers.remove(observerRef)
            }
        }
    }

    interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }

    fun setLikedOnService(service: String?, isLiked: Boolean) {
        if (isLikeableByUser(FlipboardManager.instance.user)) {
            // With no account for the service, nothing changes. The commentary is updated on the
            // calling thread; only the notification is posted to the main thread, and only when
            // setLiked reports a change.
            val account = FlipboardManager.instance.user.getAccountByService(service) ?: return

            if (commentary.setLiked(isLiked, account.service, account.serviceId, account.screenName,
                    account.name, account.profileImageUrl)
            ) {
                FlipboardManager.instance.runOnMainThread {
                    notifyCommentaryChanged()
                }
            }
        }
    }

    // The Java getter forms of these properties, for Kotlin callers that call them as getters.
    @JvmName("getAuthorDisplayNameValue")
    fun getAuthorDisplayName(): String? = authorDisplayName
    /**
     * Each JvmName gives the function a distinct JVM name, so it does not clash with the getter
     * generated for the property of the same name.
     */
    @JvmName("getAuthorUsernameValue")
    fun getAuthorUsername(): String? = authorUsername
    @JvmName("getAuthorImageValue")
    fun getAuthorImage(): Image? = authorImage
    @JvmName("getAuthorSectionLinkValue")
    fun getAuthorSectionLink(): FeedSectionLink? = authorSectionLink
    @JvmName("getPrimaryItemValue")
    fun getPrimaryItem(): FeedItem = primaryItem
    @JvmName("getAvailableImageValue")
    fun getAvailableImage(): Image? = availableImage
    @JvmName("getPlainTextValue")
    fun getPlainText(): String? = plainText
    @JvmName("getItemPriceValue")
    fun getItemPrice(): String? = itemPrice
    @JvmName("getFlintAdValue")
    fun getFlintAd(): Ad? = flintAd
    @JvmName("getDfpUnifiedNativeAdValue")
    fun getDfpUnifiedNativeAd(): NativeAd? = dfpUnifiedNativeAd
    @JvmName("getDfpMediaContentValue")
    fun getDfpMediaContent(): MediaContent? = dfpMediaContent
    @JvmName("getIdValue")
    fun getId(): String? = id
    /**
     * The is-functions use a Call suffix on the JVM for the same reason: their plain names match
     * the property getters.
     */
    @JvmName("isVideoCall")
    fun isVideo(): Boolean = isVideo
    @JvmName("isStatusCall")
    fun isStatus(): Boolean = isStatus
    @JvmName("isNativeAdCall")
    fun isNativeAd(): Boolean = isNativeAd
    @JvmName("isAttributionTweetCall")
    fun isAttributionTweet(): Boolean = isAttributionTweet
    @JvmName("isAttributionAddCall")
    fun isAttributionAdd(): Boolean = isAttributionAdd
    @JvmName("isRetweetTextCall")
    fun isRetweetText(): Boolean = isRetweetText
    @JvmName("isGroupCall")
    fun isGroup(): Boolean = isGroup
    @JvmName("isFromMeldeTorCall")
    fun isFromMeldeTor(): Boolean = isFromMeldeTor
    @JvmName("isAttributionLikeCall")
    fun isAttributionLike(): Boolean = isAttributionLike
    @JvmName("isSectionCall")
    fun isSection(): Boolean = isSection
    @JvmName("isPostCall")
    fun isPost(): Boolean = isPost
    @JvmName("isFromBlueskyCall")
    fun isFromBluesky(): Boolean = isFromBluesky
    @JvmName("isStoryboardSectionCall")
    fun isStoryboardSection(): Boolean = isStoryboardSection
    @JvmName("isVastCall")
    fun isVast(): Boolean = isVast
    @JvmName("isFromThirdPartyServiceCall")
    fun isFromThirdPartyService(): Boolean = isFromThirdPartyService
    @JvmName("getInReplyToIDValue")
    fun getInReplyToID(): String? = inReplyToID
    @JvmName("getSectionLinksValue")
    fun getSectionLinks(): List<FeedSectionLink>? = sectionLinks
    @JvmName("getServiceValue")
    fun getService(): String? = service
    @JvmName("getMagazineSectionLinkValue")
    fun getMagazineSectionLink(): FeedSectionLink? = magazineSectionLink
    @JvmName("getMeldeTorServiceDomainValue")
    fun getMeldeTorServiceDomain(): String? = meldeTorServiceDomain
    @JvmName("getReferredByItemsValue")
    fun getReferredByItems(): List<FeedItem>? = referredByItems
    @JvmName("getFirstAttributionItemValue")
    fun getFirstAttributionItem(): FeedItem? = firstAttributionItem
    @JvmName("getTypeValue")
    fun getType(): String? = type
    @JvmName("getVideoInfoValue")
    fun getVideoInfo(): Ad.VideoInfo? = videoInfo
    @JvmName("getPosterImageValue")
    fun getPosterImage(): Image? = posterImage
    @JvmName("getLogoUrlValue")
    fun getLogoUrl(): String? = logoUrl
    @JvmName("getInlineH264VideoItemValue")
    fun getInlineH264VideoItem(): FeedItem? = inlineH264VideoItem
    @JvmName("getDfpNativeCustomTemplateAdValue")
    fun getDfpNativeCustomTemplateAd(): NativeCustomFormatAd? = dfpNativeCustomTemplateAd
    @JvmName("getAdMetricValuesValue")
    fun getAdMetricValues(): AdMetricValues? = adMetricValues
    @JvmName("getAdChoicesImageValue")
    fun getAdChoicesImage(): String? = adChoicesImage
    @JvmName("getGroupRenderHintsValue")
    fun getGroupRenderHints(): FeedItemRenderHints? = groupRenderHints
    @JvmName("isActivityItemCall")
    fun isActivityItem(): Boolean = isActivityItem

    companion object {

        const val CONTENT_QUALITY_HIGH = "high"

        /**
         * Items count as the same entry when their ids match. Their contents count as the same
         * only under equals, which also compares the server hash and the ad object, so a changed
         * hash with the same id rebinds the row instead of replacing it.
         */
        val diffUtilItemCallback: DiffUtil.ItemCallback<FeedItem> by lazy {
            object : DiffUtil.ItemCallback<FeedItem>() {
                override fun areContentsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
                    return oldItem == newItem
                }

                override fun areItemsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
                    return oldItem.id == newItem.id
                }
            }
        }
    }
}
