/*
 * Renders the attribution row above a feed item. The row holds a face pile of avatars, a badge, a
 * one-line title naming who shared the item, and a subtitle saying how it was shared (reposted,
 * quoted, replied, added to a magazine, liked or posted). A caller fills it through
 * bindFirstAttribution or bindItem. Each of these first stores the item and section in lateinit
 * fields, because buildTitle, buildSubtitle, buildAuthorText and the section checks read them.
 * Each then builds the title, subtitle, face pile, avatar click handler and badge from one shared
 * list of items, and returns the item the row is about.
 */
package flipboard.gui.section

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.math.StringFormatter
import app.feed.text.UiUtils
import app.ads2.AutoSizeText
import app.ads2.TypefaceSpan

class ItemActionBarAttribution(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * The four child views are looked up by id in the layout that init inflates into this view.
     */
    private val avatarView by bindView<OverlappingFacePileView>(R.id.attribution_face_pile)
    private val badgeView by bindView<AttributionBadgeView>(R.id.attribution_badge)
    private val titleView by bindView<FLTextView>(R.id.attribution_title)
    private val subtitleView by bindView<FLTextView>(R.id.attribution_subtitle)

    /**
     * Both are lateinit and set only at the start of the two bind methods, so calling buildTitle
     * or buildSubtitle before a bind throws UninitializedPropertyAccessException.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section
    /**
     * When true, title and subtitle text turn white and their existing spans are recoloured
     * through updateSpanColors. When false, they use the theme's primary text colour. Link colours
     * for newly built text are also chosen from this flag, so setting it before binding keeps new
     * links in step.
     */
    var inverted: Boolean = false
        set(isInverted) {
            val color = if (isInverted) UiUtils.getColorRes(context, R.color.white) else UiUtils.resolveThemeColor(context, R.attr.textPrimary)
            for (textView in listOf(
                titleView,
                subtitleView
            )
            ) {
                textView.setTextColor(color)
                textView.updateSpanColors(isInverted)
                field = isInverted
            }
        }

    init {
        // Passing this as the root attaches the inflated children directly to this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.attribution_item_action_bar, this)

        orientation = HORIZONTAL
        avatarView.setAvatarSize(resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size))
    }

    /**
     * Finds "%s" in the raw format before formatting, so the argument starts at that same index in
     * the result and ends argument-length later. For example, "Added to %s" with "Travel" gives
     * start 9, end 15, and the click span and medium font cover exactly "Travel". This holds only
     * if the format has a "%s" and nothing before it changes length when formatted.
     */
    private fun buildClickableFormat(formattedString: String, formatArgument: String, clickableSpan: AutoSizeText.ClickSpan): SpannableStringBuilder {
        val start = formattedString.indexOf("%s")
        val replaced = StringFormatter.format(formattedString, formatArgument)
        val end = start + formatArgument.length
        val ellipsized = SpannableStringBuilder(replaced).apply {
            setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            setSpan(TypefaceSpan(FlipboardManager.instance.fontMedium), start, end, 0)
        }
        return ellipsized
    }

    /**
     * Splices rather than formats: copies the text before "%s", appends the argument, then resumes
     * two characters later to skip "%s". For example, "Reposted by %s" with "Ann" gives "Reposted
     * by Ann". The resource must contain "%s".
     */
    private fun formatResourceWithArgument(formattedStringResource: Int, formatArgument: CharSequence): SpannableStringBuilder {
        val formattedString = context.resources.getString(formattedStringResource)
        val formattedStart = formattedString.indexOf("%s")
        // Splice the argument in place of "%s" so that its spans are kept
        val formatted = SpannableStringBuilder()
        formatted.append(formattedString.subSequence(0, formattedStart))
        formatted.append(formatArgument)
        formatted.append(formattedString.subSequence(formattedStart + 2, formattedString.length))
        return formatted
    }

    /**
     * If any item is a repost whose original has an author name, the pile shows only that original
     * author. Otherwise it shows one face per item that has an author name and skips items without
     * one. The image URL may be null.
     */
    private fun buildFacePileItems(items: List<FeedItem>): List<OverlappingFacePileView.FacePileItem> {
        val retweetedItem = items.find { it.isRetweetText() }
        if (retweetedItem?.isRetweetText() == true) {
            val originalTweet = retweetedItem.findOriginal()
            if (originalTweet != null) {
                val authorName = originalTweet.getAuthorDisplayName()
                if (authorName != null) {
                    return listOf(OverlappingFacePileView.FacePileItem(authorName, originalTweet.getAuthorImage()?.getSmallestAvailableUrl()))
                }
            }
        }

        return items.mapNotNull { item ->
            item.getAuthorDisplayName()?.let {
                OverlappingFacePileView.FacePileItem(it, item.getAuthorImage()?.getSmallestAvailableUrl())
            }
        }
    }

    /**
     * The cases are tried in order and the first match wins. The repost, quote and reply cases
     * test the bound item's primary item, while the add, like, post and tweet cases test the first
     * entry of items. A null result leaves the subtitle empty.
     */
    private fun buildSubtitle(items: List<FeedItem>): CharSequence? {
        val firstItem = items.first()
        val primaryItem = item.getPrimaryItem()
        return when {
            primaryItem.isRetweetText() -> {
                val authorName = primaryItem.getAuthorDisplayName()
                if (authorName.isNullOrEmpty()) {
                    authorName
                } else {
                    // Each known service string maps to its own wording, and any other service
                    // gives a null subtitle.
                    val subtitleRes = when (primaryItem.getService()) {
                        "twitter"   -> R.string.attribution_retweet_subtitle
                        "bluesky"   -> R.string.attribution_repost_subtitle
                        "mastodon"  -> R.string.attribution_boost_subtitle
                        "pixelfed"  -> R.string.attribution_repost_subtitle
                        "activity"  -> R.string.attribution_boost_subtitle
                        else        -> null
                    }
                    if (subtitleRes == null) {
                        null
                    } else {
                        // When the reposter's author link already lies in the current section, the
                        // name is shown in medium font without a link, plus the handle. Otherwise
                        // buildAuthorText may make the name a link to the author's section.
                        if (isAuthorInSection(primaryItem, section)) {
                            val formatArgument = SpannableStringBuilder(authorName).apply {
                                setSpan(TypefaceSpan(FlipboardManager.instance.fontMedium), 0, length, 0)
                                primaryItem.getAuthorUsername()?.let { author ->
                                    append(" ").append(formatUsername(author))
                                }
                            }
                            formatResourceWithArgument(subtitleRes, formatArgument)
                        } else {
                            val author = buildAuthorText(primaryItem)
                            if(author == null) null else formatResourceWithArgument(subtitleRes, author)
                        }
                    }
                }
            }
            // A quote: the original differs from the primary item, so the subtitle names the
            // original's author (empty if missing) in medium font, followed by the grey handle.
            primaryItem.isAttributionTweet() && primaryItem.findOriginal() != primaryItem -> {
                val originalTweet = primaryItem.findOriginal()
                val formatArgument = SpannableStringBuilder(originalTweet.getAuthorDisplayName() ?: "").apply {
                    setSpan(TypefaceSpan(FlipboardManager.instance.fontMedium), 0, length, 0)
                    originalTweet.getAuthorUsername()?.let { author ->
                        append(" ").append(formatUsername(author))
                    }
                }
                formatResourceWithArgument(R.string.attribution_quote_tweet_subtitle, formatArgument)
            }
            primaryItem.isFromThirdPartyService() && primaryItem.getInReplyToID() != null -> {
                // Takes the first section link flagged as the replied-to author. If there is none,
                // or it has no title, the subtitle is null.
                val sectionLink = primaryItem.getSectionLinks()?.find { it.inReplyToAuthor }

                sectionLink?.title?.let { sectionTitle ->
                    formatResourceWithArgument(R.string.attribution_quote_tweet_subtitle, sectionTitle)
                }
            }
            firstItem.isAttributionAdd() -> {
                val magazineSectionLink = firstItem.getMagazineSectionLink()
                val magazineTitle = magazineSectionLink?.title

                // Falls back to the generic flipped text when the magazine has no usable title or
                // is the section's own table-of-contents section, where a link would lead back to
                // the same place.
                if (magazineTitle.isNullOrBlank() || (section.tocSection.remoteid == magazineSectionLink?.remoteid)) {
                    context.resources.getString(R.string.flipped_this_story)
                } else {
                    val linkColor = if (inverted) UiUtils.getColorRes(context, R.color.white) else UiUtils.resolveThemeColor(context, R.attr.textSecondary)
                    // The span makes the magazine title clickable and coloured like other
                    // secondary links.
                    val span = SectionLinkSpan(linkColor, magazineSectionLink, this)
                    val fmt = context.resources.getString(R.string.added_to_magazine_format)
                    buildClickableFormat(fmt, magazineTitle, span)
                }
            }
            firstItem.isAttributionLike() -> {
                context.resources.getString(R.string.liked_this_story)
            }
            (firstItem.isFromBluesky() || firstItem.isFromMeldeTor()) -> {
                context.getString(R.string.posted_this_story)
            }
            (firstItem.isAttributionTweet()) -> {
                // Uses the author link's short summary when present, otherwise the generic tweeted
                // text.
                val sectionLink = firstItem.getAuthorSectionLink()
                val shortSummary = sectionLink?.shortSummary
                if (shortSummary.isNullOrEmpty()) {
                    context.resources.getString(R.string.tweeted_this_story)
                } else {
                    shortSummary
                }
            }
            else -> null
        }
    }

    /**
     * Formats the handle through the username resource and colours the whole result with the
     * tertiary text colour, so it reads fainter than the name beside it.
     */
    private fun formatUsername(twitterHandle: String): SpannableString {
        val formatted = StringFormatter.format(context.getString(R.string.flipboard_username_format), twitterHandle)
        return SpannableString(formatted).apply {
            setSpan(
                ForegroundColorSpan(UiUtils.resolveThemeColor(context, R.attr.textTertiary)),
                0,
                length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * Returns a linked name only when the author's section link points somewhere other than the
     * current section. Otherwise it returns the plain display name, which may be null. For
     * example, inside the author's own section the name gets no link.
     */
    private fun buildAuthorText(feedItem: FeedItem): CharSequence? {
        feedItem.getAuthorSectionLink()?.let { authorSectionLink ->
            if (!Section.isSameSection(authorSectionLink.remoteid, section.remoteId)) {
                val linkColor = if (inverted) UiUtils.getColorRes(context, R.color.white) else UiUtils.resolveThemeColor(context, R.attr.textSecondary)
                return AutoSizeText.buildLinkedText(
                    feedItem.getAuthorDisplayName(), listOf(authorSectionLink), section, null,
                    "layout", linkColor, false, null
                )
            }
        }
        return feedItem.getAuthorDisplayName()
    }

    private fun isAuthorInSection(feedItem: FeedItem, section: Section): Boolean {
        // This is a substring test on the section's remote id, not an equality test. An item with
        // no author link or no remote id counts as not in the section.
        return feedItem.getAuthorSectionLink()?.remoteid?.let {
            section.remoteId.contains(it)
        } ?: false
    }

    private fun setBadge(item: FeedItem) {
        // Kinds are checked in order: an add wins over a like, and a like wins over the fediverse
        // kind.
        val style =
            if (item.isAttributionAdd()) AttributionBadgeView.Kind.ADD
            else if (item.isAttributionLike()) AttributionBadgeView.Kind.LIKE
            else if (item.isFromMeldeTor()) AttributionBadgeView.Kind.SERVICE_FEDIVERSE
            else null

        // A service icon URL takes precedence over the kind. With neither, the badge is removed
        // from layout.
        val serviceIcon = FlipboardManager.instance.getServiceIcon(item.getService(), item.getMeldeTorServiceDomain())
        when {
            serviceIcon != null -> {
                badgeView.setBadgeUrl(serviceIcon)
                badgeView.visibility = View.VISIBLE
            }
            style != null -> {
                badgeView.setAttribution(style)
                badgeView.visibility = View.VISIBLE
            }
            else -> {
                badgeView.visibility = View.GONE
            }
        }
    }

    /**
     * Builds the title from the first matching case. Each "?: return title" fires only when there
     * is no username, which ends the method with the name appended so far.
     */
    fun buildTitle(items: List<FeedItem>): CharSequence {
        var title = SpannableStringBuilder()
        val firstItem = items.first()
        val primaryItem = item.getPrimaryItem()
        when {
            primaryItem.isRetweetText() -> {
                // The repost case names the original author of the first item, not the reposter,
                // and appends the handle when one exists.
                val firstOriginal = firstItem.findOriginal()
                title.append(buildAuthorText(firstOriginal))
                firstOriginal.getAuthorUsername()?.let {
                    title.append(" ").append(formatUsername(it))
                } ?: return title
            }
            // A status added to a magazine whose original differs is titled with the original's
            // author.
            item.isStatus() && item.isAttributionAdd() && item.findOriginal() != item -> {
                val original = item.findOriginal()
                original.getAuthorDisplayName()?.let { title.append(buildAuthorText(original)) }
                original.getAuthorUsername()?.let { author -> title.append(" ").append(formatUsername(author)) } ?: return title
            }
            firstItem.isAttributionTweet() && primaryItem.findOriginal() != primaryItem -> {
                // Mirrors the subtitle logic. An author already in the section gets plain medium
                // text, and any other author gets buildAuthorText's possibly linked name.
                if (isAuthorInSection(item, section)) {
                    val authorName = SpannableStringBuilder(item.getAuthorDisplayName() ?: "").apply {
                        setSpan(TypefaceSpan(FlipboardManager.instance.fontMedium), 0, length, 0)
                    }
                    title.append(authorName)
                } else {
                    item.getAuthorDisplayName()?.let {
                        title.append(buildAuthorText(item))
                    }
                }

                item.getAuthorUsername()?.let {
                    title.append(" ").append(formatUsername(it))
                } ?: return title
            }
            // A single item shows its author, and adds the handle only for a tweet attribution.
            items.size == 1 -> {
                buildAuthorText(firstItem)?.let { authorText ->
                    title.append(authorText)
                    if (firstItem.isAttributionTweet()) {
                        firstItem.getAuthorUsername()?.let { author -> title.append(" ").append(formatUsername(author)) } ?: return title
                    }
                }
            }
            // For several items, the first author is named and the rest are counted. With
            // items.size - 1 as the count, two items give 1 and the singular format, while three
            // give 2 and the plural format.
            items.size > 1 -> {
                firstItem.getAuthorDisplayName()?.let { authorName ->
                    if (authorName.isNotEmpty()) {
                        val formatResource = if (items.size > 2)
                            R.string.multiple_person_like_plural_format
                        else
                            R.string.multiple_person_like_singular_format

                        val formattedString = StringFormatter.format(resources.getString(formatResource), authorName, items.size - 1)
                        title.append(formattedString)

                        // The span is placed at the first occurrence of the name in the formatted
                        // text, then given a link colour and the medium font.
                        val start = title.indexOf(authorName)
                        val color = if (inverted) UiUtils.getColorRes(context, R.color.white) else UiUtils.resolveThemeColor(context, R.attr.textSecondary)
                        title.setSpan(AuthorLinkSpan(color, firstItem, this), start, start + authorName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        title.setSpan(TypefaceSpan(FlipboardManager.instance.fontMedium), start, start + authorName.length, 0)
                    }
                }
            }
        }
        return title
    }

    /**
     * Returns the original of the first attribution item, or null when there is none.
     */
    fun bindFirstAttribution(section: Section, item: FeedItem): FeedItem? {
        this.item = item
        this.section = section
        val attributionRoster = item.getReferredByItems()
        val firstAttributionItem = item.getFirstAttributionItem()

        // Without a referred-by roster or a first attribution item there is nothing to show, so
        // the row is hidden.
        if (attributionRoster == null || firstAttributionItem == null) {
            visibility = View.GONE
        } else {
            val text = firstAttributionItem.getAuthorSectionLink()?.shortSummary
            val plainText = firstAttributionItem.getPlainText()
            // An attribution with its own text or summary stands alone. Otherwise all roster
            // entries of the same type are gathered, one per username, so several likers can
            // appear together.
            val attributionItems =
                if (!plainText.isNullOrEmpty() || !text.isNullOrEmpty()) {
                    listOf(firstAttributionItem)
                } else {
                    attributionRoster.filter { it.getType() == firstAttributionItem.getType() }.distinctBy { it.getAuthorUsername() }
                }

        //build views
            titleView.text = buildTitle(attributionItems)
            // The title is limited to one line, but the subtitle is capped only when it is a
            // SpannedString instance. Plain String and SpannableStringBuilder results are left
            // uncapped.
            AutoSizeText.setMaxLines(titleView, 1)
            subtitleView.text = buildSubtitle(attributionItems)?.also {
                if (it is SpannedString) AutoSizeText.setMaxLines(subtitleView, 1)
            }

            avatarView.setFacePileList(buildFacePileItems(attributionItems))
            avatarView.setOnClickListener {
                // Tapping the avatars navigates only when exactly one attribution is shown. It
                // opens the original author's section with the "layout" referrer.
                if (attributionItems.size == 1) {
                    attributionItems.firstOrNull()?.getPrimaryItem()?.findOriginal()?.getAuthorSectionLink()?.let {
                        SectionLauncher.fromFeedLinkWithReferrer(it).startSectionActivity(context, "layout")
                    }
                }
            }
            // The badge reflects the first attribution item, even when several items are listed.
            setBadge(firstAttributionItem)
        }
        return firstAttributionItem?.findOriginal()
    }

    /**
     * Binds the row for a single item and returns the item the row actually describes.
     */
    fun bindItem(section: Section, item: FeedItem): FeedItem? {
        this.item = item
        this.section = section
        var items: List<FeedItem> = listOf(item)
        // A status whose primary item was added to a magazine is described by its original
        // instead, so the title, subtitle, faces and badge all refer to the original.
        if (item.isStatus() && item.getPrimaryItem().isAttributionAdd() && item.findOriginal() != item) {
            items = listOf(item.findOriginal())
        }

        titleView.text = buildTitle(items)
        subtitleView.text = buildSubtitle(items)
        avatarView.setFacePileList(buildFacePileItems(items))
        avatarView.setOnClickListener {
            if (items.size == 1) {
                items.firstOrNull()?.getPrimaryItem()?.findOriginal()?.getAuthorSectionLink()?.let {
                    SectionLauncher.fromFeedLinkWithReferrer(it).startSectionActivity(context, "layout")
                }
            }
        }
        // The badge and the return value both use the chosen item, which is the original when the
        // substitution above applied.
        setBadge(items.first())

        return items.first()
    }
}
