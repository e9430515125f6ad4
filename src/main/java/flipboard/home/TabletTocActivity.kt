/*
 * Runs the tablet home as one ViewFlipper holding four pages, keyed by Mode in a map whose order
 * is also the flipper's child order. Intents pick the page through an extra holding a Mode name
 * and an optional sub tab; openPage reads both at creation and on every new intent. selectPage
 * closes the page being left before showing the next, and back and the grid header's menu both
 * move between pages through it. Until first launch is done, the activity only forwards to the
 * first-launch flow and builds nothing.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ViewFlipper
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.ViewModelProvider
import ads.reporting.ProfilePageView
import app.ads2.Navigation
import app.drawer.TocController
import app.drawer.TocModelState
import app.feed.text.UiUtils
import app.notifications.NotificationsContainerView
import flipboard.activities.FlipboardActivity
import flipboard.activities.ResultHolderViewModel
import flipboard.core.R
import flipboard.gui.SubTabHost
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import search.SearchController

/**
 * The home screen in tablet mode: the table of contents, a grid of the user's sections. The
 * explore, notifications and profile pages open in its place (see [Mode]); back returns to the
 * grid.
 */
class TabletTocActivity : FlipboardActivity() {

    /** The page that an intent opens. */
    enum class Mode {
        /**
         * Intents carry these by name, so renaming a constant makes older intents fall back to the
         * grid.
         */
        OPEN_TILES_PAGE,
        OPEN_EXPLORE,
        OPEN_NOTIFICATIONS,
        OPEN_PROFILE,
    }

    /**
     * Scoped to the activity through ViewModelProvider, so the grid's state outlives configuration
     * changes.
     */
    private val viewModel: TabletTocViewModel by lazy {
        ViewModelProvider(this)[TabletTocViewModel::class.java]
    }

    private lateinit var flipper: ViewFlipper
    private lateinit var pages: Map<Mode, SubTabHost>
    /**
     * Null until the first selectPage call; after that, always the mode on screen.
     */
    private var currentMode: Mode? = null

    override fun getViewModelForActivity(): TabletTocViewModel = viewModel

    override fun getPageName(): String = "tablet_toc"

    override fun getCurrentFeedItems(): List<FeedItem> {
        // Only the notifications page exposes feed items and a section; on any other page this is
        // empty.
        return (pages[currentMode] as? NotificationsContainerView)?.feedItems ?: emptyList()
    }

    override fun getCurrentSection(): Section? {
        return (pages[currentMode] as? NotificationsContainerView)?.section
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isHomeScreen = true
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"

        // Like the phone home: until first launch is done, the first-launch screens come first.
        if (FlipboardManager.instance.isFirstLaunch) {
            val firstLaunchIntent = Navigation.createFirstLaunchIntent(this, navFrom)
            // Copies this intent's extras, so the mode, sub tab and section to open go along with
            // the first-launch intent.
            firstLaunchIntent.putExtras(intent)
            startActivity(firstLaunchIntent)
            finish()
            return
        }

        // The grid's header menu opens showPagesMenu, which lets the user pick the other pages.
        val toc = TocController(this, viewModel, showHeader = true, showOverflowMenu = ::showPagesMenu, navFrom = navFrom)
        pages = linkedMapOf(
            Mode.OPEN_TILES_PAGE to toc,
            Mode.OPEN_EXPLORE to SearchController(this, null),
            Mode.OPEN_NOTIFICATIONS to NotificationsContainerView(this),
            Mode.OPEN_PROFILE to ProfilePageView(this),
        )
        flipper = ViewFlipper(this)
        // Children in the order of the map, so a page's child index is its index in the map.
        for (page in pages.values) {
            flipper.addView(page.view)
        }
        setContentView(flipper)
        // Registered before any page is chosen; while currentMode is still null, the handler
        // declines.
        addBackPressedListener(::onBackToTiles)

        // Chooses the first page before a section is opened, so the section opens over a TOC that
        // is already built.
        openPage(intent, navFrom)

        // Open the section passed in extra_section_id_to_open, if any
        UiUtils.consumeStringExtra(intent, "extra_section_id_to_open")
            ?.also { sectionId ->
                SectionLauncher.fromSectionId(sectionId).startSectionActivity(this, navFrom)
            }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent can arrive after onCreate returned early without building the pages.
        if (::pages.isInitialized) {
            openPage(intent, UiUtils.consumeStringExtra(intent, "flipboard_nav_from") ?: "unknown")
        }
    }

