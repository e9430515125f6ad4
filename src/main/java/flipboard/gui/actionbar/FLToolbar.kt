package flipboard.gui.actionbar

import ads.reporting.AdHelper
import ads.reporting.BoardCreationNavigator
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import app.ads2.AttributionTextBuilder
import app.ads2.EventTracker
import app.ads2.UiHelper
import app.ads2.canSaveImage
import app.ads2.getFlipboardActivity
import app.feed.text.AndroidUtil
import app.math.CommonUtils
import util.LazyValue
import app.usage.UsageEvents
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.MobileAds
import community.CommunityJoinButton
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.SourceLabelFormatter
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.CommentsOptions
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.FlipInfo
import flipboard.gui.section.ItemActionSheet
import flipboard.gui.section.NavTarget
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.ViewTarget
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageSaver
import flipboard.util.SocialActionHelper

/**
 * A toolbar that implements many common styles and layouts used throughout Flipboard.
 */
class FLToolbar : Toolbar {

    private var homeEnabled = false
    private var showFlipboardLogo = false

    // True if content in the toolbar is styled for dark backgrounds.
    private var inverted = false
    private var titleText: String? = null
    private var titleTextAppearance = -1
    private var contentViews = 0

    var dividerEnabled = false
        set(value) {
            field = value
            invalidateDivider()
        }

