/*
 * Lays out a content guide header by hand. An options button and a follow button sit in the top
 * end corner, and the section avatar, title, author row and description are stacked from the top.
 * onMeasure adds up the outer heights of that stack and narrows the avatar, title and author row
 * by the width of the two buttons. onLayout places the children in the same order. setAvatar
 * chooses which of the two avatar slots is shown, and bindFollowButton shows the follow button
 * only for sections the user can follow.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import flipboard.core.AppResources
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.feed.text.setTextOrHide

/**
 * Content guide header. The top row holds a button that dispatches [onOptionsClick] and
 * a follow button (which is [View.GONE] if it is not applicable). Below it come the
 * section avatar, the title, the author row and the description.
 */
class SectionContentGuideHeaderView(context: Context, attrs: AttributeSet) : MarginViewGroup(context, attrs) {

    /**
     * One spacing unit, used both as the vertical padding and as the follow button's margin when
     * the options button is hidden.
     */
    private val paddingSpacing = resources.getDimensionPixelSize(AppResources.dimen.spacing_8)

    /**
     * The layout is inflated in this first init block so that the findViewById initializers below,
     * which run in declaration order, find their children.
     */
    init {
        LayoutInflater.from(context).inflate(AppResources.layout.section_content_guide_header, this)
        setPadding(0, paddingSpacing, 0, paddingSpacing)
    }

    private val optionsView: View = findViewById(AppResources.Id.section_content_guide_header_options)
    private val followButton: FollowButton = findViewById(AppResources.Id.section_content_guide_header_follow)
    private val sectionAvatar: ImageView = findViewById(AppResources.Id.section_content_guide_header_section_avatar)
    private val titleView: TextView = findViewById(AppResources.Id.section_content_guide_header_title)
    private val authorRow: View = findViewById(AppResources.Id.section_content_guide_header_author_row)
    private val authorAvatar: ImageView = findViewById(AppResources.Id.section_content_guide_header_author_avatar)
    private val authorNameView: TextView = findViewById(AppResources.Id.section_content_guide_header_author_name)
    private val descriptionView: TextView = findViewById(AppResources.Id.section_content_guide_header_description)
    private var avatarDisplayType = AvatarDisplayType.SMALL_INLINE

    /**
     * This is a no-op by default. The click listener set in the next init block reads this
     * property on every click, so assigning it later takes effect without registering a new
     * listener.
     */
    var onOptionsClick: (View) -> Unit = { }

    init {
        optionsView.setOnClickListener { onOptionsClick(it) }
    }

    enum class AvatarDisplayType {
        HIDDEN,
        SMALL_INLINE,
        LARGE_TOP,
    }

    /**
     * HIDDEN hides both avatar slots and loads nothing. SMALL_INLINE shows the author row with its
     * small avatar and the name. LARGE_TOP shows the large section avatar and hides the author
     * row, so name is ignored. The chosen slot is loaded as a circle, with the default avatar as
     * placeholder.
     */
    fun setAvatar(avatarDisplayType: AvatarDisplayType, avatarImage: Image? = null, name: CharSequence? = null) {
        this.avatarDisplayType = avatarDisplayType
        if (avatarDisplayType == AvatarDisplayType.HIDDEN) {
            sectionAvatar.visibility = GONE
            authorRow.visibility = GONE
        } else {
            // Starts as the large avatar and is switched to the author avatar only for
            // SMALL_INLINE.
            var avatarView: ImageView = sectionAvatar
            if (avatarDisplayType == AvatarDisplayType.SMALL_INLINE) {
                sectionAvatar.visibility = GONE
                authorRow.visibility = VISIBLE
                authorNameView.setTextOrHide(name)
                avatarView = authorAvatar
            } else {
                sectionAvatar.visibility = VISIBLE
                authorRow.visibility = GONE
            }
            ImageLoader.with(context).circle()
                .placeholder(AppResources.drawable.avatar_default)
                .load(avatarImage)
                .into(avatarView)
        }
    }

    fun setAvatarUrl(avatarDisplayType: AvatarDisplayType, avatarImageUrl: String?, name: CharSequence?) {
        // A null URL still calls setAvatar, passing a null image, so the slots are updated either
        // way.
        setAvatar(avatarDisplayType, avatarImageUrl?.let { Image(originalURL = it) }, name)
    }

    fun bindFollowButton(section: Section, onShowPersonalizeSheet: () -> Unit) {
        val userSession = FlipboardManager.instance.user
        // The button is hidden when the section cannot be followed or when the user reports that
        // it should sync.
        val isFollowable = section.canFollow(userSession) && !userSession.shouldSync()
        followButton.visibility = if (isFollowable) VISIBLE else GONE
        if (isFollowable) {
            // Get user section
            val userSection = userSession.findSectionByRemoteId(section.remoteId) ?: section
            // The user's own copy of the section, found by remote id, is preferred over the passed
            // section.
            followButton.setSection(userSection)
            followButton.setFeedId(userSection.remoteId)
            followButton.from = "fast_section_switcher"
            followButton.onShowPersonalizeSheet = onShowPersonalizeSheet
        }
    }

