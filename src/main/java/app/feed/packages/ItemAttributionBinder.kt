/*
 * Fills an item header (avatar, name, optional badge, reason line) from a FeedItem and the Section
 * it is shown in. bind sends status items to bindStatusAttribution, which may also put a tinted
 * service icon beside the reason. All other items get a tap handler that opens the item, then go
 * to bindAuthorAndReason. Each path first picks an author link and sets isAuthorShown, then
 * chooses the reason text, and later steps read isAuthorShown, so that order must hold. Views are
 * looked up once at construction, and text colors are fixed there by isOverlay. Every bind resets
 * visibility, text and drawables so earlier binds leave nothing behind.
 */
package app.feed.packages

import android.content.Context
import android.view.View
import android.widget.TextView
import app.ads2.ActionHandler
import app.ads2.SupportedSocialServices
import app.ads2.insertHashBefore
import app.ads2.isFromSocialFollow
import app.ads2.isFromSocialFollowFlip
import app.ads2.isFromSocialFollowLike
import app.feed.text.UiUtils
import app.math.StringFormatter
import app.ads2.ServiceIds
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.AttributionBadgeView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Note
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Binds the "avatar + display name + reason line" header shown at the top of
 * package items:
 *  - Primary: avatar image + display name.
 *  - Secondary ("reason"): short text such as "Posted this story" or the
 *    attribution-tweet text, shown below the name.
 *
 * Pass [alsoSetContainerGoneWhenHidingBar]=true to also hide the whole
 * container when the bar is hidden.
 */