    /** Shows the page of the intent's mode (the grid when it names none) at the sub tab it asks for. */
    private fun openPage(intent: Intent, navFrom: String) {
        val modeName = UiUtils.consumeStringExtra(intent, EXTRA_MODE)
        // Matches names exactly: OPEN_PROFILE selects the profile page, while open_profile, an
        // unknown name or no extra selects the grid.
        val mode = Mode.values().firstOrNull { it.name == modeName } ?: Mode.OPEN_TILES_PAGE
        val subTabId = UiUtils.consumeStringExtra(intent, EXTRA_TARGET_SUB_TAB_ID)
        selectPage(mode, subTabId, navFrom)
    }

    private fun selectPage(mode: Mode, targetSubTabId: String?, navFrom: String) {
        val page = pages[mode] ?: return
        val previous = currentMode
        if (previous == mode) {
            // Already showing: the page moves to the asked-for sub tab.
            page.openSubTab(targetSubTabId, navFrom)
            return
        }
        // The page being left is closed before the flipper switches, so only the page on screen
        // stays open.
        previous?.let { pages[it]?.close() }
        currentMode = mode
        // A key's index in the map is its child index: OPEN_NOTIFICATIONS is third, so child 2 is
        // shown.
        flipper.displayedChild = pages.keys.indexOf(mode)
        // The sub tab is opened after the page is on screen; a null id is passed through
        // unchanged.
        page.openSubTab(targetSubTabId, navFrom)
    }

    /** Back on another page returns to the grid; on the grid it is left to the activity. */
    private fun onBackToTiles(): Boolean {
        if (currentMode == null || currentMode == Mode.OPEN_TILES_PAGE) {
            // false leaves the back press unhandled here; true marks it handled.
            return false
        }
        selectPage(Mode.OPEN_TILES_PAGE, null, "back")
        return true
    }

    /** The grid header's menu: the other pages of the tablet home. */
    private fun showPagesMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        // mapOf keeps insertion order, so the menu lists explore, notifications, then profile.
        val items = mapOf(
            R.string.explore_page_name to Mode.OPEN_EXPLORE,
            R.string.content_guide_notifications_section_display_name to Mode.OPEN_NOTIFICATIONS,
            R.string.profile to Mode.OPEN_PROFILE,
        )
        for ((titleRes, mode) in items) {
            popup.menu.add(titleRes).setOnMenuItemClickListener {
                selectPage(mode, null, "toc")
                // true tells PopupMenu the click was handled.
                true
            }
        }
        popup.show()
    }

    /** The grid's filter and order, kept across configuration changes. */
    class TabletTocViewModel : ResultHolderViewModel(), TocController.TocModel by TocModelState()

    companion object {
        private const val EXTRA_MODE = "extra_tablet_toc_mode"
        private const val EXTRA_TARGET_SUB_TAB_ID = "extra_target_sub_tab_id"

        @JvmStatic
        fun createIntent(context: Context, navFrom: String, mode: Mode): Intent {
            // No sub tab is set, so the page gets null in openSubTab.
            return buildIntent(context, navFrom, mode)
        }

        /** Opens [mode]'s page at the sub tab [targetSubTabId] (for notifications, one of its tabs). */
        @JvmStatic
        fun createIntentWithFrom(context: Context, navFrom: String, mode: Mode, targetSubTabId: String?): Intent {
            return buildIntent(context, navFrom, mode, targetSubTabId = targetSubTabId)
        }

        /**
         * The explore page takes [targetContentGuideGroupId] as its sub tab. [sectionIdToOpen] is
         * opened over the TOC once it is built.
         */
        fun buildIntent(
            context: Context,
            navFrom: String,
            mode: Mode? = null,
            targetSubTabId: String? = null,
            targetContentGuideGroupId: String? = null,
            sectionIdToOpen: String? = null,
        ): Intent {
            return Intent(context, TabletTocActivity::class.java).apply {
                putExtra("flipboard_nav_from", navFrom)
                // With no mode, the extra is left out and the grid opens. The sub tab and the
                // content guide group share one extra, and targetSubTabId wins when both are set:
                // mode OPEN_EXPLORE with group g and no sub tab opens explore at g.
                mode?.let { putExtra(EXTRA_MODE, it.name) }
                (targetSubTabId ?: targetContentGuideGroupId)?.let { putExtra(EXTRA_TARGET_SUB_TAB_ID, it) }
                // Read in onCreate only, after the first page is chosen; a new intent does not
                // open it.
                sectionIdToOpen?.let { putExtra("extra_section_id_to_open", it) }
            }
        }
    }
}