    /**
     * Children keep the sizes from onMeasure, and positions are relative to this view, so start
     * and end are the inner padded edges. The buttons sit beside the stack, so y advances only for
     * the stacked views, whose widths onMeasure already reduced.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var y = paddingTop
        val bottomLimit = bottom - top - paddingBottom
        val start = paddingLeft
        val end = right - left - paddingRight
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL

        // In RTL the end edge is the left padded edge, so the options button is anchored there.
        val optionsViewEndRight = if (isRtl) start else end
        // The follow button's anchor is the options button's end edge plus the value layoutEnd
        // returns for the options button.
        val optionsViewEndLeft = optionsViewEndRight + MarginViewGroup.layoutEnd(
            view = optionsView,
            endRoot = optionsViewEndRight,
            topRoot = y,
            bottomRoot = bottomLimit,
            gravity = Gravity.TOP,
            isRtl = isRtl,
        )

        // Lay out the follow button next to the options view.
        if (optionsView.visibility == VISIBLE) {
            // When options is visible, the follow button is centered vertically on the options
            // button's placed bounds.
            MarginViewGroup.layoutEnd(
                view = followButton,
                endRoot = optionsViewEndLeft,
                topRoot = optionsView.top,
                bottomRoot = optionsView.bottom,
                gravity = Gravity.CENTER_VERTICAL,
                isRtl = isRtl,
            )
        } else {
            // When options is hidden, the follow button is top-aligned in the full content area,
            // and the margins set in onMeasure push it off the corner.
            MarginViewGroup.layoutEnd(
                view = followButton,
                endRoot = optionsViewEndLeft,
                topRoot = y,
                bottomRoot = bottomLimit,
                gravity = Gravity.TOP,
                isRtl = isRtl,
            )
        }

        // Lay out Section avatar image
        y += MarginViewGroup.layoutTop(
            view = sectionAvatar,
            topRoot = y,
            startRoot = start,
            endRoot = end,
            gravity = Gravity.START,
        )

        // Lay out Section/creator title
        y += MarginViewGroup.layoutTop(
            view = titleView,
            topRoot = y,
            startRoot = start,
            endRoot = end,
            gravity = Gravity.START,
        )

        // Lay out the author row below the title
        y += MarginViewGroup.layoutTop(
            view = authorRow,
            topRoot = y,
            startRoot = start,
            endRoot = end,
            gravity = Gravity.START,
        )

        // Lay out description
        MarginViewGroup.layoutTop(
            view = descriptionView,
            topRoot = y,
            startRoot = start,
            endRoot = end,
            gravity = Gravity.START,
        )
    }

    /**
     * Height is the padding plus the outer heights of the four stacked views. The buttons add
     * nothing to it because they sit beside the stack.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = paddingTop + paddingBottom

        // measure options button
        measureWithMargins(optionsView, widthMeasureSpec, heightMeasureSpec)

        // add a margin to the follow button if options isn't showing
        val margins = optionsView.takeIf { it.isVisible }?.let { 0 } ?: paddingSpacing
        // Margins are zero when options is visible and paddingSpacing when it is hidden. They are
        // set before measuring, so the follow button's outer width includes them.
        val followParams = followButton.layoutParams as ViewGroup.MarginLayoutParams
        followParams.setMargins(margins, margins, margins, margins)

        // measure follow button
        measureWithMargins(followButton, widthMeasureSpec, heightMeasureSpec)

        // The width used by both buttons. For example, an options button of 48 outer pixels and a
        // follow button of 100 outer pixels leave 152 fewer pixels for the avatar, title and
        // author row.
        val centeredContentUsedWidth = MarginViewGroup.getOuterWidth(optionsView) +
            MarginViewGroup.getOuterWidth(followButton)

        // measure Section avatar image
        measureChildWithMargins(sectionAvatar, widthMeasureSpec, centeredContentUsedWidth, heightMeasureSpec, 0)
        height += MarginViewGroup.getOuterHeight(sectionAvatar)

        // measure Section/creator title
        measureChildWithMargins(titleView, widthMeasureSpec, centeredContentUsedWidth, heightMeasureSpec, 0)
        height += MarginViewGroup.getOuterHeight(titleView)

        // measure author row
        measureChildWithMargins(authorRow, widthMeasureSpec, centeredContentUsedWidth, heightMeasureSpec, 0)
        height += MarginViewGroup.getOuterHeight(authorRow)

        // measure description
        measureWithMargins(descriptionView, widthMeasureSpec, heightMeasureSpec)
        // Unlike the three views above, the description is measured across the full width.
        height += MarginViewGroup.getOuterHeight(descriptionView)

        // The width mode is ignored, so the header always takes the full size from the spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    fun setDescription(description: CharSequence?) {
        descriptionView.setTextOrHide(description)
    }

    /**
     * Header from the content guide has the ability to show or hide the
     * options button.
     */
    fun setOptionsButtonVisibility(isVisible: Boolean) {
        // This changes the branch that onMeasure and onLayout take for the follow button's margins
        // and position.
        optionsView.isVisible = isVisible
    }

    fun setTitle(title: CharSequence?) {
        // Unlike setDescription, a null title leaves the view visible with empty text.
        titleView.text = title
    }
}
