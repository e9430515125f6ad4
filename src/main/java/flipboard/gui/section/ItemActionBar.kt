/*
 * A vertical footer view for one feed item that shows an attribution row, an optional caption and
 * a bar of like, comment, flip and share actions. bind fills the action states from the item and
 * section, picks the attribution and caption, and sets click handlers that build their targets
 * only when they are tapped. For observed items, a commentary observer is added on attach and
 * removed on detach so counts stay current. bind therefore has to run before the view is attached
 * for observation to start. onMeasure and setInverted then adjust caption visibility and colors.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.feed.text.UiUtils
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.AppResources
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.ViewBindings
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getServiceId
import app.ads2.UiHelper
import app.ads2.getFlipboardActivity
import app.ads2.linkifySectionLinks

class ItemActionBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private val coreActionsBar: CoreActionsBar by ViewBindings.bindView<CoreActionsBar>(this, AppResources.Id.item_action_bar_core_actions_bar)
    private val moreButton: FLChameleonImageView by ViewBindings.bindView<FLChameleonImageView>(this, AppResources.Id.item_action_bar_more_button)
    val attribution by ViewBindings.bindView<ItemActionBarAttribution>(this, AppResources.Id.item_action_bar_attribution)
    private val captionView: FLTextView by ViewBindings.bindView<FLTextView>(this, AppResources.Id.item_action_bar_caption)
    private var configService: ConfigService? = null
    val commentBoxDecorationView: CommentBoxDecorationView by ViewBindings.bindView<CommentBoxDecorationView>(this, AppResources.Id.item_action_bar_comment_box)
    var section: Section? = null
    var item: FeedItem? = null
    /**
     * Set in bind; both window hooks check it, so only items with a social activity id or the
     * "flipboard" service get the observer added and removed.
     */
    private var observesItem: Boolean = false
    private var inverted: Boolean = false
    /**
     * The setter keeps the decoration's visibility in step with the flag; GONE also removes it
     * from layout.
     */
    var showCommentBoxDecoration: Boolean = false
        set(showCommentBoxDecoration) {
            field = showCommentBoxDecoration
            commentBoxDecorationView.visibility = if (showCommentBoxDecoration) View.VISIBLE else View.GONE
        }

    /**
     * Inflating into this view first means the lazily bound children exist by the time any of them
     * is touched.
     */
    init {
        LayoutInflater.from(context).inflate(AppResources.layout.item_action_bar, this)
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(AppResources.drawable.rich_item_grey_selector)
    }

    /**
     * Property initializers run in order, so this is built after inflation; the one instance is
     * both added and removed, which keeps the two calls paired.
     */
    private val itemObserver: FeedItem.CommentaryChangedObserver = flipboard.gui.section.ItemActionBarCommentaryObserver(this)

    /** The item's commentary changed: shows its new like, comment and flip counts. */
    fun onItemChanged(item: FeedItem) {
        updateCounts(item)
    }

    /**
     * Like and share counts receive the section's hide-counts flag, which is false when section is
     * null; the comment count ignores it.
     */
    private fun updateCounts(item: FeedItem) {
        val coreActionStates = coreActionsBar.coreActionStates
        val c = item.commentary
        coreActionStates.likeState.count = c.likeCount(section?.hidesCounts() == true)
        coreActionStates.likeState.highlighted = item.isLiked
        coreActionStates.commentState.count = c.commentCount()
        coreActionStates.flipState.count = c.shareCount(section?.hidesCounts() == true)
    }

    /**
     * Shared by bind and setInverted so a freshly bound bar also reflects the current inversion.
     */
    private fun applyInversion() {
        coreActionsBar.backgroundAlwaysDark = inverted
        UiHelper.updateLikeButton(moreButton, inverted, false)
    }

    fun setCaption(originalItem: FeedItem?, text: CharSequence?) {
        // A retweet-text item blanks the caption, yet the decoration still follows whether text is
        // non-null: text "x" with a retweet item leaves the caption empty but the decoration
        // visible.
        captionView.text = if (originalItem?.isRetweetText == true) null else text
        showCommentBoxDecoration = text != null

        // The mutable section is copied to a local so it can be smart-cast, which also fixes the
        // section the listener will use.
        val currentSection = section
        if (originalItem != null && currentSection != null && text != null) {
            captionView.setOnClickListener {
                FeedActionsHandler.commentOnItem(SectionNavParams(getFlipboardActivity(), currentSection, "layout_item"),
                        CommentsOptions.FeedItemCommentsOptions(originalItem, true)
                )
            }
        } else {
            captionView.setOnClickListener(null)
        }
    }

    fun bind(section: Section, item: FeedItem, itemView: View) {
        this.item = item
        this.section = section
        // Falls back to the "flipboard" config when the item gives no social service name; the
        // mode below uses the same fallback.
        configService = FlipboardManager.getInstance().getConfigService(item.socialServiceName() ?: "flipboard")
        coreActionsBar.coreActionStates.mode = ServiceType.fromServiceId(item.getServiceId() ?: "flipboard")
        coreActionsBar.coreActionStates.likeState.enabled = item.isLikeableByUser(FlipboardManager.getInstance().user)
        coreActionsBar.coreActionStates.likeState.showCount = !section.hidesCounts()
        // The like action is active only for likeable items whose service is exactly "activity".
        coreActionsBar.coreActionStates.likeState.active = item.isLikeable && item.service == "activity"
        coreActionsBar.coreActionStates.commentState.enabled = true
        coreActionsBar.coreActionStates.flipState.enabled = item.canShareLink
        coreActionsBar.coreActionStates.flipState.showCount = !section.hidesCounts()
        coreActionsBar.coreActionStates.shareState.enabled = item.canShareUrl()

        applyInversion()

        // Counts are filled now only for observed items; the others keep whatever counts the
        // states already hold.
        observesItem = item.socialActivityId != null || item.service == "flipboard"
        if (observesItem) {
            updateCounts(item)
        }

        // Each branch clears the attribution item when it would repeat the item: an image whose
        // title equals the attribution text, or a status item bound to itself.
        var attributionItem: FeedItem?
        var caption: CharSequence? = null
        if (item.hasItemActionBarAttribution()) {
            attribution.visibility = View.VISIBLE
            attributionItem = attribution.bindFirstAttribution(section, item)
            if (item.isImage && item.title == attributionItem?.text) {
                attributionItem = null
            }
        } else if (item.isStatus) {
            attribution.visibility = View.VISIBLE
            attributionItem = attribution.bindItem(section, item)
            if (item === attributionItem) {
                attributionItem = null
            }
        } else {
            attributionItem = null
            // INVISIBLE keeps the attribution's space in the layout, unlike GONE.
            attribution.visibility = View.INVISIBLE
        }
        // The caption comes only from attribution text. Links that fail conversion to a valid
        // section link are dropped, and tapping a kept link opens that section.
        if (attributionItem?.text != null) {
            val captionLinks: List<ValidSectionLink>? = attributionItem.sectionLinks?.mapNotNull { it.toValidSectionLink() }
            caption = (attributionItem.text
                    ?: "").linkifySectionLinks(
                captionLinks,
                UiUtils.getColorRes(context, AppResources.color.link_blue),
                null, false, section?.remoteId, object : Function1<ValidSectionLink, Unit> {
                override fun invoke(sectionLink: ValidSectionLink) {
                    FeedActionsHandler.openSectionLink(context, sectionLink, "layout")
                }
            }
            )
        }
        setCaption(attributionItem, caption)

        // Each provider captures this call's item, section and itemView and builds its target only
        // when an action is dispatched.
        coreActionsBar.onCoreActionClick = FeedActionsHandler.createActionDispatcher(
            provideContext = object : () -> SectionNavParams {
                override fun invoke(): SectionNavParams {
                    return SectionNavParams(getFlipboardActivity(), section, "layout")
                }
            },
            provideLikeInfo = object : () -> ViewTarget {
                override fun invoke(): ViewTarget {
                    return ViewTarget.FeedItemViewTarget(item, null, itemView)
                }
            },
            provideCommentInfo = object : () -> CommentsOptions {
                override fun invoke(): CommentsOptions {
                    return CommentsOptions.FeedItemCommentsOptions(item, item.isStatus)
                }
            },
            provideFlipInfo = object : () -> FlipInfo {
                override fun invoke(): FlipInfo {
                    return FlipInfo.FeedItemInfo(item, null, item.topicName)
                }
            },
            provideShareInfo = object : () -> NavTarget {
                override fun invoke(): NavTarget {
                    return NavTarget.ItemNavTarget(item)
                }
            },
            provideExternalRepostInfo = object : () -> FlipInfo {
                override fun invoke(): FlipInfo {
                    return FlipInfo.FeedItemInfo(item, item.service, item.topicName)
                }
            },
            provideMastodonBoostInfo = object : () -> FeedItemHolder {
                override fun invoke(): FeedItemHolder {
                    return FeedItemHolder(item)
                }
            }
        )

        moreButton.setOnClickListener { view ->
            val params = SectionNavParams(getFlipboardActivity(), section, "layout")
            // The mode is read when the button is tapped, so a later bind changes the result;
            // EXTERNAL and MASTODON modes show the generic messenger.
            val showGenericMessenger = coreActionsBar.coreActionStates.mode == ServiceType.EXTERNAL || coreActionsBar.coreActionStates.mode == ServiceType.MASTODON
            FeedActionsHandler.openSection(params, ActionBarConfig.FeedItemActionBarConfig(item, view, false, false, showGenericMessenger))
        }
    }

    /**
     * Refreshing counts right after adding the observer picks up changes made while the view was
     * detached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (observesItem) {
            item?.run {
                addObserver(itemObserver)
                updateCounts(this)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (observesItem) {
            item?.run {
                removeObserver(itemObserver)
            }
        }
    }

    /**
     * The caption shows only when the offered height exceeds 300dp in pixels and the caption text
     * is non-empty. At density 2.0 the limit is 600px, so a 500px spec hides the caption. The spec
     * size is used whatever the measure mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val maxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, resources.displayMetrics)
        val caption = height > maxHeight && captionView.text.isNotEmpty()
        captionView.visibility = if (caption) View.VISIBLE else View.GONE
        // This replaces the decoration state that setCaption set. Doing it before super.onMeasure
        // means the children are measured with the new visibility.
        showCommentBoxDecoration = caption

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setInverted(inverted: Boolean) {
        // Returns early when nothing changes, so repeated calls do not redo the color work.
        if (inverted == this.inverted) {
            return
        }

        this.inverted = inverted
        applyInversion()
        // When inverted the text is white; otherwise it uses the theme's textPrimary color.
        val color = if (inverted) UiUtils.getColorRes(context, AppResources.color.white) else UiUtils.resolveThemeColor(context, AppResources.attr.textPrimary)
        attribution.inverted = this.inverted
        captionView.setTextColor(color)
        captionView.updateSpanColors(inverted)
        commentBoxDecorationView.inverted = inverted
    }
}
