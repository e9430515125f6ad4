/*
 * Shows a profile header (avatar, name, handle, follower count, bio) and animates it as its parent
 * AppBarLayout collapses. The header is filled either from the signed-in account with bindAccount
 * or from a profile section with bindSection, and setFollowersCount fills the count separately.
 * onMeasure stacks the children's heights and works out the collapse scale, onLayout places them
 * and records how far the avatar must move to reach its placeholder, and the offset listener uses
 * both results. The listener is only registered when the direct parent is an AppBarLayout.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import app.feed.text.copyToClipboard
import app.feed.text.setTextOrHide
import flipboard.core.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.loadDimen
import flipboard.gui.section.AttributionBadgeView
import flipboard.gui.section.FeedItemAttribution.createAvatarDrawable
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import numbers.map
import services.formServiceAvatarUrl
import app.ads2.UsernameFormatter as UserHandles

/**
 * Children are laid out by hand through the MarginViewGroup helpers rather than by the inflated
 * layout's own parent.
 */
class ProfileHeaderView(context: Context, attrs: AttributeSet) : MarginViewGroup(context, attrs) {
    private val avatarImageViewPlaceholder by bindView<View>(R.id.profile_header_avatar_placeholder)
    private val avatarImageView by bindView<ImageView>(R.id.profile_header_avatar)
    private val avatarBadgeImageView by bindView<AttributionBadgeView>(R.id.profile_header_avatar_badge)
    private val cardView by bindView<View>(R.id.profile_header_card)
    private val nameTextView by bindView<TextView>(R.id.profile_header_name)
    private val usernameAndFollowersCountLayout by bindView<View>(R.id.profile_header_username_and_followers_count)
    private val usernameTextView by bindView<TextView>(R.id.profile_header_username)
    private val followersCountSeparatorView by bindView<View>(R.id.profile_header_followers_count_separator)
    private val followersCountTextView by bindView<TextView>(R.id.profile_header_followers_count)
    private val bioTextView by bindView<TextView>(R.id.profile_header_bio)

    private val profileAvatarSize by loadDimen(R.dimen.profile_avatar_size)
    private val profileButtonsIconSize by loadDimen(R.dimen.home_carousel_header_profile_icon_size)
    private val verifiedIconPadding by loadDimen(R.dimen.item_space_very_small)

    /**
     * Equals minimumHeight minus measured height, so it is zero or negative whenever the header is
     * at least its minimum height, matching the sign of AppBarLayout's offsets.
     */
    private var scrollRange = 0f
    /**
     * Avatar scale when fully collapsed, e.g. a 24px icon size over a 96px avatar gives 0.25.
     */
    private var iconScale = 1f
    /**
     * Pixel shift that puts the avatar's centre on the placeholder's centre, set in onLayout and
     * used by the scroll listener.
     */
    private var avatarTranslationX = 0
    private var avatarTranslationY = 0

    var onProfileClickListener: (() -> Unit)? = null
    /**
     * Unless replaced, a tap on the handle copies its displayed text to the clipboard.
     */
    var onUsernameClickListener: () -> Unit = {
        context.copyToClipboard(usernameTextView.text.toString())
    }
    var onFollowersClickListener: (() -> Unit)? = null

    /** Sets [onFollowersClickListener]. */
    @JvmName("setFollowersClickListener")
    fun setOnFollowersClickListener(listener: () -> Unit) {
        onFollowersClickListener = listener
    }

    init {
        // The layout must be inflated before the listeners below are set, because the bound views
        // only exist after inflation.
        LayoutInflater.from(context).inflate(R.layout.profile_header, this)

        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onUsernameClickListener() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }

