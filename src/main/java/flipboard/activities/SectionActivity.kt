/*
 * Shows one feed section, looked up by an id from the launch intent, through a presenter built
 * once the section's feed is usable. If the feed has never loaded and the section is not local,
 * onCreate subscribes to the section's event bus and starts a feed update, and it defers
 * loadSectionContent until a done or error event arrives; otherwise content loads at once.
 * loadSectionContent either opens a preselected single-URL item and finishes, or mounts a
 * SectionFragment (phone or space layout) or a SectionPresenter (otherwise). Lifecycle callbacks
 * forward active and background state to whichever presenter exists, and resumePending replays a
 * resume that came before it. Feed-load subscriptions are disposed when the presenter attaches,
 * and lifecycle subscriptions are disposed in onDestroy.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.ItemActionSheet
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionPresenter
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdateRequest
import flipboard.service.UserOnlyRequest
import flipboard.service.UserSession
import flipboard.space.SectionFragment
import hooks.ResumeHooks
import io.reactivex.rxjava3.disposables.Disposable
import app.feed.data.FeedItem2
import ads.reporting.ScrollToTopHandler
import app.math.observeOnMain
import app.rx.ApiSubscriber
import app.rx.bindTo
import app.feed.text.UiUtils

class SectionActivity : SectionActivityBase() {

    private val contentView by bindView<ViewGroup>(R.id.section_main)

    private val loadingView by bindView<ProgressBar>(R.id.section_main_loading)

    /**
     * Set in onCreate from the intent's item id, and opened only after the presenter is attached
     * in the non-trampoline path.
     */
    private var itemToOpen: FeedItem? = null
    private lateinit var section: Section
    /**
     * Stays null until attachPresenter runs, so every lifecycle callback reaches it through a safe
     * call.
     */
    private var presenter: ScrollToTopHandler? = null
    /**
     * Set in onStop so that the next onStart tells the presenter it is returning from the
     * background.
     */
    private var wasStopped = false
    /**
     * True when onResume ran before any presenter existed; attachPresenter consumes it and onPause
     * clears it.
     */
    private var resumePending = false
    /**
     * True only when the intent asks for it and the internal build flag is also set.
     */
    private var mockHomeCarousel = false

    /**
     * Holds the wait for the first feed load, disposed in attachPresenter so later feed events
     * cannot run loadSectionContent a second time.
     */
    private val sectionSubscriptions = mutableListOf<Disposable>()
    /**
     * Disposed only in onDestroy.
     */
    private val lifecycleSubscriptions = mutableListOf<Disposable>()

    private val viewModel by lazy { ViewModelProvider(this).get(SectionViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Returns before section is assigned, which is why onDestroy checks section.isInitialized.
        if (isFinishing || finishing) {
            super.onCreate(null)
            return
        }
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "unknown"
        // A launch without a section id crashes here rather than showing an empty screen.
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
            ?: throw IllegalArgumentException("Required value was null.")
        section = FlipboardManager.instance.user.getSectionById(sectionId)
        itemToOpen = section.findItemById(intent.getStringExtra(EXTRA_ITEM_ID_TO_OPEN))

        super.onCreate(savedInstanceState)

        mockHomeCarousel = intent.getBooleanExtra("mock_home_carousel", false) && FlipboardManager.instance.isInternalBuildFlag

        viewModel.setSource(navFrom)
        setContentView(R.layout.section_main)
        UiUtils.tintDrawable(loadingView.indeterminateDrawable, UiUtils.getColorRes(this, R.color.brand_red))

        lifecycleSubscriptions += ItemActionSheet.subscribeToItemEvents(this, contentView)

        // The event subscription is made before updateFeed is called, so a load that finishes
        // quickly still delivers its done or error event.
        if (section.loadedFeed == null && !section.isLocal) {
            // Wait for the first feed load to finish (or fail) before showing the content
            sectionSubscriptions += section.eventBus.events()
                .observeOnMain()
                .doOnNext { result ->
                    if (result is Section.FeedLoadResult.DoneEvent || result is Section.FeedLoadResult.ErrorEvent) {
                        loadSectionContent(savedInstanceState)
                    }
                }
                .bindTo(this)
                .subscribeWith(ApiSubscriber())
            // The last argument is 1 for single-URL sections and 0 otherwise.
            FeedUpdater.updateFeed(section, false, section.usesSpaceLayout, if (isSingleUrlSection()) 1 else 0)
        } else {
            loadSectionContent(savedInstanceState)
        }
        // Any user-wide request, or a section update whose remoteId equals this intent's section
        // id, closes the activity; bindTo ties the subscription to this activity.
        UserSession.events
            .filter { it is UserOnlyRequest || it is SectionUpdateRequest && it.section.remoteId == sectionId }
            .bindTo(this)
            .observeOnMain()
            .doOnNext { finish() }
            .subscribe()
    }

    private fun loadSectionContent(savedInstanceState: Bundle?) {
        if (viewModel.currentSectionId == "branch_deep_link") {
            viewModel.showBranchDialog(this)
        }

        // Yields an item only for a single-URL section whose first item is preselected and
        // converts to a valid item; an empty section gives null.
        val singleItem = if (isSingleUrlSection()) {
            section.items.firstOrNull()?.takeIf { it.preselected }?.toValidItem()
        } else {
            null
        }
        // When the item opens, the activity acts as a trampoline: it finishes with no transition
        // animation and never builds a presenter.
        if (singleItem != null && tryOpenItem(singleItem, true)) {
            overridePendingTransition(0, 0)
            finish()
        } else {
            attachPresenter(section, viewModel.currentSectionId, savedInstanceState)
            itemToOpen?.toValidItem()?.let { tryOpenItem(it, false) }
        }
    }

    /**
     * Opens the item only while viewModel.isStateReady is false, setting flagged first, and
     * returns whether it opened anything.
     */
    private fun tryOpenItem(preSelectedItem: FeedItem2<FeedItem>, wasPreselected: Boolean): Boolean {
        return if (!viewModel.isStateReady) {
            viewModel.flagged = true
            ItemOpener.openItem(preSelectedItem, section, null, this, wasPreselected, null, viewModel.currentSectionId)
            true
        } else {
            false
        }
    }

    private fun attachPresenter(section: Section, navFrom: String, savedInstanceState: Bundle?) {
        // The spinner is hidden and removed before the presenter's view is added to the container.
        loadingView.visibility = View.GONE
        contentView.removeView(loadingView)

        for (sub in sectionSubscriptions) {
            sub.dispose()
        }
        sectionSubscriptions.clear()

        val navFromSectionId = intent.getStringExtra(EXTRA_NAV_FROM_SECTION_ID)
        val navFromSection: Section? = navFromSectionId?.let {
            FlipboardManager.instance.user
                .findSectionByRemoteId(it)
        }
        val navFromItemId = intent.getStringExtra(EXTRA_NAV_FROM_ITEM_ID)
        val navFromItem = navFromSection?.findItemById(navFromItemId)
        val launchedFromSamsung = intent.getBooleanExtra(EXTRA_LAUNCHED_FROM_SAMSUNG, false)
        val openSocialCard = intent.getBooleanExtra(EXTRA_OPEN_SOCIAL_CARD, false)

        // Full-page mode is used for openedFromSeneca or Samsung launches, and whenever the layout
        // is not multi-pane.
        val useFullPage = openedFromSeneca || launchedFromSamsung || !isMultiPane

        var foundView: View
        if (FlipboardManager.instance.getIsPhone() || section.usesSpaceLayout) {
            if (section.isBundle || section.coverItem != null) {
                // 2 is AppCompatDelegate.MODE_NIGHT_YES, so bundle sections and sections with a
                // cover item are forced into night mode.
                delegate.setLocalNightMode(2)
            }
            val fragment = SectionFragment(this, viewModel, section, navFrom, navFromSection, navFromItem, useFullPage, mockHomeCarousel, openSocialCard, resources.getDimensionPixelSize(R.dimen.spacing_32), true)
            foundView = fragment.rootView
            presenter = fragment
        } else {
            // Tablet path: the section is read-only when the user should not sync, and it sits in
            // the sidebar unless it is local.
            val readOnlySection = !FlipboardManager.instance.user.shouldSync()
            val inSidebar = !section.isLocal
            val sectionPresenter = SectionPresenter(
                navFrom, null, navFromSection, navFromItem, true, section,
                null, null, null, readOnlySection, inSidebar, useFullPage, false, mockHomeCarousel, openSocialCard, true, this)
            registerFlipView(sectionPresenter.flipView)
            foundView = sectionPresenter.containerView
            presenter = sectionPresenter
        }

        findViewById<ViewGroup>(R.id.section_main_container).addView(foundView)
        // Restores the nested bundle written by onSaveInstanceState; it is null on a fresh launch
        // or when the presenter was saved at the top.
        presenter?.onCreate(savedInstanceState?.getBundle(SAVED_STATE_SECTION_PRESENTER))

        // Replays a resume that arrived while the feed was still loading.
        if (resumePending) {
            resumePending = false
            presenter?.setActive(true, true)
        }
    }

    override fun getNavPageId() = "section"

    override fun onDestroy() {
        for (sub in lifecycleSubscriptions) {
            sub.dispose()
        }
        lifecycleSubscriptions.clear()
        if (::section.isInitialized) {
            section.setListener(null)
        }
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FlipboardManager.instance.markItemRead(section, null)
    }

    override fun onPause() {
        super.onPause()
        // Cleared so that a presenter attached while paused is not activated.
        resumePending = false
        presenter?.setActive(false, true)
    }

    override fun onResume() {
        super.onResume()
        if (presenter == null) {
            resumePending = true
        } else {
            presenter?.setActive(true, true)
        }
        // Posted so the hook runs after the current main-thread work rather than inside onResume.
        contentView.post { ResumeHooks.onResumed(this) }
    }

    override fun onStart() {
        super.onStart()
        // Set by createIntent's closeOtherSections; after a 300 ms delay, every other
        // SectionActivity instance is finished and this one is kept.
        if (UiUtils.consumeBooleanExtra(intent, EXTRA_FINISH_OTHER_SECTION_ACTIVITIES, false)) {
            FlipboardManager.instance.postDelayed(300L) {
                FlipboardActivity.forEachActivity(SectionActivity::class.java) { activity ->
                    if (activity != this) {
                        activity.finish()
                    }
                }
            }
        }
        if (wasStopped) {
            presenter?.markBackground()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val sectionPresenter = presenter
        if (sectionPresenter != null) {
            var state = sectionPresenter.savedState
            if (state != null) {
                // A presenter at the top saves nothing, so a restore starts it fresh at the top.
                if (sectionPresenter.isAtTop) {
                    state = null
                }
                if (state != null) {
                    outState.putBundle(SAVED_STATE_SECTION_PRESENTER, state)
                }
            }
        }
    }

    override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.start(this, null)
        return true
    }

    override fun getSection() = section

    companion object {
        private const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_ITEM_ID_TO_OPEN = "extra_item_id_to_open"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_NAV_FROM_SECTION_ID = "extra_nav_from_section_id"
        private const val EXTRA_NAV_FROM_ITEM_ID = "extra_nav_from_item_id"
        private const val EXTRA_LAUNCHED_FROM_SAMSUNG = "extra_launched_from_samsung"
        private const val EXTRA_OPEN_SOCIAL_CARD = "extra_open_social_card"
        private const val EXTRA_FINISH_OTHER_SECTION_ACTIVITIES = "should_finish_other_section_activities"
        private const val SAVED_STATE_SECTION_PRESENTER = "section_presenter"

        /**
         * Writes the extras that onCreate and attachPresenter read back; null ids arrive as null
         * extras.
         */
        fun createIntent(context: Context, sectionId: String, navFrom: String, navFromSectionId: String?, navFromItemId: String?, itemIdToOpen: String?, closeOtherSections: Boolean): Intent {
            return Intent(context, SectionActivity::class.java)
                .putExtra(EXTRA_SECTION_ID, sectionId)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_NAV_FROM_SECTION_ID, navFromSectionId)
                .putExtra(EXTRA_NAV_FROM_ITEM_ID, navFromItemId)
                .putExtra(EXTRA_ITEM_ID_TO_OPEN, itemIdToOpen)
                .putExtra(EXTRA_FINISH_OTHER_SECTION_ACTIVITIES, closeOtherSections)
        }
    }

    /**
     * Null until a presenter is attached.
     */
    override fun getFeedItems(): List<FeedItem>? {
        return presenter?.feedItems
    }

    override fun createViewModel(): SectionViewModel {
        return viewModel
    }

    private fun isSingleUrlSection(): Boolean {
        // Substring match, so any remote id containing "singleurl" counts, wherever it appears.
        return section.remoteId.contains("singleurl")
    }
}
