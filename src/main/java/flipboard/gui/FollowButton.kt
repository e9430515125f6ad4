/*
 * Shows a follow label and a following icon inside a ViewFlipper and keeps the visible child in
 * step with a section's followed state. Taps on either child go through setFollowing. If
 * onFollowButtonClicked is set, it takes over completely and the flipper switches at once.
 * Otherwise the button handles account prompts, blocks an unfollow below a section count,
 * subscribes with a snackbar and an optional personalize sheet, or asks before unsubscribing. In
 * that built-in path the flipper is not switched on tap; it follows UserSession section events
 * received while attached. Until setSection is called, taps do nothing.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import ads.reporting.BoardCreationNavigator
import com.google.android.material.snackbar.Snackbar
import dialog.ActionSheetBuilder
import dialog.DialogActionListener
import app.math.ColorUtils
import app.math.StringFormatter
import app.math.observeOnMain
import extensions.safe
import flipboard.activities.AccountLoginActivity
import flipboard.activities.TopicNavItemOne
import flipboard.activities.TopicNavItemTwo
import flipboard.core.R
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.io.CacheManager
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUserScope
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import app.ads2.EventTracker
import app.ads2.SignInManager
import app.ads2.UiHelper
import app.ads2.flipboardActivity
import flipboard.gui.bindToView
import app.feed.text.UiUtils

class FollowButton : FrameLayout {
    private val followButton: TextView by bindView(R.id.follow_button_internal)
    private val followingButton: FLChameleonImageView by bindView(R.id.following_button_internal)
    private val followingButtonFlipper: ViewFlipper by bindView(R.id.follow_button_flipper)
    private var section: Section? = null
    /**
     * Holds the listener given to setOnClickListener. It is called after either inner button has
     * handled a tap, whatever setFollowing decided.
     */
    private var clickListener: OnClickListener? = null
    /**
     * Passed as the source to tracking, login, subscribe and unsubscribe calls.
     */
    var from = "follow_button"
    /**
     * Forwarded to addSectionAsync when following.
     */
    private var feedId: String? = null
    var requireAccount: Boolean = false
        set(requireAccount) {
            field = requireAccount

            // wider when the user is not logged in
            followButton.layoutParams.width = if (FlipboardManager.instance.user.isNotLoggedIn()) resources.getDimensionPixelOffset(R.dimen.search_lock_follow_button_size) else ViewGroup.LayoutParams.WRAP_CONTENT
            // The lock icon and the "view" label appear only for a logged-out user when an account
            // is required. In every other case the drawable is cleared and the label is reset to
            // the follow text.
            val shouldShowLockIcon = FlipboardManager.instance.user.isNotLoggedIn() && requireAccount
            if (shouldShowLockIcon) {
                val lockIcon = UiUtils.getDrawableNonNull(context, R.drawable.flipboard_status_bar)
                // Set a color filter on the drawable
                lockIcon.colorFilter = ColorUtils.getColor(context, R.color.white)
                // The icon is drawn at 65% of its intrinsic size. For example, a 40×40 drawable
                // gets bounds of 26×26.
                lockIcon.setBounds(0, 0, (lockIcon.intrinsicWidth * 0.65).toInt(), (lockIcon.intrinsicHeight * 0.65).toInt())
                followButton.setCompoundDrawables(lockIcon, null, null, null)
                followButton.setText(R.string.view)
            } else {
                followButton.setCompoundDrawables(null, null, null, null)
                followButton.setText(R.string.social_button_follow)
            }
        }
    var ad: Ad? = null
    /**
     * When non-null, this replaces all built-in follow handling. It also stops setSection,
     * onAttachedToWindow and session events from changing the flipper.
     */
    var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null

    /**
     * Invoked right before the personalize sheet is shown.
     */
    var onShowPersonalizeSheet: (() -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attr: AttributeSet) : super(context, attr)

    init {
        val layoutInflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflation must happen before the listener setup below, because the bindView properties
        // look up children that the layout adds.
        layoutInflater.inflate(R.layout.follow_button, this, true)
        // The follow label asks to follow and the following icon asks to unfollow.
        followButton.setOnClickListener {
            setFollowing(true)
            clickListener?.onClick(this)
        }
        followingButton.setOnClickListener {
            setFollowing(false)
            clickListener?.onClick(this)
        }
        followingButtonFlipper.run {
            inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.context, R.anim.fade_in)
            outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.context, R.anim.fade_out)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-syncs on attach, because the section's state may have changed while the view was
        // detached.
        if (section != null && onFollowButtonClicked == null) {
            followingButtonFlipper.following(section!!.isFollowed)
        }
        // The edit-mode check keeps the layout preview from touching UserSession.
        if (!isInEditMode) {
            UserSession.events
                .filter { it is SectionUserScope }
                .map { it as SectionUserScope }
                .bindToView(this)
                .observeOnMain()
                .safe()
                .doOnNext {
                    val eventSection = it.section
                    // Events are matched by remote id, so a different Section instance for the
                    // same feed still updates this button.
                    if (onFollowButtonClicked == null && section != null && section!!.matchesRemoteId(eventSection.remoteId)) {
                        followingButtonFlipper.following(eventSection.isFollowed)
                    }
                }
                .subscribe()
        }
    }

    /**
     * Sets the section and updates flipper state
     */
    fun setSection(section: Section) {
        this.section = section
        if (onFollowButtonClicked == null) {
            followingButtonFlipper.following(section.isFollowed)
        }
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    /**
     * Child 0 is the follow label and child 1 is the following icon. The child is assigned only
     * when it differs, so an unchanged state does not set displayedChild again.
     */
    fun ViewFlipper.following(isFollowing: Boolean) {
        when {
            isFollowing && displayedChild != 1 -> displayedChild = 1
            !isFollowing && displayedChild != 0 -> displayedChild = 0
        }
    }

    /**
     * Performs the button click with given [isFollowing] state
     */
    private fun setFollowing(isFollowing: Boolean) {
        val section = section ?: return
        // The local copy lets the nullable property be smart-cast for the call below.
        val onFollowButtonClicked = onFollowButtonClicked
        if (onFollowButtonClicked != null) {
            // With an external handler, the flipper switches immediately without waiting for any
            // result.
            run {
                onFollowButtonClicked.invoke(section, isFollowing)
                followingButtonFlipper.following(isFollowing)
            }
            return
        }
        // The first matching branch wins, so order matters. In this branch, a follow that requires
        // an account while the user shouldSync only calls trackFollow. It does not subscribe here.
        if (isFollowing && requireAccount && FlipboardManager.instance.user.shouldSync()) {
            EventTracker.trackFollow(flipboardActivity, section.toValidSectionLink(), false, from, source = "briefing_plus_follow")
        } else if (isFollowing && SignInManager.hasPendingAccount() && requireAccount) {
            AccountLoginActivity.startForResult(
                navFrom = from,
                onResult = {
                    if (it.isSuccess) {
                        // After a successful login, the same request runs again and is re-checked
                        // against the new user state.
                        setFollowing(isFollowing)
                    }
                },
                activity = flipboardActivity,
                navAction = TopicNavItemOne(section.displayTitle)
            )
        } else if (section.isProfile && FlipboardManager.instance.user.isNotLoggedIn()) {
            // A logged-out user tapping a profile section in either direction gets a login prompt.
            // Confirming it starts login, and a successful login retries the request.
            ActionSheetBuilder().setTitle(R.string.login_alert_title)
                .setMessage(R.string.login_alert_follow_item_msg_format)
                .setPositiveButton(R.string.ok_button)
                .setNegativeButton(R.string.cancel_button)
                .setListener(object : DialogActionListener() {
                    override fun onPositive(dialog: DialogFragment) {
                        AccountLoginActivity.startForResult(
                            navFrom = "follow_button",
                            onResult = {
                                if (it.isSuccess) {
                                    setFollowing(isFollowing)
                                }
                            },
                            activity = flipboardActivity,
                            navAction = TopicNavItemTwo(section.displayTitle)
                        )
                    }
                })
                .show(flipboardActivity.supportFragmentManager, "login")
        } else if (!isFollowing && section.canUnfollow() && FlipboardManager.instance.user.sections.size
            <= 2
        ) {
            // Unfollow is refused for a section that canUnfollow when the user has two or fewer
            // sections. For example, with 2 sections this toast shows and nothing is removed.
            UiUtils.showFailUnfollowUserToast(context, R.string.unfollow_fail_error_title)
        } else if (isFollowing) {
            // The subscribe call runs asynchronously and receives tryShowPersonalizeSheet as a
            // callback. The snackbar below is shown right away, not after the subscribe completes.
            FlipboardManager.instance.user.addSectionAsync(
                section,
                true,
                true,
                from, section.adMetricValues?.follow, ad, feedId, ::tryShowPersonalizeSheet
            )
            val container = this.context.getString(R.string.section_subscribed_toast_message_format)
            UiHelper.showSnackbarText(this, StringFormatter.format(container, section.displayTitle), Snackbar.LENGTH_SHORT)
        } else {
            // The dialog does not block, so addPendingSection runs before the user answers it.
            showUnfollowDialog(this, section, from, ad)
            FlipboardManager.instance.user.addPendingSection(section)
        }
    }

    /**
     * Launches the Topic Customization sheet for the followed section.
     * Only does anything if the section is a Topic, the user is logged in and more favorites are allowed.
     */
    private fun tryShowPersonalizeSheet(followedSection: Section) {
        // The sheet opens only for a topic, for a logged-in user, and while the favorite count is
        // below the configured maximum.
        if (followedSection.isTopic
            && !FlipboardManager.instance.user.isNotLoggedIn()
            && CacheManager.favoriteCount() < ConfigManager.config.MaxFavoritesCount
        ) {
            // The hook runs just before the sheet is shown.
            onShowPersonalizeSheet?.invoke()
            // When the sheet closes, the navigator receives whether Done was tapped.
            BoardCustomizePresenter.show(flipboardActivity, followedSection, UsageEvent.MethodEventData.personalize,
                "follow_button", R.string.done_button, R.string.not_now_button) { didTapDone ->
                BoardCreationNavigator.navigateAfterBoardCreated(flipboardActivity, followedSection, "follow_button", didTapDone)
            }
        }
    }

    /**
     * Sets whether the following button is centered or aligned to the end of the layout.
     */
    fun setFollowingCentered(shouldCenter: Boolean) {
        // Inside this FrameLayout subclass, LayoutParams resolves to FrameLayout.LayoutParams.
        // Assigning the params back applies the new gravity.
        val params = followingButton.layoutParams as LayoutParams
        params.gravity = if (shouldCenter) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL
        followingButton.layoutParams = params
    }

    fun setInverted(inverted: Boolean) {
        // Inverted uses black text on the round paper background. The normal style uses white text
        // on the follow background. The following icon's background and tint change to match each
        // style.
        if (inverted) {
            followButton.setBackgroundResource(R.drawable.paperbutton_round)
            followButton.setTextColor(UiUtils.getColorRes(context, R.color.text_black))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following)
            followingButton.setDefaultColorResource(R.color.separator_inverted)
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button)
            followButton.setTextColor(UiUtils.getColorRes(context, R.color.text_white))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following_dark)
            followingButton.setDefaultColorResource(R.color.grey_text_attribution)
        }
    }

    /**
     * The listener is stored instead of being passed to super, so the frame itself gets no click
     * handling. Only the inner buttons trigger it.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        clickListener = l
    }

    companion object {
        /**
         * Choosing unfollow unsubscribes the section with the unfollow ad metric and shows a
         * success snackbar. Cancelling leaves the subscription unchanged.
         */
        private fun showUnfollowDialog(view: View, section: Section, from: String, ad: Ad?) {
            val activity = view.flipboardActivity
            val builder = ActionSheetBuilder()
                .setTitle(R.string.remove_subscription_alert_title)
                .setMessage(activity.getString(R.string.remove_subscription_alert_message, section.displayTitle))
                .setPositiveButton(R.string.unfollow_button)
                .setNegativeButton(R.string.cancel_button)
                .setListener(object : DialogActionListener() {
                    override fun onPositive(dialog: DialogFragment) {
                        FlipboardManager.instance.user.unsubscribeSection(section, true, from, section.adMetricValues?.unfollow, ad)
                        UiHelper.showSnackbar(view, activity, R.string.unfollow_success_title, Snackbar.LENGTH_SHORT)
                    }
                })
            builder.show(activity, "unfollow_confirmation")
        }
    }
}