    // -1 means no divider color has been assigned yet.
    private var dividerColor = -1
    private var dividerHeight = resources.getDimensionPixelSize(R.dimen.package_divider_height)
    private var dividerInsets = context.resources.getDimensionPixelSize(R.dimen.container_margin)
    private var busyViewSize: Int by LazyValue {
        resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size)
    }
    private var usagePartnerId: String? = null
    private val menuItemClickListeners: MutableList<Toolbar.OnMenuItemClickListener> = ArrayList()

    // Forwards menu clicks to the registered listeners until one of them handles the click.
    private val menuClickDispatcher = Toolbar.OnMenuItemClickListener { item ->
        var itemHandled = false
        for (listener in menuItemClickListeners) {
            itemHandled = listener.onMenuItemClick(item)
            if (itemHandled) {
                break
            }
        }
        itemHandled
    }
    private val dividerPaint = Paint()

    // These views are stored as fields for quick access.
    private var followButton: FollowButton? = null
    private var personalizeButton: ImageView? = null
    private var subscribeButton: TextView? = null
    private var titleTextView: FLTextView? = null
    private var loadingIndicatorView: FLBusyView? = null
    private var customTitleView: View? = null

    /**
     * The themed context must be built before super runs, because the base Toolbar reads its style
     * from the context at construction. readAttributes then fills the fields that initToolbar
     * uses, so these two calls must stay in this order.
     */
    constructor(context: Context, attrs: AttributeSet) : super(obtainThemedContext(context, attrs, 0), attrs) {
        readAttributes(attrs)
        initToolbar()
    }

    override fun setTitle(resId: Int) {
        setTitle(resources.getString(resId))
    }

    /**
     * In order to apply a consistent color theme to the title, we ignore calls to this method.
     */
    override fun setTitleTextAppearance(context: Context, resId: Int) {
        // Ignored
    }

    override fun setSubtitle(subtitle: CharSequence) {
        // Ignored
    }

    override fun setSubtitle(resId: Int) {
        // Ignored
    }

    override fun setSubtitleTextColor(color: Int) {
        // Ignored
    }

    /**
     * In order to apply a consistent color theme to the subtitle, we ignore calls to this method.
     */
    override fun setSubtitleTextAppearance(context: Context, resId: Int) {
        // Ignored
    }

    override fun getSubtitle(): CharSequence? = null

    /**
     * Attaches a custom view to the toolbar.
     * Removes any previous custom view attached to the toolbar.
     */
    fun setCustomTitleView(resId: Int) {
        val customViewContainer = LayoutInflater.from(context).inflate(resId, this, false)
        // These layout params come from a single shared instance in the companion object, and that
        // same instance is reused for every custom title.
        replaceTitleView(customViewContainer, centeredLayoutParams)
    }

    /**
     * Replaces the default title view with a custom view.
     */
    private fun replaceTitleView(customView: View, layoutParams: ViewGroup.LayoutParams) {
        // Only one custom title view is kept at a time. The previous one is removed before the new
        // one is added.
        removeCustomTitleView()
        customTitleView = customView
        addView(customView, layoutParams)
    }

    /**
     * Removes any custom title view from the toolbar.
     */
    private fun removeCustomTitleView() {
        val view = customTitleView
        if (view != null) {
            removeView(view)
        }
        customTitleView = null
    }

    /**
     * By default the [FLToolbar] doesn't define any menu icons
     * within XML. Instead, [bindSocialActions] decides which
     * social actions are added to the menu.
     */
    fun bindSocialActions(section: Section, feedItem: FeedItem, allowCommentButton: Boolean, rootItem: FeedItem, navFrom: String, showTuningOptions: Boolean) {
        val commentary = FlipboardManager.instance.getConfigService("flipboard") ?: ConfigService()
        val commentaryChangeListener = CommentaryChangedListener(this, commentary)
        val actionMenu = menu
        // The menu is cleared and inflated again on every bind, so items removed for an earlier
        // item don't carry over. Click listeners, however, keep accumulating.
        actionMenu.clear()

        // Fully opt-in adding menu items
        getFlipboardActivity(this).menuInflater.inflate(R.menu.social_actions, actionMenu)

        if (!rootItem.canShareLink) {
            actionMenu.removeItem(shareSystemMenuId)
        }

        if (rootItem.isLikeableByUser(FlipboardManager.instance.user)) {

            // Like
            val isLiked = rootItem.isLiked
            actionMenu.findItem(likeMenuId)
                    .setTitle(CommonUtils.capitalize(SourceLabelFormatter.getLabel(context, commentary)))
                    .setIcon(getLikeIcon(commentary, isLiked))
                    .isChecked = isLiked
            // An attach-state listener is added on every bind that has a like item, so binding the
            // same toolbar many times adds one listener each time.
            addOnAttachStateChangeListener(AttachStateListener(rootItem, commentaryChangeListener))
        } else {
            actionMenu.removeItem(likeMenuId)
        }

        if (feedItem.primaryItem.canReply && allowCommentButton) {
            // Comment
            actionMenu.findItem(commentMenuId)
                    .setIcon(UiHelper.getCommentIconRes(commentary))
        } else {
            actionMenu.removeItem(commentMenuId)
        }

        if (rootItem.canShareLink) {
            actionMenu.findItem(flipMenuId)
                    .title = CommonUtils.capitalize(resources.getString(R.string.flip_button))
        } else {
            actionMenu.removeItem(flipMenuId)
        }

        if (!rootItem.canSaveImage()) {
            actionMenu.removeItem(saveImageMenuId)
        }

        // The first URL in the list takes priority over sourceURL. The "view on web" item is
        // removed only when neither gives a non-blank string.
        val itemUrl = rootItem.urls?.firstOrNull() ?: rootItem.sourceURL

        if (itemUrl == null || itemUrl.isBlank()) {
            actionMenu.removeItem(viewOnWebMenuId)
        }

        // Is the item in a state where we can mark it unread?
        if (!rootItem.canRead || !rootItem.canUnread || !rootItem.isRead) {
            actionMenu.removeItem(markUnreadMenuId)
        }

        if (!showTuningOptions) {
            actionMenu.removeItem(reportMenuId)
        }

        // "Show less" stays when tuning options are shown and either the item can be muted or the
        // topic locale is allowed and the section can be muted.
        if (!showTuningOptions || (!rootItem.canMute && (!FlipboardManager.instance.isTopicLocaleAllowed || !section.canMute()))) {
            actionMenu.removeItem(showLessLikeThisMenuId)
        }

        // This may inflate extra debug items after the social items, so it runs before tinting so
        // those items are tinted as well.
        setupDfpDebugMenu(section)

        addMenuItemClickListener(Toolbar.OnMenuItemClickListener { actionMenuItem: MenuItem ->
            val actionId = actionMenuItem.itemId

            if (actionId == shareSystemMenuId) {
                FeedActionsHandler.share(SectionNavParams(getFlipboardActivity(this@FLToolbar), section, navFrom),
                        NavTarget.ItemNavTarget(rootItem))
                true
            } else if (actionId == likeMenuId) {
                FeedActionsHandler.likeSection(SectionNavParams(getFlipboardActivity(this@FLToolbar), section, navFrom),
                        ViewTarget.FeedItemViewTarget(rootItem, view = this@FLToolbar))
                true
            } else if (actionId == commentMenuId) {
                // Comment and flip use fixed nav-from values ("detail_button", "detail") instead
                // of navFrom.
                FeedActionsHandler.commentOnItem(SectionNavParams(getFlipboardActivity(this@FLToolbar), section, "detail_button"),
                        CommentsOptions.FeedItemCommentsOptions(feedItem))
                true
            } else if (actionId == flipMenuId) {
                FeedActionsHandler.openFlip(SectionNavParams(getFlipboardActivity(this@FLToolbar), section, "detail"),
                        FlipInfo.FeedItemInfo(rootItem, topicName = rootItem.topicName))
                true
            } else if (actionId == saveImageMenuId) {
                ImageSaver.saveImageWithPermission(getFlipboardActivity(this@FLToolbar), rootItem, section)
                true
            } else if (actionId == viewOnWebMenuId) {
                SocialActionHelper.openItemSource(context, rootItem)

                // Track the delegate click
                UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web,
                        section, rootItem, rootItem.service)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit()
                true
            } else if (actionId == showLessLikeThisMenuId) {
                val showLessText = ItemActionSheet.getTextForOverflow(context, rootItem, section, navFrom)
                ItemActionSheet.showLessLikeThis(context, rootItem, section, showLessText, navFrom)
                true
            } else if (actionId == reportMenuId) {
                ItemActionSheet.showReportSheet(getFlipboardActivity(this@FLToolbar), rootItem, section, navFrom)
                true
            } else if (actionId == markUnreadMenuId) {
                // The item is marked unread locally right away, before the store call finishes.
                rootItem.isRead = false
                val callback = UnreadMarkCallback(rootItem)
                FlipboardManager.instance.preferenceStore.markUnread(FlipboardManager.instance.user, section.feedId, listOf(rootItem), callback)
                true
            } else {
                false
            }
        })
        tintMenuIcons()
        // With the logo shown, the like item is removed again and everything moves to overflow,
        // because the menu was inflated again above.
        if (showFlipboardLogo) {
            hideMenuActions()
        }
    }

    /**
     * Highlights the 'like' menu option icon with an opposite color based upon its state.
     *
     * @param service A commentary config service representing the commentary service used for liking an item.
     * @param isLiked A value indicating whether the current item is liked.
     * @return A valid drawable for the like menu option.
     */
    fun getLikeIcon(service: ConfigService, isLiked: Boolean): Drawable {
        val iconTintResId: Int
        if (isLiked) {
            // when liked, icon is highlighted with opposite color
            val accentValue = TypedValue()
            context.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, accentValue, true)
            iconTintResId = accentValue.data
        } else {
            iconTintResId = if (inverted) Color.WHITE else Color.BLACK
        }

        return AndroidUtil.tintDrawable(AndroidUtil.getDrawableNonNull(context, UiHelper.getLikeIconRes(service, isLiked)), iconTintResId)
    }

    /**
     * Updates the existing menu option icons to match the new theme.
     */
    fun tintMenuIcons() {
        val iconTintResId = if (inverted) Color.WHITE else Color.BLACK
        val actionMenu = menu
        for (i in 0 until actionMenu.size()) {
            val itemMenu = actionMenu.getItem(i)
            // The checked like icon is skipped so its liked highlight is not overwritten by the
            // plain theme tint.
            if (itemMenu.itemId != likeMenuId || !itemMenu.isChecked) {
                val icon = itemMenu.icon
                if (icon != null) {
                    itemMenu.setIcon(AndroidUtil.tintDrawable(icon, iconTintResId))
                }
            }
        }

        val overflowIcon = overflowIcon
        if (overflowIcon != null) {
            // The overflow icon is tinted too, so the "more" button follows the theme along with
            // the items.
            setOverflowIcon(AndroidUtil.tintDrawable(overflowIcon, iconTintResId))
        }
    }

    /**
     * Removes the like action and moves the remaining actions into the overflow menu.
     */
    private fun hideMenuActions() {
        val actionMenu = menu
        // The like item is removed before the loop, so only the remaining items are forced into
        // overflow.
        actionMenu.removeItem(likeMenuId)

        for (i in 0 until actionMenu.size()) {
            val item = actionMenu.getItem(i)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    /**
     * Sets the title of the menu item with the given id, if present.
     */
    fun setMenuItemTitle(resId: Int, title: String) {
        val item = menu.findItem(resId)
        if (item != null) {
            item.title = title
        }
    }

    /**
     * Shows or hides the menu item with the given id, tinting its icon when it becomes visible.
     */
    fun setMenuItemVisible(resId: Int, visible: Boolean) {
        val item = menu.findItem(resId)
        if (item != null && item.isVisible != visible) {
            item.isVisible = visible
            // Same exclusion as in tintMenuIcons: a checked like item keeps its highlighted icon
            // when it is shown again.
            if (visible && (item.itemId != likeMenuId || !item.isChecked)) {
                val icon = item.icon
                if (icon != null) {
                    item.setIcon(AndroidUtil.tintDrawable(icon, if (inverted) Color.WHITE else Color.BLACK))
                }
            }
        }
    }

    /**
     * Sets the show-as-action mode of the menu item with the given id and updates its visibility.
     */
    fun setMenuItemShowAsAction(resId: Int, visible: Boolean, action: Int) {
        val item = menu.findItem(resId)
        if (item != null) {
            item.setShowAsAction(action)
        }
        // Visibility is applied after the show-as-action mode. setMenuItemVisible only does
        // anything when the visibility actually changes.
        setMenuItemVisible(resId, visible)
    }

    override fun getTitle(): CharSequence? {
        return titleTextView?.text
    }

    /**
     * Updates the title view with a new text value.
     */
    override fun setTitle(title: CharSequence?) {
        val view = titleTextView
        if (view != null) {
            view.text = title
        }
    }

    /**
     * Gets the loading indicator within the toolbar.
     *
     * Note: The busy view content flag must be set for the indicator to exist.
     *
     * @return The [flipboard.gui.FLBusyView] used for indicating a loading state.
     */
    val loadingIndicator: FLBusyView?
        get() {
            // The busy view exists only when contentViews includes flag 4; otherwise this getter
            // throws instead of returning null.
            if (!hasLoadingIndicator()) {
                throw RuntimeException("No FLBusyView in this FLToolbar")
            }

            return loadingIndicatorView
        }

    private fun hasLoadingIndicator(): Boolean {
        return loadingIndicatorView != null
    }

    val isHomeEnabled: Boolean
        get() {
            return homeEnabled
        }

    /**
     * Sets the initial theme color of the toolbar.  The toolbar can change color, but
     * the initial color should not change.
     */
    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
    }

    val isInverted: Boolean
        get() {
            return this.inverted
        }

    private fun readAttributes(attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, 0, 0)
        homeEnabled = ta.getBoolean(R.styleable.FLToolbar_homeEnabled, homeEnabled)
        showFlipboardLogo = ta.getBoolean(R.styleable.FLToolbar_showFlipboardLogo, showFlipboardLogo)
        // Night mode forces the inverted style regardless of the XML value. The theme chosen in
        // obtainThemedContext only reads the XML attribute, so in night mode the theme and this
        // flag can differ.
        inverted = AndroidUtil.isInNightMode(context) || ta.getBoolean(R.styleable.FLToolbar_inverted, inverted)

        ta.getString(R.styleable.FLToolbar_titleText)?.let {
            this.titleText = it
        }

        this.contentViews = ta.getInt(R.styleable.FLToolbar_contentViews, contentViews)
        // This assignment goes through the dividerEnabled setter, which paints with dividerColor
        // while it is still -1. updateColors later replaces that value with the default color and
        // repaints.
        dividerEnabled = ta.getBoolean(R.styleable.FLToolbar_dividerEnabled, dividerEnabled)
        // dividerColor keeps -1 as the "not set in XML" marker. Note that an opaque white color
        // given in XML is also -1 (0xFFFFFFFF), so it would be replaced by the default color.
        this.dividerColor = ta.getColor(R.styleable.FLToolbar_dividerColor, dividerColor)
        this.dividerInsets = ta.getDimensionPixelSize(R.styleable.FLToolbar_dividerInsets, dividerInsets)
        this.titleTextAppearance = ta.getResourceId(R.styleable.FLToolbar_titleTextAppearance, -1)
        ta.recycle()
    }

    /**
     * Configure navigation and display options.
     */
    fun configure(showNavigation: Boolean, showFlipboardLogo: Boolean, senecaPartnerId: String?) {
        homeEnabled = showNavigation
        this.showFlipboardLogo = showFlipboardLogo
        usagePartnerId = senecaPartnerId
        updateNavigation()
    }

    /**
     * Configure the follow button during a data bind so it is bound by data and visible when populated.
     */
    fun bindFollowButton(section: Section, navFrom: String) {
        val button = followButton
        if (button != null) {
            button.setSection(section)
            button.setFeedId(section.feedId)
            button.from = navFrom
            button.visibility = View.VISIBLE
        }
    }

    /**
     * @param visibility A value indicating the visibility state for the follow button.
     */
    fun setFollowButtonVisibility(visibility: Int) {
        val button = followButton
        if (button != null) {
            button.visibility = visibility
        }
    }

    /**
     * Displays the Add to Cover button in the nav bar.
     */
    fun setupPersonalizeButton(section: Section) {
        val button = personalizeButton
        if (button != null) {
            button.setOnClickListener {
                BoardCustomizePresenter.show(
                        getFlipboardActivity(button), section, UsageEvent.MethodEventData.cover, "layout_nav_bar"
                ) { boardModified ->
                    BoardCreationNavigator.navigateAfterBoardCreated(
                            getFlipboardActivity(button), section, "layout_nav_bar", boardModified)
                }
            }
            button.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the Add to Cover button in the nav bar.
     */
    fun hidePersonalizeButton() {
        val button = personalizeButton
        if (button != null) {
            button.visibility = View.GONE
        }
    }

    /**
     * Displays the Join button for joining the relevant community.
     */
    fun showCtaButton(section: Section, navFrom: String) {
        if (subscribeButton == null) {
            // The join button is created and added once, then only shown or hidden afterward. The
            // section and navFrom from later calls are ignored.
            subscribeButton = CommunityJoinButton(getFlipboardActivity(this), section, navFrom).button
            val subscribeLayoutParams = Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    (if (FlipboardManager.instance.isPhone) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL)
            addView(subscribeButton, subscribeLayoutParams)
        }

        val button = subscribeButton
        if (button != null) {
            button.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the Join button in the nav bar.
     */
    fun hideCtaButton() {
        val button = subscribeButton
        if (button != null) {
            button.visibility = View.GONE
        }
    }

    private fun updateColors() {
        followButton?.setInverted(inverted)

        val contentColor = AndroidUtil.getColorRes(context, if (inverted) R.color.white else R.color.true_black)
        titleTextView?.setTextColor(contentColor)

        val button = personalizeButton
        if (button != null) {
            AndroidUtil.setImageTint(button, contentColor)
        }

        // Only assign a default color if one wasn't assigned in XML.
        if (dividerColor == -1) {
            dividerColor = getDefaultDividerColor()
        }

        if (dividerEnabled) {
            invalidateDivider()
        }
    }

    /**
     * Initializes this [FLToolbar].
     */
    fun initToolbar() {
        // Register click listeners
        setOnMenuItemClickListener(menuClickDispatcher)

        // Setup toolbar navigation buttons
        updateNavigation()

        // Setup custom views (ie. follow button)
        addOptionalViews()

        // Style colors
        updateColors()

        // Built in actions when there isn't a toolbar in the provided layout.
        addMenuItemClickListener(Toolbar.OnMenuItemClickListener { item ->
            when (item.itemId) {
                android.R.id.home -> {
                    getFlipboardActivity(this@FLToolbar).navigateBack()
                    true
                }
                R.id.debug_report_bug -> {
                    getFlipboardActivity(this@FLToolbar).reportBug(null, null)
                    true
                }
                R.id.debug_settings -> {
                    FLPreferenceActivity.launch(context)
                    true
                }
                else -> false
            }
        })
        // An internal build offers the bug report in every toolbar's menu.
        if (FlipboardManager.instance.isInternalBuild) {
            inflateMenu(R.menu.debug_menu)
        }
    }

    /**
     * Initializes and adds the views selected by the content view flags.
     */
    private fun addOptionalViews() {
        // Content view flags: 1 = title, 2 = follow button, 4 = busy view, 8 = personalize button
        val showFollowButton = contentViews and 2 == 2
        val showTitleView = contentViews and 1 == 1
        val showBusyView = contentViews and 4 == 4
        val showPersonalizeButton = contentViews and 8 == 8
        val contentPadding = contentInsetStart

        // Follow button
        if (showFollowButton && !FlipboardManager.instance.isFirstLaunch) {
            val button = FollowButton(context)
            button.setInverted(inverted)
            val followButtonLayoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
            followButtonLayoutParams.marginEnd = resources.getDimensionPixelSize(R.dimen.spacing_12)
            addView(button, followButtonLayoutParams)
            followButton = button
        }

        // Busy view
        if (showBusyView) {
            val busyView = FLBusyView(context)
            busyView.visibility = View.GONE
            busyView.id = R.id.loading_indicator_spinner
            val busyParams = Toolbar.LayoutParams(busyViewSize, busyViewSize, Gravity.START or Gravity.CENTER_VERTICAL)
            // Reusing contentInsetStart as the top and bottom margin keeps the spinner inset the
            // same distance as the content from the start edge.
            busyParams.setMargins(0, contentPadding, 0, contentPadding)
            addView(busyView, busyParams)
            loadingIndicatorView = busyView
        }

        // Title
        if (showTitleView) {
            val titleView = FLTextView(context)
            // When an explicit text appearance is given, it replaces the default color, size, font
            // and autosize. updateColors still overrides the color afterwards.
            if (titleTextAppearance != -1) {
                TextViewCompat.setTextAppearance(titleView, titleTextAppearance)
            } else {
                titleView.setTextColor(AndroidUtil.getColorRes(context, if (inverted) R.color.white else R.color.true_black))
                titleView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar))
                titleView.maxLines = 2

                // Loading the font is skipped in the layout editor preview (isInEditMode).
                if (!isInEditMode) {
                    titleView.typeface = ResourcesCompat.getFont(context, com.flipboard.ui.core.R.font.fakt_flipboard_medium)
                }

                // Support min text size
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        titleView, resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar_min),
                        resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar), 1, TypedValue.COMPLEX_UNIT_PX)
            }

            addView(titleView, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            titleTextView = titleView
            // Sets the title text in case we initialized the title text before the title view init.
            setTitle(titleText)
        }

        // Personalize button
        if (showPersonalizeButton) {
            personalizeButton = LayoutInflater.from(context).inflate(R.layout.personalize_button, this, false) as ImageView

            val personalizeButtonLayoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
            addView(personalizeButton, personalizeButtonLayoutParams)
        }
    }

    /**
     * Shows or hides the navigation button and the Flipboard logo.
     */
    private fun updateNavigation() {
        if (isHomeEnabled) {
            setNavigationIcon(AndroidUtil.tintDrawable(AndroidUtil.getDrawableNonNull(context, R.drawable.ic_arrow_back), if (inverted) Color.WHITE else Color.BLACK))
            setNavigationContentDescription(R.string.back_button)
            setNavigationOnClickListener {
                getFlipboardActivity(this@FLToolbar).navigateBack()
            }
        } else {
            setNavigationIcon(null)
        }

        if (showFlipboardLogo) {
            val navigationView = LayoutInflater.from(context).inflate(R.layout.toolbar_up_to_flipboard, this, false)
            val title = navigationView.findViewById<View>(R.id.toolbar_up_text) as FLTextView
            title.text = AttributionTextBuilder.buildReadMoreText(context)
            title.setTextColor(if (inverted) Color.WHITE else Color.BLACK)
            navigationView.setOnClickListener {
                // On TV devices the activity finishes with a pop animation. Elsewhere a navigation
                // intent opens with the partner id attached.
                if (FlipboardManager.instance.isTvDevice) {
                    EventTracker.trackEvent(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
                    getFlipboardActivity(this@FLToolbar).overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end)
                    getFlipboardActivity(this@FLToolbar).finish()
                } else {
                    val intent = getFlipboardActivity(this@FLToolbar).createNavigationIntent("single_item_back")
                    intent.putExtra("usage_partner_id", usagePartnerId)
                    getFlipboardActivity(this@FLToolbar).launchIntent(intent)
                }
            }

            // The logo view takes the custom-title slot, so it replaces any view set with
            // setCustomTitleView.
            replaceTitleView(navigationView, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

            // Remove the like action and move the others into the overflow menu
            hideMenuActions()
            // The early return skips setLogo(null), so the logo path leaves any existing logo in
            // place.
            return
        }
        setLogo(null)
    }

    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        // Menus inflated after construction are tinted to match the current theme.
        tintMenuIcons()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            // The divider sits at the bottom inside the padding. scrollX and scrollY keep it fixed
            // on screen while the content scrolls. For example, with height 56, paddingBottom 0
            // and dividerHeight 1, it spans y from 55 to 56.
            val top = (scrollY + height - paddingBottom - dividerHeight).toFloat()
            // The divider is inset on both sides by dividerInsets.
            canvas.drawRect((scrollX + dividerInsets).toFloat(), top, (width + scrollX - dividerInsets).toFloat(), top + dividerHeight, dividerPaint)
        }
    }

    /**
     * Adds the DFP debug menu when the section has an ad unit and the debug preference is enabled.
     */
    fun setupDfpDebugMenu(section: Section?) {
        val unitId: String? = if (section != null) AdHelper.getAdUnit(section)?.unit_id else null
        // The debug menu needs both an ad unit id and the preference; a null section never shows
        // it.
        if (unitId != null && SettingsPreferences.getPreferences().getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)) {
            inflateMenu(R.menu.dfp_debug_menu)
            addMenuItemClickListener(Toolbar.OnMenuItemClickListener { menuItem ->
                if (menuItem.itemId == R.id.dfp_debug_menu) {
                    // The ads SDK is initialized lazily, only when the debug menu is opened.
                    MobileAds.initialize(context)
                    MobileAds.openDebugMenu(getFlipboardActivity(this@FLToolbar), unitId)
                    true
                } else {
                    false
                }
            })
        }
    }

    val titleView: View?
        get() {
            // The built-in title view takes priority over the custom view when both exist.
            return titleTextView ?: customTitleView
        }

    private fun invalidateDivider() {
        dividerPaint.color = dividerColor
        invalidate()
    }

    private fun getDefaultDividerColor(): Int {
        return AndroidUtil.getColorRes(context, if (inverted) R.color.separator_inverted else R.color.separator)
    }

    fun addMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // New listeners go to the front of the list, so the most recently added listener is asked
        // first and can claim an item before older ones. The bindSocialActions handler therefore
        // runs ahead of the built-in home/debug handler from initToolbar. Listeners are never
        // removed, so repeated binds stack up handlers, and the newest one that returns true wins.
        menuItemClickListeners.add(0, listener)
    }

    /**
     * Only the internal dispatcher may be registered; other listeners are added through [addMenuItemClickListener].
     */
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // Any listener other than the dispatcher is dropped silently, so outside code can't
        // replace the fan-out to menuItemClickListeners. Callers that need clicks must use
        // addMenuItemClickListener.
        if (listener === menuClickDispatcher) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    /**
     * Resets the toolbar layout, allowing the autosize textview to recalculate its layout
     */
    fun resetTitleLayout() {
        val view = titleTextView
        if (view != null) {
            // Switching autosize off resets the auto-sized text layout so the title can be
            // measured again.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(view, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        }
    }

    companion object {

        private val centeredLayoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)

        /**
         * The resource id of the [MenuItem] that triggers the like event.
         */
        @JvmStatic
        val likeMenuId = R.id.menu_like
        private val commentMenuId = R.id.menu_comment
        private val shareSystemMenuId = R.id.menu_share_system
        private val flipMenuId = R.id.menu_flip

        @JvmField
        val saveImageMenuId = R.id.menu_save_image
        private val viewOnWebMenuId = R.id.menu_view_on_web
        private val showLessLikeThisMenuId = R.id.menu_show_less_like_this
        private val reportMenuId = R.id.menu_report
        private val markUnreadMenuId = R.id.menu_mark_unread

        /**
         * Injects a theme into the [FLToolbar] constructor based on the 'inverted' attribute.
         * @param originalContext The original context passed from the [FLToolbar] constructor.
         * @param attrs The attributes passed from the [FLToolbar] constructor.
         * @param defStyleAttr The default style from the [FLToolbar] constructor.
         * @return Parent context with injected style attributes defined by this toolbar instance.
         */
        private fun obtainThemedContext(originalContext: Context, attrs: AttributeSet?, defStyleAttr: Int): Context {
            val a = originalContext.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyleAttr, 0)
            // Only the XML attribute picks the theme here; the night mode check happens later in
            // readAttributes.
            val inverted = a.getBoolean(R.styleable.FLToolbar_inverted, false)
            a.recycle()
            return ContextThemeWrapper(originalContext, if (inverted) R.style.FLToolbar_Inverted else R.style.FLToolbar_Regular)
        }
    }
}
