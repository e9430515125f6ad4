/*
 * Fills and arranges a tablet attribution header for one feed item. It shows an avatar, a title
 * naming the author or who flipped or shared the item, an optional retweet row, a subtitle and
 * topic and pinned tags. bind() stores the section and item and fills every child view; the click
 * listener, refreshCommentary and the attach and detach callbacks read those stored values later,
 * so bind must run before any of them. onMeasure stacks the flipped-title line above one row whose
 * height is the tallest of the avatar, the topic tag and the text column, and onLayout places the
 * children in that same order. setInverted switches the text colors, span colors and background
 * between two schemes.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import com.flipboard.ui.core.tag.PinnedItemTag
import app.time.DateFormatter
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.SourceLabelFormatter
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlin.math.max
import app.math.StringFormatter
import toolbox.normalizeLabel
import app.feed.text.UiUtils
import app.ads2.AutoSizeText
import app.ads2.getFlipboardActivity

/**
 * Attribution view for the tablet layout.
 */
internal class AttributionTablet(context: Context, attrs: AttributeSet?) :
    MarginViewGroup(context, attrs),
    AttributionView {

    private val titleTextView: FLTextView by bindView(R.id.attribution_title)
    private val avatarImageView: ImageView by bindView(R.id.attribution_avatar)
    private val serviceIconView: FLMediaView by bindView(R.id.attribution_service_icon)
    private val subtitleTextView: FLTextView by bindView(R.id.attribution_subtitle)
    private val flippedTitleTextView: FLTextView by bindView(R.id.flipped_attribution_title)
    /**
     * section and item are lateinit and set only in bind; the click listener, refreshCommentary
     * and the window callbacks throw UninitializedPropertyAccessException if they run before the
     * first bind.
     */
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private val pinnedTagView: PinnedItemTag by bindView(R.id.attribution_pinned_tag)
    private val relatedTopicTagView: TopicTagView by bindView(R.id.attribution_topic_tag)
    private val retweetIconView: ImageView by bindView(R.id.retweet_icon)
    private val retweetAuthorTextView: FLStaticTextView by bindView(R.id.attribution_retweet_author)
    private var retweetViews: List<View> = listOf()

    /**
     * Created once per view, then added to and removed from the item's original as the view
     * attaches and detaches.
     */
    private val commentaryObserver = CommentaryObserver(this)

    init {
        // A tap opens comments for the bound item, passing "layout_button" as the navigation
        // source string.
        setOnClickListener {
            val activity = getFlipboardActivity()
            val navParams = SectionNavParams(activity, section, "layout_button")
            FeedActionsHandler.commentOnItem(navParams, CommentsOptions.FeedItemCommentsOptions(item))
        }
    }

    /**
     * The primary item of the bound item, replaced by its original when the two differ.
     */
    private lateinit var serviceItem: FeedItem
    /**
     * Starts false, so a first setInverted(false) changes no colors and only sets the background.
     */
    private var isInverted = false

    /**
     * Inverted mode uses fixed white, otherwise the theme's primary text color; only the two title
     * views get it here, while the subtitle color is set only in setInverted.
     */
    private fun applyTextColors() {
        val primaryColor = if (isInverted) {
            UiUtils.getColorRes(context, R.color.white)
        } else {
            UiUtils.resolveThemeColor(context, R.attr.textPrimary)
        }
        titleTextView.setTextColor(primaryColor)
        flippedTitleTextView.setTextColor(primaryColor)
    }

    /**
     * Builds the subtitle from up to three parts, dropping nulls and joining the rest with the
     * dot_separator string. For example, with the date hidden and no reason, only the source label
     * remains. With all three absent, setTextOrHide receives an empty string.
     */
    private fun updateSubtitle() {
        val dateText = if (!item.hideTimelineDate()) {
            DateFormatter.formatDate(item.dateCreated, context, false)
        } else {
            null
        }
        val serviceText = SourceLabelFormatter.format(context, serviceItem).normalizeLabel()
        val reason = item.reason
        // Only the reason's first section link counts. There is no explanation when it points to
        // the section being shown; otherwise the reason text is preferred, falling back to the
        // link's referring text.
        val firstLink = reason?.sectionLinks?.getOrNull(0)
        val explanationText = firstLink?.let {
            if (!section.isSameSection(firstLink)) {
                reason?.text ?: firstLink.referringText
            } else null
        }
        val formatted = listOfNotNull(dateText, serviceText, explanationText).joinToString(resources.getString(R.string.dot_separator))
        UiUtils.setTextOrHide(subtitleTextView, formatted)
        applyTextColors()
    }

    /**
     * Flipped title and retweet views are reset to GONE first because a view can be rebound and
     * only some branches show them; the avatar and service icon get an explicit visibility in
     * every branch.
     */
    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        flippedTitleTextView.visibility = GONE
        retweetIconView.visibility = GONE
        retweetAuthorTextView.visibility = GONE
        serviceItem = item.primaryItem
        // Resolved from the primary item before serviceItem may be replaced below.
        val original: FeedItem = serviceItem.findOriginal()

        // If the item is its own primary item and its author is a section link, show that link in the title view
        // instead of the author display name.
        val authorLink = item.authorSectionLink
        // Identity comparison: this branch runs only when the bound item is itself its primary
        // item.
        if (item === serviceItem && authorLink != null) {
            titleTextView.text = authorLink.title
            if (authorLink.image != null) {
                avatarImageView.visibility = VISIBLE
                ImageLoader.from(context).circle()
                    .loadImage(authorLink.image)
                    .placeholder(R.drawable.avatar_default)
                    .into(avatarImageView)
            } else {
                avatarImageView.visibility = GONE
            }
            serviceIconView.visibility = GONE
        } else {
            val defaultTextColor =
                if (isInverted) UiUtils.getColorRes(context, R.color.white)
                else UiUtils.resolveThemeColor(context, R.attr.textSecondary)

            // When the primary item redirects to a different original, serviceItem becomes that
            // original. The avatar, title and service icon then describe the original, while the
            // redirecting item only supplies the flipped line or the retweet row.
            if (original !== serviceItem) {
                val redirectItem = serviceItem
                serviceItem = original
                // A "flipboard" redirect produces the flipped line; a redirect from any other
                // service produces the retweet row instead.
                if (redirectItem.service == "flipboard") {
                    flippedTitleTextView.visibility = VISIBLE
                    val authorDisplayName = redirectItem.authorDisplayName
                    val magazine = redirectItem.magazineSectionLink

                    // Name the magazine only when it is not the section being shown.
                    if (magazine != null && !section.isSameSection(magazine)) {
                        val flippedString = StringFormatter.format(resources.getString(R.string.flipped_by_user_in_magazine_tablet_format), authorDisplayName, magazine.title)
                        flippedTitleTextView.text = AutoSizeText.linkify(
                            flippedString,
                            listOf(magazine),
                            section,
                            item.flintAd,
                            "sectionLink",
                            defaultTextColor, false, null
                        )
                    } else {
                        flippedTitleTextView.text = StringFormatter.format(resources.getString(R.string.flipped_by_user_format), authorDisplayName)
                    }
                } else {
                    // For a status item the retweet author comes from the bound item itself;
                    // otherwise from the redirecting item.
                    val retweetSource = if (item.isStatus) {
                        item
                    } else {
                        redirectItem
                    }
                    retweetAuthorTextView.visibility = VISIBLE
                    retweetAuthorTextView.text = retweetSource.authorDisplayName
                    retweetIconView.visibility = VISIBLE
                    retweetViews = listOf(retweetIconView, retweetAuthorTextView)
                }
            }

            // On a missing image the avatar is hidden; on a present one it is shown.
            val authorImageUrl = serviceItem.authorImage?.image
            if (authorImageUrl != null) {
                avatarImageView.visibility = VISIBLE
                ImageLoader.from(context).circle()
                    .loadUrl(authorImageUrl)
                    .placeholder(R.drawable.avatar_default)
                    .into(avatarImageView)
            } else {
                avatarImageView.visibility = GONE
            }

            // Special-case: authorship of magazines, present both the user and the magazine.
            val magazine = if (serviceItem.service == "flipboard") serviceItem.magazineSectionLink else null
            val magazineTitle = magazine?.title
            // The magazine form needs a "flipboard" service item, a non-null, non-blank magazine
            // title, and a magazine different from the current section; any other case falls to
            // the plain author name.
            if (magazine != null && magazineTitle != null && !magazineTitle.isBlank() && !section.isSameSection(magazine)) {
                val attributionText = StringFormatter.format(resources.getString(R.string.flipped_by_user_in_magazine_format), serviceItem.authorDisplayName, magazine.title)
                titleTextView.text = AutoSizeText.linkify(
                    attributionText,
                    listOf(magazine),
                    section,
                    item.flintAd, "sectionLink", defaultTextColor, false, null
                )
            } else {
                // Default title: the author display name with its section links.
                val attributionText = serviceItem.authorDisplayName
                val sectionLinks = serviceItem.getSectionLinks()
                titleTextView.text = AutoSizeText.linkify(attributionText, sectionLinks, section, null, "layout", UiUtils.resolveThemeColor(context, R.attr.textSecondary), false, null)
            }

            // The service icon is hidden for a null service, for "googlereader", or when the
            // config has no icon32URL.
            val serviceConfig = FlipboardManager.getInstance().getConfigService(serviceItem.service)
            if (serviceItem.service == null || serviceItem.service == "googlereader" || serviceConfig.icon32URL == null) {
                serviceIconView.visibility = GONE
            } else {
                serviceIconView.visibility = VISIBLE
                ImageLoader.from(context).loadUrl(serviceConfig.icon32URL).displayIn(serviceIconView)
            }
        }

        // Runs after serviceItem is final, because the source label is formatted from serviceItem;
        // calling it earlier would label the redirecting item instead of the original.
        updateSubtitle()

        val topic = item.topicSectionLink
        // Shown when the item has a titled topic, hidden otherwise.
        if (topic != null && !topic.title.isNullOrBlank()) {
            relatedTopicTagView.bindTopic(section, item, topic)
            relatedTopicTagView.visibility = VISIBLE
        } else {
            relatedTopicTagView.visibility = GONE
        }

        // Sets the initial pinned state from the item; the subscription made on attach keeps it
        // current afterwards.
        pinnedTagView.setTabletColorScheme(true)
        pinnedTagView.isVisible = item.pinned

        // Hide avatar view if hideAvatar is present
        if (item.hideAvatar) {
            // Runs after both branches, so hideAvatar overrides any avatar shown above.
            avatarImageView.visibility = GONE
        }

        // Add quality mark
        val qualityDrawable = if (item.contentQuality == "high") {
            UiUtils.getDrawableNonNull(context, R.drawable.ic_redbolt)
        } else {
            null
        }
        titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(qualityDrawable, null, null, null)
    }

    /** The item's commentary changed: shows it again, since its lines name who flipped or shared it. */
    fun refreshCommentary() {
        // Rebinding resets and refills every child, so the title and flipped lines reflect the
        // current commentary.
        bind(section, item)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attach and detach both resolve the original from the current item, so the observer is
        // added to and removed from the same object as long as item does not change between them.
        item.primaryItem.findOriginal().addObserver(commentaryObserver)

        // Keeps the pinned tag in step with the section's pinned state for this item id while the
        // view is attached.
        section.observePinned(this, item.id)
            .subscribe { isPinned: Boolean ->
                pinnedTagView.isVisible = isPinned
            }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        item.primaryItem.findOriginal().removeObserver(commentaryObserver)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom
        val top = paddingTop

        // The flipped-title line sits at the top; layoutTop's return value is added to y, so the
        // row below starts beneath it.
        var y = top + MarginViewGroup.layoutTop(flippedTitleTextView, top, left, right, Gravity.START)

        val avatarHeight = MarginViewGroup.getOuterHeight(avatarImageView)
        val relatedTagHeight = MarginViewGroup.getOuterHeight(relatedTopicTagView)
        val pinnedTagHeight = MarginViewGroup.getOuterHeight(pinnedTagView)

        val tagHeight = relatedTagHeight

        // Center the avatar and the tags vertically within one row.
        val mainContentTop = y + (max(avatarHeight, tagHeight) - avatarHeight) / 2
        MarginViewGroup.layoutTop(avatarImageView, mainContentTop, left, right, Gravity.START)

        val relatedTagTop = y + (max(avatarHeight, tagHeight) - relatedTagHeight) / 2
        MarginViewGroup.layoutTop(relatedTopicTagView, relatedTagTop, left, right, Gravity.END)

        // Side by side (related tag at the end, pinned tag before it)
        val pinnedTagTop = y + (max(avatarHeight, tagHeight) - pinnedTagHeight) / 2
        // The pinned tag's end edge is pulled in by the topic tag's measured width when that tag
        // is visible, so it lands just before it.
        var endJustifyWidth = right
        if (relatedTopicTagView.visibility == VISIBLE) {
            endJustifyWidth -= relatedTopicTagView.getMeasuredWidth()
        }
        MarginViewGroup.layoutTop(pinnedTagView, pinnedTagTop, left, endJustifyWidth, Gravity.END)

        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL

        val avatarWidth = MarginViewGroup.getOuterWidth(avatarImageView)
        // x is the text column's start edge: past the avatar on the left in LTR, or the avatar
        // width in from the right in RTL.
        val x = if (isRtl) {
            right - avatarWidth
        } else {
            left + avatarWidth
        }
        MarginViewGroup.layoutStart(titleTextView, x, y, bottom, Gravity.TOP, isRtl)

        y += MarginViewGroup.getOuterHeight(titleTextView)

        val retweetIconHeight = MarginViewGroup.getOuterHeight(retweetIconView)
        val retweetAuthorHeight = MarginViewGroup.getOuterHeight(retweetAuthorTextView)
        // The retweet row is as tall as its taller child, and each child is centered in it; the
        // author text starts after the icon's returned width.
        val retweetHeight = max(retweetIconHeight, retweetAuthorHeight)
        val retweetIconWidth = MarginViewGroup.layoutStart(retweetIconView, x, y + (retweetHeight - retweetIconHeight) / 2, bottom, Gravity.TOP, isRtl)
        MarginViewGroup.layoutStart(retweetAuthorTextView, x + retweetIconWidth, y + (retweetHeight - retweetAuthorHeight) / 2, bottom, Gravity.TOP, isRtl)
        y += retweetHeight

        // Center the service icon on the height of one subtitle line.
        val serviceIconHeight = MarginViewGroup.getOuterHeight(serviceIconView)
        val subtitleHeight = MarginViewGroup.getOuterHeight(subtitleTextView)
        // The icon is centered on one subtitle line, not on the whole subtitle. Example: a
        // two-line subtitle 60 tall gives 30 per line; with a 20-tall icon the row is 30 and the
        // icon top is y + 5. coerceAtLeast(1) keeps a lineCount of 0 from dividing by zero.
        val outerSubtitleHeight = max(serviceIconHeight, subtitleHeight / subtitleTextView.lineCount.coerceAtLeast(1))
        val serviceIconTop = y + (outerSubtitleHeight - serviceIconHeight) / 2
        val serviceIconWidth = MarginViewGroup.layoutStart(serviceIconView, x, serviceIconTop, bottom, Gravity.TOP, isRtl)
        MarginViewGroup.layoutStart(subtitleTextView, x + serviceIconWidth, y, bottom, Gravity.TOP, isRtl)
    }

    /**
     * The width is taken from the spec as given. The height is the padding plus the flipped title
     * plus the tallest of the avatar, the text column and the topic tag.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var height = paddingTop + paddingBottom

        measureView(flippedTitleTextView, widthMeasureSpec, heightMeasureSpec)
        height += MarginViewGroup.getOuterHeight(flippedTitleTextView)

        measureView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        val avatarWidth = MarginViewGroup.getOuterWidth(avatarImageView)
        // Half of the content width left after the avatar, counted as already used when measuring
        // the tags. Example: content 600 and avatar 60 give 270, so the topic tag is measured with
        // 330 used.
        val textMargin = ((width - paddingLeft - paddingRight) - avatarWidth) / 2
        measureChildWithMargins(relatedTopicTagView, widthMeasureSpec, avatarWidth + textMargin, heightMeasureSpec, 0)
        val relatedTopicWidth = avatarWidth + MarginViewGroup.getOuterWidth(relatedTopicTagView)
        measureChildWithMargins(pinnedTagView, widthMeasureSpec, relatedTopicWidth + textMargin, heightMeasureSpec, 0)

        // This sum is passed as already-used width for every text-column child, so the title,
        // retweet row and subtitle share what the avatar and both tags leave.
        val textWidth = relatedTopicWidth + MarginViewGroup.getOuterWidth(pinnedTagView)

        // title + retweet icons + subtitle
        measureChildWithMargins(titleTextView, widthMeasureSpec, textWidth, heightMeasureSpec, 0)
        val titleHeight = MarginViewGroup.getOuterHeight(titleTextView)

        measureChildWithMargins(retweetIconView, widthMeasureSpec, textWidth, heightMeasureSpec, 0)
        measureChildWithMargins(retweetAuthorTextView, widthMeasureSpec, textWidth + MarginViewGroup.getOuterWidth(retweetIconView), heightMeasureSpec, 0)
        val retweetHeight = max(MarginViewGroup.getOuterHeight(retweetIconView), MarginViewGroup.getOuterHeight(retweetAuthorTextView))

        measureChildWithMargins(serviceIconView, widthMeasureSpec, textWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, textWidth + MarginViewGroup.getOuterWidth(serviceIconView), heightMeasureSpec, 0)
        // The text column is the title, the retweet row, and the taller of the service icon and
        // subtitle, matching the three rows stacked in onLayout.
        val textContentHeight = titleHeight + retweetHeight + max(MarginViewGroup.getOuterHeight(serviceIconView), MarginViewGroup.getOuterHeight(subtitleTextView))

        val combinedHeight = max(MarginViewGroup.getOuterHeight(avatarImageView), max(textContentHeight, MarginViewGroup.getOuterHeight(relatedTopicTagView)))
        setMeasuredDimension(width, height + combinedHeight)
    }

    override fun setInverted(inverted: Boolean) {
        // Colors change only when the flag actually flips, while the background below is set on
        // every call, including a repeated one.
        if (isInverted != inverted) {
            isInverted = inverted
            applyTextColors()

            // Span colors inside the linkified titles and subtitle are updated separately from
            // each view's base text color.
            flippedTitleTextView.updateSpanColors(inverted)
            titleTextView.updateSpanColors(inverted)
            subtitleTextView.updateSpanColors(inverted)
            subtitleTextView.setTextColor(if (inverted) {
                UiUtils.getColorRes(context, R.color.white_70)
            } else {
                UiUtils.resolveThemeColor(context, R.attr.textTertiary)
            })
        }
        setBackgroundResource(if (inverted) R.drawable.rich_item_white_selector else R.drawable.rich_item_grey_selector)
    }
}
