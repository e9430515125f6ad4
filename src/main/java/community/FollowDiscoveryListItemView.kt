/*
 * Draws one follow-discovery row: a hashtag-prefixed title, an optional follower-count subtitle
 * and a follow button on the right. onMeasure measures the button first and reserves its outer
 * width, so the two text views wrap in the space left of it. onLayout stacks the title and
 * subtitle from the top-left and pins the button to the top-right. bind fills the texts and, only
 * when the section link resolves to a user section, wires the follow button and the row click. A
 * follow click is handed to the onFollow callback with this row.
 */
package community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemAttribution
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.max
import app.feed.data.SectionItem
import app.ads2.buildHashtagPrefix
import app.feed.text.UiUtils
import app.math.StringFormatter

class FollowDiscoveryListItemView(context: Context) : MarginViewGroup(context) {

    private val titleView by bindView<TextView>(R.id.follow_discovery_list_item_title)
    private val subtitleView by bindView<TextView>(R.id.follow_discovery_list_item_subtitle)
    private val followButton by bindView<FollowButton>(R.id.follow_discovery_list_item_follow_button)

    var item: SectionItem<FeedItem>? = null

    var onFollow: ((FollowDiscoveryListItemView) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        // Children are placed relative to this view, so the right and bottom edges come from the
        // size (r - l, b - t) minus padding, not from the raw coordinates.
        val right = r - l - paddingRight
        val top = paddingTop
        val bottom = b - t - paddingBottom
        val helper = MarginViewGroup

        // The value returned for the title is added to top to place the subtitle, so the subtitle
        // sits directly below the title.
        val currentTop = helper.layoutTop(
            titleView,
            top,
            left,
            right,
            Gravity.LEFT
        )

        helper.layoutTop(
            subtitleView,
            top + currentTop,
            left,
            right,
            Gravity.LEFT
        )

        // The button spans the same padded top-to-bottom range and is aligned to its top, level
        // with the title.
        helper.layoutRight(followButton, right, top, bottom, Gravity.TOP)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measured first so its outer width can be passed as width already used when the text
        // views are measured, which keeps them from running under the button.
        measureWithMargins(followButton, widthMeasureSpec, heightMeasureSpec)
        val helper = MarginViewGroup
        val rightPartWidth = helper.getOuterWidth(followButton)

        // Height used is 0, so each text view is measured against the full height spec. Their
        // combined height is settled below.
        measureChildWithMargins(titleView, widthMeasureSpec, rightPartWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, rightPartWidth, heightMeasureSpec, 0)

        val leftPartHeight =
            helper.getOuterHeight(titleView) + helper.getOuterHeight(subtitleView)

        // For example, a title of 40px and a subtitle of 30px give 70. Against a 36px button, 70
        // wins, and padding is added on top of it.
        val maxHeight = max(leftPartHeight, helper.getOuterHeight(followButton))

        val desiredHeight = maxHeight + paddingTop + paddingBottom

        // Always takes the spec's width, whatever the mode, while the height is computed.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), desiredHeight)
    }

    fun bind(sectionLinkItem: SectionItem<FeedItem>, parentSection: Section?) {
        this.item = sectionLinkItem
        // Null when the link does not match a user section. The texts are still set, but neither
        // click listener is wired in that case.
        val section = FlipboardManager.instance.user.getSectionByLink(sectionLinkItem.sectionLink)
        titleView.text = sectionLinkItem.title.buildHashtagPrefix()

        // Null and 0 hide the subtitle, and 1 uses the singular header. Larger counts go through
        // formatCompactCount into the share format, for example 1500 formatted compactly.
        val followerText = when (val followers = sectionLinkItem.followers) {
            null -> null
            0 -> null
            1 -> context.getString(R.string.follower_list_header_singular)
            else -> StringFormatter.format(
                context.getString(
                    R.string.share_this_passion_format,
                    FeedItemAttribution.formatCompactCount(followers.toLong())
                )
            )
        }

        UiUtils.setTextOrHide(subtitleView, followerText)

        if (section != null) {
            followButton.from = "follow_discovery"
            followButton.setSection(section)
            // The feed id is passed only when the parent section has a remote id.
            parentSection?.remoteId?.let { followButton.setFeedId(it) }
            followButton.setOnClickListener { dispatchFollow() }
            setOnClickListener {
                SectionLauncher.fromSection(section).startSectionActivity(context, "follow_discovery")
            }
        }
    }

    /**
     * The row itself is passed so the receiver can read its item.
     */
    private fun dispatchFollow() {
        onFollow?.invoke(this)
    }

}