    /**
     * Any account lookup fails quietly: with no account, the name falls back to a generic string,
     * the avatar shows the placeholder, and the handle and bio are hidden.
     */
    fun bindAccount(context: Context) {
        var name: String?
        var screenName: String? = null
        var imageURL: String? = null
        var bio: String? = null
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        if (account != null) {
            name = account.name
            imageURL = account.profileImageUrl
            // Federated users see an email-style handle, while others see the screen name with an
            // "@" prefix.
            screenName = if (FlipboardManager.instance.user.isFederated()) {
                account.screenName?.let { UserHandles.toFlipboardEmail(it) }
            } else {
                "@" + account.screenName
            }
            bio = account.userService?.description
        } else {
            name = context.getString(R.string.your_profile)
        }
        // A generated avatar built from the account name, shown until the image URL loads or used
        // in its place when there is no URL.
        val placeholder = createAvatarDrawable(context, account?.name, profileAvatarSize)
        if (imageURL != null) {
            ImageLoader.from(context).request().placeholder(placeholder!!).loadUrl(imageURL).into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholder)
        }

        // The service badge is only meaningful for sections, so it is always hidden here.
        avatarBadgeImageView.visibility = GONE

        setTextOrHide(nameTextView, name)
        setTextOrHide(usernameTextView, screenName)
        setTextOrHide(bioTextView, bio)
    }

    /**
     * Reads the profile details from the section's profile link, and leaves every field null if
     * there is no link.
     */
    fun bindSection(section: Section) {
        var serviceId: String? = null
        var image: Image? = null
        var verifiedType: String? = null
        var username: String? = null
        var bio: String? = null

        val link = section.meta.profileSectionLink
        if (link != null) {
            image = link.image
            val userID = link.userID
            // A service avatar URL for the badge is only formed for "activity" links that carry a
            // user ID.
            serviceId = if (userID != null && link.service == "activity") {
                userID.formServiceAvatarUrl()
            } else {
                null
            }
            verifiedType = link.verifiedType

            if (section.meta.isProfileFederated) {
                username = link.username?.let { UserHandles.toFlipboardEmail(it) }
            } else {
                username = "@" + link.username
            }
            bio = link.description
        }

        val sectionTitle = section.title
        val placeholder = createAvatarDrawable(context, sectionTitle, profileAvatarSize)
        if (image != null) {
            ImageLoader.from(context).request().placeholder(placeholder!!).loadImage(image).into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholder)
        }

        // Activity sections always show a badge, which is the user's service avatar when known and
        // the generic fediverse attribution otherwise.
        if (section.service == "activity") {
            if (serviceId != null) {
                avatarBadgeImageView.setBadgeUrl(serviceId)
            } else {
                avatarBadgeImageView.setAttribution(AttributionBadgeView.Attribution.SERVICE_FEDIVERSE)
            }
            avatarBadgeImageView.visibility = VISIBLE
        } else {
            avatarBadgeImageView.visibility = GONE
        }

        setTextOrHide(nameTextView, sectionTitle)
        // A verified type of any value adds the VIP icon after the name.
        if (verifiedType != null) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vip_account, 0)
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        }
        setTextOrHide(usernameTextView, username)
        setTextOrHide(bioTextView, bio)
    }

    override fun onAttachedToWindow() {
        // The listener is tied to attachment so it is added and removed in pairs while the view is
        // in a window.
        super.onAttachedToWindow()
        (parent as? AppBarLayout)?.addOnOffsetChangedListener(scrollListener)
    }

    override fun onDetachedFromWindow() {
        (parent as? AppBarLayout)?.removeOnOffsetChangedListener(scrollListener)
        // The listener is removed before super so it runs while the parent reference is still set.
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop
        val left = paddingLeft
        val right = r - l - paddingRight
        val helper = MarginViewGroup

        // The card's height is not added to top, so the avatar and text below are placed over the
        // card.
        helper.layoutTop(cardView, top, left, right,
                gravity = Gravity.CENTER_HORIZONTAL)

        top += helper.layoutTop(avatarImageView, top, left, right,
                gravity = Gravity.START)
        // The badge hangs off the avatar's right edge and is aligned to its bottom.
        helper.layoutRight(avatarBadgeImageView, avatarImageView.right, avatarImageView.top,
                avatarImageView.bottom, gravity = Gravity.BOTTOM)

        top += helper.layoutTop(nameTextView, top, left, right,
                gravity = Gravity.START)
        top += helper.layoutTop(usernameAndFollowersCountLayout, top, left, right,
                gravity = Gravity.START)
        helper.layoutTop(bioTextView, top, left, right,
                gravity = Gravity.START)

        // The placeholder sits at the start edge within the top minimumHeight band, i.e. where the
        // collapsed bar shows it.
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val x = if (rtl) right else left
        helper.layoutStart(avatarImageViewPlaceholder, x, 0, minimumHeight, Gravity.CENTER_VERTICAL, rtl)

        // Compute the view's current position relative to the placeholder view
        avatarTranslationX = if (rtl) {
            // Example (LTR): placeholder left 16 and width 40, avatar left 32 and width 96 gives
            // 16 - 32 + (40 - 96) / 2 = -44, which moves the avatar's centre at 80 onto the
            // placeholder's centre at 36.
            avatarImageViewPlaceholder.right - avatarImageView.right -
                    (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        } else {
            avatarImageViewPlaceholder.left - avatarImageView.left +
                    (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        }
        avatarTranslationY = avatarImageViewPlaceholder.top - avatarImageView.top +
                (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
    }

    /**
     * Every child is measured here so that onLayout can read measured sizes.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(avatarBadgeImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(cardView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChildView(bioTextView, widthMeasureSpec, heightMeasureSpec)

        val helper = MarginViewGroup
        // The card and placeholder are left out of this sum because they overlap other children
        // rather than stacking.
        val height = helper.getOuterHeight(avatarImageView) +
                helper.getOuterHeight(nameTextView) +
                helper.getOuterHeight(usernameAndFollowersCountLayout) +
                helper.getOuterHeight(bioTextView)
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec))

        // Depends on the measured height just set, so it must follow setMeasuredDimension.
        scrollRange = (minimumHeight - measuredHeight).toFloat()

        // Skips the update for a zero-width avatar to avoid dividing by zero, which keeps the
        // previous scale.
        if (avatarImageView.measuredWidth > 0) {
            iconScale = profileButtonsIconSize.toFloat() / avatarImageView.measuredWidth
        }
    }

    /**
     * A user setting can hide both the count and its separator, and otherwise the separator
     * follows whether the count is blank.
     */
    fun setFollowersCount(followersCount: String?) {
        if (FlipboardManager.instance.user.shouldHideFollowersCount()) {
            followersCountSeparatorView.visibility = GONE
            followersCountTextView.visibility = GONE
        } else {
            followersCountSeparatorView.visibility = if (followersCount.isNullOrBlank()) GONE else View.VISIBLE
            setTextOrHide(followersCountTextView, followersCount)
        }
    }

    /**
     * verticalOffset runs from 0 (expanded) to negative values as the bar collapses.
     */
    private val scrollListener = object : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
            // Moving the card down by the amount the bar scrolls up keeps it fixed on screen.
            cardView.translationY = -verticalOffset.toFloat()

            // Scale and move the avatar towards the placeholder as the appbar collapses
            val progress = Math.min(verticalOffset.toFloat() / scrollRange / 0.4f, 1f)
            // Example: scrollRange -500 and offset -100 give 0.2 / 0.4 = progress 0.5, so the
            // avatar completes its move after 40% of the collapse and then stays capped at 1.
            val scale = progress.map(1f, iconScale)
            avatarImageView.scaleX = scale
            avatarImageView.scaleY = scale
            // Scaled by progress, so the avatar is at its laid-out spot when expanded and on the
            // placeholder at full progress.
            avatarImageView.translationX = progress * avatarTranslationX
            // Subtracting the offset cancels the bar's own scroll, so only the progress-based
            // shift moves the avatar on screen.
            avatarImageView.translationY = progress * avatarTranslationY - verticalOffset
        }
    }
}
