/*
 * Hosts five pages behind a bottom tab bar. Each page pairs a presenter, whose view goes into a
 * ViewFlipper, with a tab view in the bar, and both are added in the same index order. Tab taps,
 * back presses and navigateToPage all go through selectPage, which closes the old presenter, opens
 * the new one at a sub-tab and flips to its view. Tapping the tab that is already open calls
 * refreshPage instead. The chosen index is written to the view model's targetPageIndex, which is
 * also what picks the first page in init. An unread-notification count shows or hides a dot on the
 * notifications tab.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.notifications.NotificationsContainerView
import app.notifications.NotificationsManager
import ads.reporting.ProfilePageView
import search.SearchController
import app.drawer.TocController

class BottomNavController(
    activity: FlipboardActivity,
    private val model: HomeCarouselActivity.HomeCarouselViewModel,
    homeCarouselPresenter: HomeCarouselView,
    initialTargetSubTabId: String?,
    initialNavFrom: String
) {
    @SuppressLint("InflateParams")
    val rootView: View = LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)
    private val contentFlipper: ViewFlipper = rootView.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)!!
    private val bottomNavBar: ViewGroup = rootView.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)!!

    private val tocPresenter: TocController =
        TocController(activity, model, showHeader = true, showCustomFeedsTab = true)
    private val searchPresenter: SearchController = SearchController(activity, contentFlipper)
    private val notificationsPresenter: NotificationsContainerView by lazy { NotificationsContainerView(activity) }
    private val profilePresenter: ProfilePageView = ProfilePageView(activity)
    private val homePage: BottomNavPage = BottomNavPage(
        "home",
        homeCarouselPresenter,
        BottomNavViewHolder(activity, bottomNavBar, R.drawable.ic_bottom_nav_home, R.string.home_title)
    )
    private val tocPage: BottomNavPage = BottomNavPage(
        "toc",
        tocPresenter,
        BottomNavViewHolder(activity, bottomNavBar, R.drawable.ic_bottom_nav_toc, R.string.following_title)
    )
    private val searchPage: BottomNavPage = BottomNavPage(
        "search",
        searchPresenter,
        BottomNavViewHolder(activity, bottomNavBar, R.drawable.ic_bottom_nav_search, R.string.explore_page_name)
    )
    /**
     * pagesByIndex reads this page while the controller is being constructed, so the page and its
     * lazy presenter are created at that point.
     */
    private val notificationsPage: BottomNavPage by lazy {
        BottomNavPage(
            "notifications",
            notificationsPresenter,
            BottomNavViewHolder(activity, bottomNavBar, R.drawable.ic_bottom_nav_notifications,
                R.string.content_guide_notifications_section_display_name)
        )
    }
    private val profilePage: BottomNavPage = BottomNavPage(
        "profile",
        profilePresenter,
        BottomNavViewHolder(activity, bottomNavBar, R.drawable.ic_bottom_nav_profile, R.string.profile)
    )
    /**
     * Keys double as ViewFlipper child indexes. init adds views in this map's iteration order,
     * which is insertion order for mapOf, so key 2 is the third flipper child and the third tab.
     */
    private val pagesByIndex: Map<Int, BottomNavPage> = mapOf(
        0 to homePage,
        1 to tocPage,
        2 to searchPage,
        3 to notificationsPage,
        4 to profilePage
    )
    /**
     * Because mapOf keeps insertion order, this starts as homePage. The selectPage call in init
     * then replaces it with the model's target.
     */
    private var selectedPage: BottomNavPage = pagesByIndex.values.first()

    private class BottomNavPage(
        val pageKey: String,
        val presenter: SubTabHost,
        val bottomNavViewHolder: BottomNavViewHolder
    )

    /**
     * Only the home and notifications pages expose feed items; every other page gives null.
     */
    val currentFeedItems: MutableList<FeedItem>?
        get() {
            val p = selectedPage.presenter
            if (p is HomeCarouselView) return (p as HomeCarouselView).feedItems
            if (p is NotificationsContainerView) return (p as NotificationsContainerView).feedItems
            return null
        }

    /**
     * Home reports the id of its current section; each other page type reports a fixed id.
     */
    val currentPageId: String
        get() {
            val p = selectedPage.presenter
            if (p is HomeCarouselView) return (p as HomeCarouselView).currentSectionId
            if (p is TocController) return "bottom_nav_page_toc"
            if (p is SearchController) return "bottom_nav_page_search"
            if (p is NotificationsContainerView) return "bottom_nav_page_notifications"
            return if (p is ProfilePageView) {
                "bottom_nav_page_profile"
            } else "bottom_nav_page_unknown"
        }

    /**
     * As with feed items, a section comes only from home or notifications, otherwise null.
     */
    val currentSection: Section?
        get() {
            val p = selectedPage.presenter
            if (p is HomeCarouselView) return (p as HomeCarouselView).currentSection
            if (p is NotificationsContainerView) return (p as NotificationsContainerView).section
            return null
        }

    val tocTabView: View
        get() = tocPage.bottomNavViewHolder.rootView

    init {
        // Adding the flipper view and the tab view in the same loop keeps tab i paired with
        // flipper child i.
        for ((key, value) in pagesByIndex) {
            contentFlipper.addView(value.presenter.view)
            value.bottomNavViewHolder.rootView.setOnClickListener {
                // Only log a tab tap when it switches to another page
                if (value != selectedPage) {
                    val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                    event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.home_tab)
                    event.set(UsageEvent.CommonEventData.method, value.pageKey)
                    event.set(UsageEvent.CommonEventData.nav_from, selectedPage.pageKey)
                    event.submit(true)
                }
                // Passes a null sub-tab and null nav source, so openSubTab receives "bottom_nav".
                // Tapping the open tab ends up in refreshPage.
                selectPage(key, value, false, null, null)
            }
            bottomNavBar.addView(value.bottomNavViewHolder.rootView)
        }
        val targetPageIndex = model.targetPageIndex
        // A model index outside 0..4 throws IllegalArgumentException here.
        val targetPage = requireNotNull(pagesByIndex[targetPageIndex]) { "Invalid page index: $targetPageIndex" }
        // isDuringInitialization skips closing the placeholder home page, which was never opened.
        // It also forces an open even when the target is home itself.
        selectPage(targetPageIndex, targetPage, true, initialTargetSubTabId, initialNavFrom)
        NotificationCountObserver.observeNotificationsCount(activity, this::onNotificationsCountChanged)
        // The stream doesn't replay: the count fetched before this home opened is shown from here.
        onNotificationsCountChanged(NotificationsManager.instance.unreadTotal)
    }

    fun onResume() {}

    /** The activity is going away: the page on screen is closed. */
    fun onDestroy() {
        // Only the selected presenter is closed, because selectPage already closed each page when
        // it was left.
        selectedPage.presenter.close()
    }

    /**
     * Home decides first and its result is returned. Any other page sends the user back to home
     * and reports the press as handled.
     */
    fun handleBackPressed(): Boolean {
        val p = selectedPage.presenter
        if (p is HomeCarouselView) return p.onBackPressed()
        pagesByIndex[0]?.let { selectPage(0, it, false, null, null) }
        return true
    }

    fun navigateToPage(targetPageIndex: Int, targetSubTabId: String?, navFrom: String?) {
        // An index with no page is ignored silently.
        val page = pagesByIndex[targetPageIndex] ?: return
        selectPage(targetPageIndex, page, false, targetSubTabId, navFrom)
    }

    fun showEduOnProfileTab(tryShowEdu: (View) -> Boolean): Boolean {
        // Hands the profile tab's view to the callback and returns whatever the callback decides.
        return tryShowEdu(profilePage.bottomNavViewHolder.rootView)
    }

    private fun onNotificationsCountChanged(count: Int) {
        // Index 3 is the notifications tab. A count of 0 or less hides the dot.
        pagesByIndex[3]?.bottomNavViewHolder?.setDotVisible(count > 0)
    }

    /**
     * Runs when the already-open page is selected again. targetTabId is null for plain tab taps,
     * and the home page's back-press result is ignored here.
     */
    private fun refreshPage(page: BottomNavPage, targetTabId: String?) {
        val p = page.presenter
        if (p is HomeCarouselView) {
            p.onBackPressed()
        } else if (p is TocController) {
            p.scrollToTop(targetTabId)
        } else if (p is SearchController) {
            p.setQuery(targetTabId)
        } else if (p is NotificationsContainerView) {
            p.selectSubTab(targetTabId)
        } else if (p is ProfilePageView) {
            p.refreshContentPage()
        }
    }

    private fun selectPage(
        newSelectedPageIndex: Int,
        newSelectedPage: BottomNavPage,
        isDuringInitialization: Boolean,
        targetSubTabId: String?,
        navFrom: String?
    ) {
        // After init, reselecting the current page refreshes it instead of closing and reopening
        // it.
        if (!isDuringInitialization && newSelectedPage == selectedPage) {
            refreshPage(selectedPage, targetSubTabId)
            return
        }
        // The old tab is unhighlighted and its presenter closed before the switch.
        selectedPage.bottomNavViewHolder.setSelected(false)
        if (!isDuringInitialization) {
            selectedPage.presenter.close()
        }
        selectedPage = newSelectedPage
        // Saving the index means a later controller built on the same model opens this page in its
        // init.
        model.targetPageIndex = newSelectedPageIndex
        newSelectedPage.bottomNavViewHolder.setSelected(true)
        // Example: navigateToPage(2, "x", null) from home closes home, opens search with sub-tab
        // "x" and navFrom "bottom_nav", then shows flipper child 2.
        newSelectedPage.presenter.openSubTab(targetSubTabId, navFrom ?: "bottom_nav")
        contentFlipper.setDisplayedChild(newSelectedPageIndex)
    }

    private class BottomNavViewHolder(
        context: Context,
        parent: ViewGroup,
        iconResId: Int,
        descriptionResId: Int
    ) {
        /**
         * Inflated against the bar with attachToRoot false, so the bar's layout params apply. The
         * controller's init adds the view to the bar.
         */
        val rootView: View = LayoutInflater.from(context).inflate(R.layout.bottom_nav_view, parent, false)
        private val iconView: ImageView = rootView.findViewById<ImageView>(R.id.bottom_nav_view_icon)!!
        private val dotView: View = rootView.findViewById<View>(R.id.bottom_nav_view_dot)!!
        private val bottomLineView: View = rootView.findViewById<View>(R.id.bottom_nav_view_bottom_line)!!

        init {
            iconView.setImageResource(iconResId)
            // Starts at the same dimmed alpha that setSelected(false) uses, so every tab begins
            // unselected.
            iconView.setAlpha(0.32f)
            iconView.setContentDescription(context.getString(descriptionResId))
        }

        fun setSelected(selected: Boolean) {
            iconView.setSelected(selected)
            iconView.setAlpha(if (selected) 1.0f else 0.32f)
            // INVISIBLE keeps the line's space in layout, whereas the dot is removed with GONE.
            bottomLineView.setVisibility(if (selected) View.VISIBLE else View.INVISIBLE)
        }

        fun setDotVisible(show: Boolean) {
            dotView.setVisibility(if (show) View.VISIBLE else View.GONE)
        }
    }

    companion object
}
