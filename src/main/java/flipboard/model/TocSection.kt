package flipboard.model

import flipboard.json.HasUnknownElements
import flipboard.json.JsonObject2
import com.google.gson.annotations.SerializedName

/**
 * Feed section summary.
 */
class TocSection(
        var remoteid: String,
        var feedType: String? = null
) : JsonObject2(), HasUnknownElements {
    var title: String? = null
        set(value) {
            // Posting only on a real change keeps listeners from getting repeat events for the
            // same title.
            if (field != value) {
                field = value
                // Fires from the setter, so this also posts when a title is set during
                // construction or parsing.
                sectionTitleBus.post(this)
            }
        }

    var description: String? = null

    var image: Image? = null

    var imageUrl: String?
        get() {
            return this.image?.image
        }
        set(value) {
            // Setting a URL replaces the whole Image, dropping any other fields the old one held.
            this.image = Image(null, null, value, null, null, null)
        }

    var userid: String? = null

    val version: Int = -1

    var boardId: String? = null

    var service: String? = null
    var tag: String? = null

    var subsections: List<TopicInfo> = emptyList()

    /** The magazine's target, for a magazine section. */
    var magazineTarget: String? = null

    /** Whether the section's feed is assembled for the user (a dynamic feed). */
    var dynamicFeed: Boolean = false

    /** The magazine's fediverse handle, when the magazine is federated. */
    var magazineFederatedName: String? = null

    var excludedSubsections: List<TopicInfo> = emptyList()

    var sectionTitle: String? = null
    var ranking: BoardRanking? = null

    /**
     * Whether the author is followed/blocked by the user.
     */
    var isFollowingAuthor: Boolean = false
    var isBlockingAuthor: Boolean = false

    val magazines: List<FeedSectionLink> = emptyList()

    var rootTopic: TopicInfo? = null

    var fromInvite: Boolean = false

    var fromUserId: String? = null

    /** Type for "prominence" override */
    var prominenceOverrideType: String? = null

    /**
     * Mapped to the JSON key "private", which Kotlin cannot use as a property name.
     */
    @SerializedName("private")
    var _private: Boolean = false

    /**
     * {@link HasUnknownElements} implementation
     */

    var _more: Map<String, Any>? = null

    /**
     * Keeps fields the model does not declare so they are not lost.
     */
    override fun getUnknownElements(): Map<String, Any>? {
        return _more
    }

    override fun setUnknownElements(unknownElements: Map<String, Any>?) {
        _more = unknownElements
    }

    companion object {
        const val TYPE_BUNDLE = "bundle"

        /* Sections storyboards have a special section id prefix */
        const val SECTION_ID_STORYBOARD_PREFIX = "flipboard/package"
    }

    init {
        if (feedType == null) {
            // A remoteid with the storyboard prefix implies a bundle, but only when no feedType
            // was passed.
            if (this.remoteid.startsWith(SECTION_ID_STORYBOARD_PREFIX)) {
                feedType = TYPE_BUNDLE
            }
        }
    }
}
