/*
 * Holds one item's fields as the server sends them, mapped from JSON through Gson's
 * @SerializedName. Properties carry defaults that stand whenever nothing assigns them. A few
 * computed getters give each reader a value when the preferred field is missing: author display
 * name, call-to-action text, next page key, social activity id and web URL each try a chain of
 * fields in a fixed order. The pinned flag also checks the global config on every read, so its
 * reported value can change while the item itself does not. Many properties have private setters,
 * so code outside the class can read them but cannot assign them.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName
import app.math.RxUtils
import app.notifications.NotificationType
import flipboard.json.JsonObject2
import flipboard.model.ads.AdSize
import flipboard.service.ConfigManager

/**
 * Declared open, so subclasses can add fields and inherit the fallback getters below.
 */
open class ItemFromServer : JsonObject2() {
    var EOS: Boolean = false
    var VAST: Vast? = null

    /** [VAST], under the name Kotlin callers read. */
    val vast: Vast?
        get() = VAST
    /**
     * Binds the JSON key "private" to this property, so the Kotlin name can differ from the key.
     */
    @SerializedName("private")
    var _private: Boolean = false
    var action: String? = null
    /**
     * [callToActionText] is checked prior to this so this title will only show up as a last resort
     */
    private var actionTitle: String? = null
    /**
     * This and every other property with a private setter can be read anywhere but assigned only
     * inside this class. Gson, whose annotation this class uses, writes fields by reflection
     * rather than through Kotlin setters.
     */
    var actionURL: String? = null
        private set
    var adChoicesClickUrl: String? = null
        private set
    var adChoicesImage: String? = null
        private set
    /**
     * Declared val and started at true, so Kotlin code cannot reassign it.
     */
    val adOK: Boolean = true
    var adPreRollOk: Boolean = false
        private set
    var additionalUsage: Map<String, Any>? = null
    var albumArtImage: Image? = null
    var artist: String? = null
    var audioURL: String? = null
    /**
     * The getter tries hostDisplayName first, then the stored value, then authorUsername, so a
     * stored name stays hidden while hostDisplayName is set. With host "A" and stored "B" it reads
     * "A"; with both null and username "c" it reads "c". Assigning here changes only the middle
     * link.
     */
    var authorDisplayName: String? = null
        get() = hostDisplayName ?: field ?: authorUsername
    var authorImage: Image? = null
    var authorURL: String? = null
    var authorUsername: String? = null
    var backgroundColor: String? = null
    // fall back to the title for displaying a CTA, too
    var callToActionText: String? = null
        get() = field ?: actionTitle
    /**
     * These capability flags start true, except canRead, which starts false, and they keep those
     * values when nothing assigns them.
     */
    var canAutoplay: Boolean = true
    var canFetchCommentary: Boolean = true
    var canLike: Boolean = true
    var canRead: Boolean = false
    var canReply: Boolean = true
    var canSaveImage: Boolean = true
    var canShare: Boolean = true
    var canShareLink: Boolean = true
    var canUnread: Boolean = true
    var caption: String? = null
    var clickTrackingUrls: List<String>? = null
    var clickValue: String? = null
    var contentImage: Image? = null
        private set
    var contentQuality: String? = null
        private set
    var contentTitle: String? = null
        private set
    var coverImage: Image? = null
    /**
     * Unlike the other list fields, this one is typed MutableList, so holders may add or remove
     * cross posts in place.
     */
    var crossPosts: MutableList<FeedItem>? = null
    var cta_text: String? = null
        private set
    var customizer: FeedItemCustomizer? = null
    var dateCreated: Long = 0
    var description: String? = null
    var dfp_ad_sizes: List<DfpAdSize>? = null
    var dfp_unit_id: String? = null
    var duration: Long = 0
    var excerptText: String? = null
    var feedTitle: String? = null
    var feedType: String? = null
    var flipboardItemURL: String? = null
        private set
    /**
     * @see socialActivityId
     */
    var flipboardSocialId: String? = null
        private set
    /**
     * Nullable but starting at 0, so it reads null only after something assigns null.
     */
    var followers: Int? = 0
    var fullText: String? = null
    var groupId: String? = null
    var groupRenderHints: FeedItemRenderHints? = null
    var groupType: String? = null
    var grouped: Boolean = false
    var groups: List<SidebarGroup>? = null
    var h264URL: String? = null
    /**
     * A Long property, separate from the hashCode() method; reading or setting it does not call or
     * change that method.
     */
    var hashCode: Long = 0
    var height: Int = 0
    var hideCaretIcon: Boolean = false
    var hideContributors: Boolean = false
    var hideOnCover: Boolean = false
    var hideSourceUrl: Boolean = false
    var hideTimelineDate: Boolean = false
    var hostDisplayName: String? = null
    var id: String? = null
    var image: Image? = null
    var imageAttribution: String? = null
    var imageURL: String? = null
    var impressionValue: String? = null
    var inReplyToID: String? = null
        private set
    var inlineImage: Image? = null
    var inlineItems: List<FeedItem>? = null
    var invite: Invite? = null
    var isBookmarked: Boolean = false
    var isRead: Boolean = false
    var isRetweetText: Boolean = false
        private set
    var itemPrice: String? = null
    var items: List<FeedItem>? = null
    var kvs: Map<String, Any>? = null
        private set
    var language: String? = null
    var license: String? = null
    var magazineTarget: String? = null
    var magazineVisibility: String? = null
    var mainItem: FeedItem? = null
    var message: String? = null
        private set
    var metricValues: AdMetricValues? = null
    var mimeType: String? = null
    var neverLoadMore: Boolean = false
    /**
     * The getter falls back to id when no key is stored: stored null with id "x" reads "x", and a
     * stored "k" always wins. Because of this, a non-null id means this never reads null.
     */
    var nextPageKey: String? = null
        get() = field ?: id
    var noItemStatus: Int = -1
    var noItemsText: String? = null
    var notificationType: NotificationType? = null
    var nsfw: Int = 0
    var openURL: String? = null
        private set
    var original: FeedItem? = null
    var originalFlip: FeedItem? = null
    var pageKey: String? = null
    var partnerID: String? = null
    var paywall: Boolean = false
        private set
    // only reported as pinned while the magazine advancement flag is enabled
    var pinned: Boolean = false
        get() = if (ConfigManager.config().enableVenetiaMagazineAdvancement) field else false
    var pinnedNotification: Boolean = false
    var piped: Boolean = false
        private set
    var postedBy: String? = null
    var posterImage: Image? = null
        private set
    var preselected: Boolean = false
    var profileSectionLink: FeedSectionLink? = null
    /**
     * Starts at 0.5f when nothing assigns a value.
     */
    var prominence: Float = 0.5f
    var publisher: String? = null
    var reason: Note? = null
    var reasonSimple: Note? = null
        private set
    var referredByItems: List<FeedItem>? = null
    var referrer: String? = null
        private set
    var refersTo: FeedItem? = null
    var remoteServiceItemID: String? = null
        private set
    var remoteid: String? = null
    var script: String? = null
    var section: FeedSection? = null
        private set
    var sectionID: String? = null
    var sectionLinks: List<FeedSectionLink>? = null
    @SerializedName("sections")
    var sections: List<FeedSectionLink>? = null
    var service: String? = null
    var sidebarType: String? = null
    var similarItems: List<FeedItem>? = null
    var size: AdSize? = null
    /**
     * Prefers flipboardSocialId and otherwise uses id: social id "s" with id "x" reads "s", and
     * null with id "x" reads "x". It reads null only when both are null.
     */
    val socialActivityId: String?
        get() = flipboardSocialId ?: id
    var sourceAMPURL: String? = null
    var sourceDomain: String? = null
        private set
    var sourceURL: String? = null
    var sponsored: Boolean = false
    var subhead: String? = null
    var subtitle: String? = null
    var subtype: String? = null
    var success: Boolean = false
    var text: String? = null
    var textColor: String? = null
    var textNoCaption: String? = null
        private set
    var time: Long = 0
    var title: String? = null
    var totalCount: Int = 0
    var type: String? = null
    var urls: List<String>? = null
    var user: UserServices? = null
    var userid: String? = null
    var vastCDNKey: String? = null
        private set
    var verifiedType: String? = null
    var videoClipURL: String? = null
    var videoInfo: Ad.VideoInfo? = null
    var videoService: String? = null
    var videoSiteURL: String? = null
    var visibilityDisplayName: String? = null
        private set
    var wantsFullPage: Boolean = false
    /**
     * Returns the best web url to use for showing this item in a web view.
     */
    val webUrl: String?
        get() = openURL ?: sourceAMPURL?.let { RxUtils.ampToWebUrl(it) } ?: sourceURL
    var width: Int = 0
}
