/*
 * Shows a feed item that links to a section: tile image, title, optional byline and description, a
 * follow button and an action bar. Views are looked up lazily by id. bind stores the item and
 * section, fills the views, and resolves the user's own section for the link to drive the follow
 * button. Once attached, the view subscribes to pin changes so the pinned tag tracks later
 * updates. bind must run before attachment.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import app.math.StringFormatter
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.id
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Top padding of contentContainer is set by both supportsOffset and setIsFullBleed, so whichever
 * runs last decides it.
 */
class SectionLinkItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), ChildViewHolder {
    private val image by id<FLMediaView>(R.id.section_link_image)
    private val name by id<FLTextView>(R.id.section_link_name)
    private val author by id<FLTextView>(R.id.section_link_author)
    private val description by id<FLTextView>(R.id.section_link_description)
    private val followButton by id<FollowButton>(R.id.follow_button)
    private val itemActionBar by id<ItemActionBar>(R.id.item_action_bar)
    private val contentContainer by id<ViewGroup>(R.id.section_link_content)
    private val pinnedTagView by id<PinnedItemTag>(R.id.section_link_pinned_tag)

    /**
     * Both are set only in bind. getItem or onAttachedToWindow before bind throws an
     * UninitializedPropertyAccessException.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section

    /**
     * Accepts any offset by pushing the content down by that many pixels, replacing any full-bleed
     * padding.
     */
    override fun supportsOffset(offset: Int): Boolean {
        contentContainer.setPadding(0, offset, 0, 0)
        return true
    }

    override fun getItem() = item

    override fun getView() = this

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.item = item

        val context = context

        // The image comes from the linked section's tile image, not from the item itself.
        ImageLoader.with(context).load(item.section?.tileImage).into(image)

        name.text = item.title

        // The byline wraps the author name in the toc_magazine_byline template and is hidden
        // entirely when no author is set.
        if (item.authorDisplayName != null) {
            author.text = StringFormatter.format(resources.getString(R.string.toc_magazine_byline), item.authorDisplayName)
            author.visibility = VISIBLE
        } else {
            author.visibility = GONE
        }

        val feedSectionLink = item.detailSectionLink
        val description = item.section?.description

        if (description != null) {
            this.description.text = description
            this.description.visibility = VISIBLE
        } else {
            this.description.visibility = GONE
        }

        followButton.run {
            setFollowingCentered(true)
            setInverted(true)
        }
        val user = FlipboardManager.instance.user
        // The follow button acts on the user's section for the link, so follow state reflects the
        // user's own data.
        val linkedSection = user.sectionForLink(feedSectionLink)

        val flintAd = item.flintAd

        // Ad metric values are copied onto the linked section only when the item carries an ad.
        if (flintAd != null) {
            linkedSection.applyMetricValues(flintAd.metricValues)
        }

        followButton.run {
            setSection(linkedSection!!)
            ad = flintAd
            setFeedId(section.feedId)
        }

        itemActionBar.run {
            bind(section, item, this@SectionLinkItemView)
            setInverted(true)
        }

        // This sets the initial pin state. The subscription in onAttachedToWindow keeps it current
        // afterwards.
        pinnedTagView.visibility = if (item.pinned) VISIBLE else GONE
    }

    override fun isVideoTile() = true

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // A subscription is made on every attach, passing this view to observePinned.
        section.observePinned(this, item.id).subscribe {
            pinnedTagView.visibility = if (it) VISIBLE else GONE
        }
    }

    /**
     * Runs once after inflation, so the follow source and the hide-follow preference are applied
     * before any bind. bind never changes the button's visibility.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.run {
            from = "section_item"
            visibility = if(FlipboardManager.instance.user.shouldHideFollow()) GONE else VISIBLE
        }
    }

    /**
     * Padding equals the action bar height only for full-bleed on a phone. For example, full-bleed
     * on a tablet, or not full-bleed on a phone, gives 0.
     */
    fun setIsFullBleed(fullBleed: Boolean) {
        val paddingTop = if (!fullBleed || !FlipboardManager.instance.isPhone) 0
        else resources.getDimensionPixelSize(R.dimen.action_bar_height)

        contentContainer.setPadding(0, paddingTop, 0, 0)
    }
}