class ItemAttributionBinder(
    private val section: Section,
    private val containerView: View,
    private val actionHandler: ActionHandler,
    isOverlay: Boolean,
    private val alsoSetContainerGoneWhenHidingBar: Boolean = false
) {
    private val context: Context = containerView.context

    /**
     * Each id must exist under containerView: a failed lookup returns null, which the non-null
     * field type rejects, so construction throws.
     */
    private val avatarContainer: View = containerView.findViewById(
        R.id.package_item_attribution_actor_avatar_container
    )
    private val avatarView: FLMediaView = containerView.findViewById(
        R.id.package_item_attribution_actor_avatar
    )
    private val badgeView: AttributionBadgeView = containerView.findViewById(
        R.id.package_item_attribution_actor_avatar_badge
    )
    private val actorNameView: TextView = containerView.findViewById(
        R.id.package_item_attribution_actor_name
    )
    private val reasonView: TextView = containerView.findViewById(
        R.id.package_item_attribution_reason
    )

    private val whiteColor: Int = UiUtils.getColorRes(context, R.color.white)
    /**
     * Kept as a field because bindStatusAttribution also tints its service icon with it; in
     * overlay mode both text lines use white.
     */
    private val subtitleColor: Int = if (isOverlay) whiteColor
        else UiUtils.resolveThemeColor(context, R.attr.textTertiary)

    /**
     * True when [bind] found an author for this item.
     */
    var isAuthorShown: Boolean = false
        private set

    private var currentItem: FeedItem? = null

    /**
     * Text colors are set only here; no bind path changes them afterwards.
     */
    init {
        val primaryColor = if (isOverlay) whiteColor
            else UiUtils.resolveThemeColor(context, R.attr.textPrimary)
        actorNameView.setTextColor(primaryColor)
        reasonView.setTextColor(subtitleColor)
    }

    /**
     * @param hide when true, the author and reason views are cleared and hidden
     * (and the container too when [alsoSetContainerGoneWhenHidingBar] is set).
     */
    fun bind(item: FeedItem, hide: Boolean) {
        currentItem = item
        if (item.isStatus) {
            // Status items are not clickable.
            containerView.setOnClickListener(null)
            // setOnClickListener marks a view clickable even when given null, so clickability is
            // cleared after it; swapping these two lines would leave status items clickable.
            containerView.isClickable = false
            bindStatusAttribution(item, hide)
            return
        }
        // Each call replaces the listener from the previous bind, so a tap always opens the item
        // bound last.
        containerView.setOnClickListener { _ -> actionHandler.openItemInLayout(item) }
        bindAuthorAndReason(item, hide)
    }

    private fun bindAuthorAndReason(item: FeedItem, hide: Boolean) {
        // hide wins over every other rule, and bundles and sections with an attributionOverride
        // are hidden too. The compound drawables are cleared because a status bind may have left a
        // service icon on reasonView.
        if (hide || section.isBundle || section.attributionOverride != null) {
            isAuthorShown = false
            if (alsoSetContainerGoneWhenHidingBar) containerView.visibility = View.GONE
            avatarContainer.visibility = View.GONE
            UiUtils.setTextOrHide(actorNameView, null)
            UiUtils.setTextOrHide(reasonView, null)
            reasonView.setCompoundDrawables(null, null, null, null)
            return
        }
        // Restores visibility that a previous hidden bind may have set to GONE.
        containerView.visibility = View.VISIBLE

        // Items of the "flipboard" service show no actor in profile sections,
        // nor in following feeds unless they come from a social follow.
        // Retweets show no actor either.
        val authorLink: FeedSectionLink? = when {
            // The first matching branch wins: a "flipboard" item in a following feed still shows
            // its author when isFromSocialFollow holds, but in a profile section it never does.
            section.isProfile && item.service == "flipboard" -> null
            section.isFollowingFeed && !isFromSocialFollow(item) && item.service == "flipboard" -> null
            item.primaryItem.isRetweetText -> null
            else -> item.primaryItem.authorSectionLink
        }
        // Prefer the display name, falling back to the username.
        val authorName = authorLink?.authorDisplayName ?: authorLink?.authorUsername
        // The elvis above falls back only on null, so a display name of "" is not replaced by the
        // username and hides the author instead.
        if (authorLink != null && authorName != null && !authorName.isBlank()) {
            isAuthorShown = true
            avatarContainer.visibility = View.VISIBLE
            ImageLoader.with(context)
                .circleCrop()
                .placeholder(R.drawable.avatar_default)
                .load(authorLink.authorImage)
                .into(avatarView)
            UiUtils.setTextOrHide(actorNameView, authorName)
            // A badge appears only for "activity" links whose userID yields a URL from
            // ServiceIds.badgeUrlFor; both branches set its visibility so an earlier badge does
            // not linger.
            val badgeServiceId = if (authorLink.service == "activity") authorLink.userID else null
            val badgeUrl = badgeServiceId?.let { ServiceIds.badgeUrlFor(it) }
            if (badgeUrl != null) {
                badgeView.setBadgeUrl(badgeUrl)
                badgeView.visibility = View.VISIBLE
            } else {
                badgeView.visibility = View.GONE
            }
        } else {
            isAuthorShown = false
            avatarContainer.visibility = View.GONE
            UiUtils.setTextOrHide(actorNameView, null)
        }

        // Reason line: repost/reply/post text, the item's (or section's) reason,
        // or the like/flip attribution.
        val reasonNote: Note? = item.reasonSimple ?: section.meta.reasonSimple
        // Magazine and community sections never show a reason; otherwise the first true branch
        // below decides, and a null result from that branch does not fall through to later ones.
        val reason = if (section.isMagazine || section.isCommunity) null else when {
            // Names the primary item's author; the verb depends on the service, and any service
            // not listed gives no reason line.
            item.primaryItem.isRetweetText -> when (item.primaryItem.service) {
                "twitter" -> context.getString(R.string.attribution_retweet_subtitle, item.primaryItem.authorDisplayName)
                "pixelfed" -> context.getString(R.string.attribution_repost_subtitle, item.primaryItem.authorDisplayName)
                "bluesky" -> context.getString(R.string.attribution_repost_subtitle, item.primaryItem.authorDisplayName)
                "mastodon" -> context.getString(R.string.attribution_boost_subtitle, item.primaryItem.authorDisplayName)
                "activity" -> context.getString(R.string.attribution_boost_subtitle, item.primaryItem.authorDisplayName)
                else -> null
            }
            // A reply with a shown author quotes the title of the first section link flagged
            // inReplyToAuthor; with no such link the line stays empty.
            isAuthorShown && item.primaryItem.isFromThirdPartyService && item.primaryItem.inReplyToID != null -> item.primaryItem.sectionLinks
                ?.firstOrNull { it.inReplyToAuthor }
                ?.title
                ?.let { context.getString(R.string.attribution_quote_tweet_subtitle, it) }
            // Kotlin binds && tighter than ||, so this reads (isAuthorShown && isFromBluesky) ||
            // isFromMeldeTor: an MeldeTor item gets "posted this story" even when no author
            // is shown.
            isAuthorShown && item.primaryItem.isFromBluesky || item.primaryItem.isFromMeldeTor -> context.getString(R.string.posted_this_story)
            // Reached only when no author is shown outside profiles; the note comes from the item,
            // or else from the section's metadata.
            !isAuthorShown && !section.isProfile -> {
                val firstLink = reasonNote?.sectionLinks?.firstOrNull()
                when {
                    // No reason when there is no note, or when isSameSection holds for the note's
                    // first link.
                    reasonNote == null || section.isSameSection(firstLink) -> null
                    // Without a topic first link the note text is used as is; for a topic it
                    // passes through insertHashBefore with the link title.
                    firstLink == null || firstLink.type != "topic" -> reasonNote.text
                    else -> reasonNote.text?.insertHashBefore(firstLink.title)
                }
            }
            // Later branches are reached only when an author is shown or the section is a profile,
            // since the branch above catches every other case.
            item.isFromSocialFollowLike -> context.getString(R.string.liked_this_story)
            // In a profile this branch always applies once earlier ones fail, so profile items get
            // the magazine line or none.
            item.isFromSocialFollowFlip || section.isProfile || section.isCuratorLikes -> item.buildReasonText(context, section.isProfile)
            else -> null
        }
        UiUtils.setTextOrHide(reasonView, reason)
        // This path never sets an icon, so any icon left from a status bind is removed.
        reasonView.setCompoundDrawables(null, null, null, null)
    }

    private fun bindStatusAttribution(item: FeedItem, hide: Boolean) {
        // Only hide hides status items; bundle and attributionOverride sections are not checked on
        // this path.
        if (hide) {
            isAuthorShown = false
            if (alsoSetContainerGoneWhenHidingBar) containerView.visibility = View.GONE
            avatarContainer.visibility = View.GONE
            UiUtils.setTextOrHide(actorNameView, null)
            UiUtils.setTextOrHide(reasonView, null)
            reasonView.setCompoundDrawables(null, null, null, null)
            return
        }
        containerView.visibility = View.VISIBLE

        // Twitter and YouTube items, and "flipboard" service items in profile
        // sections, show no author; neither do retweets without their own text.
        val authorLink: FeedSectionLink? = when {
            // Service checks run before the retweet check, so a Twitter retweet with its own text
            // still shows no author.
            item.service == "twitter" ||
                item.service == "youtube" ||
                (section.isProfile && item.service == "flipboard") -> null
            item.primaryItem.isRetweetText ->
                if (item.primaryItem.text.isNullOrBlank()) {
                    null
                } else {
                    item.primaryItem.authorSectionLink
                }
            else -> item.primaryItem.authorSectionLink
        }
        val authorName = authorLink?.authorDisplayName ?: authorLink?.authorUsername
        if (authorLink != null && authorName != null && !authorName.isBlank()) {
            isAuthorShown = true
            avatarContainer.visibility = View.VISIBLE
            ImageLoader.with(context)
                .circleCrop()
                .placeholder(R.drawable.avatar_default)
                .load(authorLink.authorImage)
                .into(avatarView)
            UiUtils.setTextOrHide(actorNameView, authorName)
            val badgeServiceId = if (authorLink.service == "activity") authorLink.userID else null
            val badgeUrl = badgeServiceId?.let { ServiceIds.badgeUrlFor(it) }
            if (badgeUrl != null) {
                badgeView.setBadgeUrl(badgeUrl)
                badgeView.visibility = View.VISIBLE
            } else {
                badgeView.visibility = View.GONE
            }
        } else {
            isAuthorShown = false
            avatarContainer.visibility = View.GONE
            UiUtils.setTextOrHide(actorNameView, null)
        }

        // The first true branch wins: tweet attribution, then YouTube, then bare retweets,
        // replies, Bluesky or MeldeTor, and finally "flipboard" items.
        val attribution: String? = when {
            item.primaryItem.isAttributionTweet -> {
                val authorDisplayName = item.primaryItem.authorDisplayName
                // No author name means no attribution line, even for an attribution tweet.
                if (authorDisplayName.isNullOrBlank()) {
                    null
                } else if (!item.primaryItem.isRetweetText) {
                    StringFormatter.format(context.getString(R.string.author_tweeted_item_format), authorDisplayName)
                } else {
                    // For a retweet both names appear, the retweeter's and then the original
                    // author's from findOriginal; a missing original name drops the line rather
                    // than showing only one name.
                    val originalDisplayName = item.primaryItem.findOriginal().authorDisplayName
                    if (originalDisplayName != null) {
                        StringFormatter.format(context.getString(R.string.author_retweeted_author_format), authorDisplayName, originalDisplayName)
                    } else null
                }
            }
            item.primaryItem.isAttributionYouTube -> context.getString(R.string.youtube)
            // Only retweets with blank text land here; a retweet with text that is not an
            // attribution tweet falls through to the reply, Bluesky and "flipboard" checks.
            item.primaryItem.isRetweetText && item.primaryItem.text.isNullOrBlank() -> when (item.primaryItem.service) {
                "twitter" -> context.getString(R.string.attribution_retweet_subtitle, item.primaryItem.authorDisplayName)
                "pixelfed" -> context.getString(R.string.attribution_repost_subtitle, item.primaryItem.authorDisplayName)
                "bluesky" -> context.getString(R.string.attribution_repost_subtitle, item.primaryItem.authorDisplayName)
                "mastodon" -> context.getString(R.string.attribution_boost_subtitle, item.primaryItem.authorDisplayName)
                "activity" -> context.getString(R.string.attribution_boost_subtitle, item.primaryItem.authorDisplayName)
                else -> null
            }
            // Unlike the non-status path, this branch does not require a shown author.
            item.primaryItem.isFromThirdPartyService && item.primaryItem.inReplyToID != null -> item.primaryItem.sectionLinks
                ?.firstOrNull { it.inReplyToAuthor }
                ?.title
                ?.let { context.getString(R.string.attribution_quote_tweet_subtitle, it) }
            // Here Bluesky items get the line regardless of author, whereas the non-status path
            // requires a shown author for them.
            item.primaryItem.isFromBluesky || item.primaryItem.isFromMeldeTor -> context.getString(R.string.posted_this_story)
            // Magazine and community sections get no flip line, matching the rule in
            // bindAuthorAndReason.
            item.service == "flipboard" && !section.isMagazine && !section.isCommunity -> item.buildReasonText(context, section.isProfile)
            else -> null
        }
        UiUtils.setTextOrHide(reasonView, attribution)
        reasonView.setCompoundDrawables(null, null, null, null)

        // Service icon is only shown when there's no author avatar.
        if (!isAuthorShown) {
            // An icon needs non-blank attribution; for example, a tweet whose attribution came out
            // null gets no Twitter icon. When an author is shown, this block is skipped and the
            // drawables cleared just above stay empty.
            val iconRes = when {
                attribution.isNullOrBlank() -> null
                item.primaryItem.isAttributionTweet -> R.drawable.ic_service_twitter
                item.primaryItem.isAttributionYouTube -> R.drawable.ic_service_youtube
                item.primaryItem.service in SupportedSocialServices.getServiceNames() && item.primaryItem.isRetweetText ->
                    R.drawable.ic_boost
                else -> null
            }
            val iconDrawable = iconRes?.let {
                // setCompoundDrawables draws with the drawable's own bounds, so setBounds to the
                // dimension size is needed or the icon has zero size.
                val cached = UiUtils.getDrawableNonNull(context, it)
                val tinted = UiUtils.tintDrawable(cached, subtitleColor)
                val sizePx = context.resources.getDimensionPixelSize(R.dimen.package_item_attribution_reason_icon_size)
                tinted.setBounds(0, 0, sizePx, sizePx)
                tinted
            }
            reasonView.setCompoundDrawables(iconDrawable, null, null, null)
        }
    }

    companion object {
        /**
         * Describes the magazine the item was flipped or added into; outside
         * profile sections falls back to "flipped this story".
         */
        private fun FeedItem.buildReasonText(context: Context, isInProfileSection: Boolean): String? {
            // For example, a profile item flipped into a magazine titled "Tech" gets
            // flipped_item_into_format with "Tech", and other sections get
            // added_to_magazine_format. With a missing or blank title, a profile gets null and
            // other sections get flipped_this_story.
            val magazineName = primaryItem.magazineSectionLink?.title
            return if (!magazineName.isNullOrBlank()) {
                val format = if (isInProfileSection)
                    R.string.flipped_item_into_format
                else
                    R.string.added_to_magazine_format
                context.getString(format, magazineName)
            } else {
                if (isInProfileSection) null
                else context.getString(R.string.flipped_this_story)
            }
        }
    }
}
