/*
 * Hosts the full-screen detail view of one feed item or URL: an image viewer for image items,
 * otherwise a web page handled by a WebDetailController. onCreate resolves the section and item
 * from the intent or the saved state, logs entry and builds the view. It then wires the back,
 * reader and overflow buttons, the core actions bar and an optional banner ad. Web session
 * callbacks keep isViewingOriginalUrl, the domain label, the reader button and the action states
 * in step with the page. onPause and onResume accumulate time spent, which onDestroy reports
 * through submitItemViewed.
 */
package flipboard.activities

import app.ads.AdQueryConfig
import app.ads.BannerSize
import ads.reporting.AdTargetingFactory
import app.ads.AdsRepository
import ads.reporting.AdHelper
import app.usage.UsageEvents
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import commentary.resumeCommentaryRefresh
import detailviews.ImageDetailView
import detailviews.WebDetailController
import app.settings.FeatureSettingsFragment
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.OptionsPopup
import flipboard.gui.bindView
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.FeedItemHolder
import flipboard.gui.section.ActionType
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.CoreActionsStyle
import flipboard.gui.section.FlipInfo
import flipboard.gui.section.ItemActionSheet
import flipboard.gui.section.ViewTarget
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.SectionTimeSpent
import flipboard.gui.section.NavTarget
import flipboard.gui.section.CommentsOptions
import flipboard.history.ViewHistoryHelper
import flipboard.json.Json
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AppConfig
import flipboard.service.AppManager
import flipboard.service.Section
import flipboard.service.partnerId
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageSaver
import flipboard.util.Logger
import app.math.DisplayUtils
import flipboard.util.WebSession
import app.ads2.CrashReporter
import helpers.DeferredWork
import app.ads2.canSaveImage
import app.ads2.FeedItemUtils.unwrapActivityItem
import app.ads2.ReaderViewEducation as ReaderModeHelper
import kotlinx.coroutines.launch
import ads.reporting.BrandSafetyTargetingKeys
import tracking.ActivityTracker
import app.feed.text.UiUtils
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class DetailActivity : DetailActivityBase() {
    /**
     * Used by setupBannerAd and queryAndPlaceAd; being lateinit, it must be assigned before
     * onCreate reaches the ad setup, or the first ad call throws.
     */
    lateinit var adsRepository: AdsRepository

    /**
     * Passed to every ad query and then incremented, so the first request gets 0, the second 1,
     * and so on.
     */
    private var adRequestCount: Int = 0

    internal var section: Section? = null

    internal var item: FeedItem? = null

    /**
     * True while the web view shows the item's own URL; onUrlChanged flips it when the user
     * follows links. When false, action counts are zeroed and like and comment are disabled.
     */
    internal var isViewingOriginalUrl: Boolean = true

    /**
     * Set from the web session's reader-document check; the reader button is enabled only when
     * this is true and reader mode is enabled.
     */
    internal var isReaderDocumentValid: Boolean = false

    /**
     * Becomes true once the reader button is tapped and is reported with the item-viewed event.
     */
    private var usedReaderMode: Boolean = false

    private var itemViewedFlag: Boolean = false

    /**
     * Elapsed-realtime mark of the last resume; onPause adds the time since then to
     * timeSpentMillis.
     */
    private var resumedAtMillis: Long = 0

    private var timeSpentMillis: Long = 0

    lateinit var navFrom: String

    /**
     * Read from the opened_from_briefing extra. It hides the mute and report options in the
     * overflow menu and enables overscroll-to-dismiss on the web view.
     */
    private var openedFromBriefing: Boolean = false

    /**
     * If there will be a custom animation in finish() call
     */
    private var hasCustomExitAnimation = false

    /**
     * Read from the position_in_round_up_item_carousel extra; -1 when absent, and forwarded
     * unchanged to the enter, web and viewed events.
     */
    internal var positionInRoundUpCarousel: Int = -1

    /**
     * Set from the extra_item_promoted intent extra.
     */
    internal var isPromoted: Boolean = false

    /**
     * The banner currently shown in adContainerView; queryAndPlaceAd replaces it, and pause,
     * resume and destroy follow the activity lifecycle.
     */
    private var adView: AdManagerAdView? = null

    /**
     * Handles loading web content and reader mode for the current page
     */
    private var contentLoader: WebDetailController? = null

    /**
     * Stays null when the repository returns no interval, and then no follow-up ad work is
     * launched.
     */
    private val adRefreshInterval: Long? by lazy { adsRepository.getDetailAdRefreshInterval2() }

    private val backButton: View by bindView(R.id.detail_action_back)

    internal val sourceDomainTextView: TextView by bindView(R.id.detail_source_domain)

    internal val readerViewButton: ImageView by bindView(R.id.detail_action_reader_mode)

    private val overflowButton: ImageView by bindView(R.id.detail_action_overflow)

    internal val progressBar: ProgressBar by bindView(R.id.detail_loading_progress)

    internal val adContainerView: ViewGroup by bindView(R.id.detail_ad_container)

    internal val coreActionsBar: CoreActionsBar by bindView(R.id.detail_core_actions_bar)

    /**
     * Commentary changes may be reported off the main thread, so the refresh is posted to the
     * actions bar's view queue before the core action states are touched.
     */
    private val commentaryObserver =
        object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                coreActionsBar.post {
                    updateCoreActionStates(this@DetailActivity.item, isViewingOriginalUrl)
                }
            }
        }

    /**
     * Animates the loading progress bar of the web detail
     */
    private val webProgressListener = object : WebDetailController.ProgressListener {
        // One listener is shared by every progress animation this object starts.
        private val progressResetListener = ProgressResetListener(this@DetailActivity)

        override fun onReset() {
            // reset to zero to make sure we're starting from a known state for the animation
            progressBar.progress = 0
        }

        override fun onProgress(newProgress: Int) {
            // animate to the new progress
            val progressAnimation =
                ObjectAnimator.ofInt(progressBar, "progress", newProgress).apply {
                    duration = 100
                    interpolator = DecelerateInterpolator()
                    addListener(progressResetListener)
                }

            progressAnimation.start()
        }
    }

    /**
     * Builds the options per call from the current state. "View on web" needs a non-blank URL,
     * taken from the page now loaded, or else the item's sourceURL. "Save image" needs the
     * original URL on screen and a saveable item. Mute and report need a section and a launch
     * outside the briefing.
     */
    private fun showOverflowMenu(anchorView: View) {
        val popup = OptionsPopup(this, anchorView)
        val currentItem = item
        val url = contentLoader?.currentUrl() ?: currentItem?.sourceURL
        if (!url.isNullOrBlank()) {
            popup.addOption(R.string.view_on_web_popover) {
                DisplayUtils.openUri(this, Uri.parse(url))
                if (currentItem != null) {
                    val logEvent = UsageEvents.createItemEvent(
                        UsageEvent.EventCategory.item,
                        UsageEvent.EventAction.tap_view_on_web,
                        section,
                        currentItem,
                        currentItem.service
                    )
                    logEvent.set(UsageEvent.CommonEventData.nav_from, "detail")
                    logEvent.submit()
                }
            }
        }
        if (currentItem != null) {
            if (isViewingOriginalUrl && currentItem.canSaveImage()) {
                popup.addOption(R.string.save_image_to_device) {
                    ImageSaver.saveImageWithPermission(this, currentItem, section)
                }
            }
            val currentSection = section
            if (currentSection != null) {
                // Mute is offered when the item is mutable on its own, or when the app allows
                // muting section items and the section is a group. && binds tighter than ||, so
                // the group test only matters for that second case.
                if (!openedFromBriefing && (currentItem.canMute || AppManager.get().canMuteSectionItems() && currentSection.isGroup())) {
                    popup.addOption(R.string.show_less_like_this) {
                        ItemActionSheet.showLessLikeThis(
                            this,
                            currentItem,
                            currentSection,
                            ItemActionSheet.getTextForOverflow(this, currentItem, currentSection, "detail"),
                            "detail"
                        )
                    }
                }
                if (!openedFromBriefing) {
                    popup.addOption(R.string.flag_inappropriate) {
                        ItemActionSheet.showReportSheet(this, currentItem, currentSection, "detail")
                    }
                }
            }
        }
        popup.show()
    }

    /**
     * Does nothing for a null item. Time spent is the foreground time gathered by onPause minus
     * the web session's active time, so native viewing is counted apart from in-page web time.
     */
    private fun submitItemViewed(item: FeedItem?) {
        if (item != null) {
            var timeSpent = timeSpentMillis - (contentLoader?.webSession()?.activeTimeMillis() ?: 0L)
            // More than 12 hours or negative time can't be accurate
            if (timeSpent > 43200000L || timeSpent < 0L) {
                CrashReporter.report(
                    IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"),
                    "time_spent=$timeSpent"
                )
                timeSpent = 0L
            }
            UsageEvents.trackItemViewed(
                item,
                section,
                itemViewedFlag,
                1,
                0,
                timeSpent,
                navFrom,
                null,
                usedReaderMode,
                positionInRoundUpCarousel,
                isPromoted
            )
            // After submitting, the flag and the counter are cleared and the resume mark is reset,
            // so a later call counts only time after this one.
            itemViewedFlag = false
            timeSpentMillis = 0L
            resumedAtMillis = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Counts are only written when the item has commentary; otherwise the bar keeps whatever
     * counts it held. Away from the original URL, the counts become 0 and like and comment are
     * disabled, while share and flip depend only on the item.
     */
    internal fun updateCoreActionStates(item: FeedItem?, isViewingOriginalUrl: Boolean) {
        val coreActionStates = coreActionsBar.coreActionStates
        val isGroupSection = section?.isGroup() == true
        if (item != null) {
            val commentary = item.commentary
            if (commentary != null) {
                coreActionStates.like.count = if (isViewingOriginalUrl) commentary.likeCount(isGroupSection) else 0
                coreActionStates.comment.count = if (isViewingOriginalUrl) commentary.commentCount() else 0
                coreActionStates.share.count = if (isViewingOriginalUrl) commentary.shareCount(isGroupSection) else 0
            }
        }
        // Like reads as active only on the original page and only when the item is liked; a null
        // item counts as not liked.
        coreActionsBar.coreActionStates.like.isActive = isViewingOriginalUrl && (item?.isLiked ?: false)
        coreActionStates.like.isEnabled =
            isViewingOriginalUrl && item != null && item.isLikeableByUser(AppManager.get().currentUser())
        coreActionStates.like.showCount = !isGroupSection
        coreActionStates.like.isAlternate = item != null && item.isLikeable && item.service == "activity"
        coreActionStates.comment.isEnabled = isViewingOriginalUrl
        // Share stays enabled with no item, because the SHARE handler can then share the current
        // URL.
        coreActionStates.share.isEnabled = item == null || item.canShareLink
        coreActionStates.share.showCount = !isGroupSection
        // Flip is disabled only when an item exists and cannot share its URL; with no item it
        // stays enabled.
        coreActionStates.flip.isEnabled = !(item != null && !item.canShareUrl())
    }

    /**
     * Image items never show the reader button. For others it stays visible and is tinted white_75
     * when enabled and white_30 when disabled.
     */
    internal fun updateReaderButton(isEnabled: Boolean) {
        if (item?.isImage == true) {
            readerViewButton.visibility = View.GONE
            return
        }
        readerViewButton.visibility = View.VISIBLE
        readerViewButton.isEnabled = isEnabled
        readerViewButton.setImageResource(R.drawable.ic_blnc_reader)
        UiUtils.setImageTint(
            readerViewButton,
            UiUtils.getColorRes(this, if (isEnabled) R.color.white_75 else R.color.white_30)
        )
    }

    /**
     * Only an item that can be read and is not yet read is marked. It is set as the section's read
     * item and then cleared straight away with null.
     */
    private fun markItemRead(item: FeedItem?, section: Section?) {
        if (item != null && section != null && item.canRead && !item.isRead) {
            AppManager.get().setReadItem(section, item)
            AppManager.get().setReadItem(section, null)
        }
    }

    private fun createWebSessionListener(): WebSession.Listener {
        return object : WebSession.Listener {
            override fun onUrlChanged(url: String, isOriginalUrl: Boolean) {
                // topPrivateDomain is null for URLs that OkHttp cannot parse, which leaves the
                // label empty.
                sourceDomainTextView.text = url.toHttpUrlOrNull()?.topPrivateDomain()
                // A new page starts with the reader button disabled until onReaderDocumentChecked
                // reports on it.
                updateReaderButton(false)
                isViewingOriginalUrl = isOriginalUrl
                updateCoreActionStates(item, isOriginalUrl)
            }

            override fun onReaderDocumentChecked(isReaderDocumentValid: Boolean) {
                this@DetailActivity.isReaderDocumentValid = isReaderDocumentValid
                // The hint is shown on every check, whether or not the button ended up enabled.
                updateReaderButton(isReaderDocumentValid && ReaderModeHelper.isEnabled())
                ReaderModeHelper.showHint(this@DetailActivity, readerViewButton)
            }

            /**
             * Logs the move into web content as a link_webenter event built from the enter-event
             * template and records the item in view history again.
             */
            override fun onWebEnter() {
                val currentItem = item
                if (currentItem != null) {
                    val logEvent = UsageEvents.createItemEnterEvent(
                        currentItem,
                        section,
                        navFrom,
                        null,
                        positionInRoundUpCarousel,
                        isPromoted
                    )
                    logEvent.event_category = UsageEvent.EventCategory.general
                    logEvent.event_action = UsageEvent.EventAction.link_webenter
                    logEvent.submit()
                    ViewHistoryHelper.createAndInsertViewHistoryItem(currentItem)
                }
            }

            /**
             * Like onWebEnter, but logs link_webview and attaches the web time reported by the
             * session.
             */
            override fun onWebExit(timeSpent: Long) {
                val currentItem = item
                if (currentItem != null) {
                    val logEvent = UsageEvents.createItemEnterEvent(
                        currentItem,
                        section,
                        navFrom,
                        null,
                        positionInRoundUpCarousel,
                        isPromoted
                    )
                    logEvent.event_category = UsageEvent.EventCategory.general
                    logEvent.event_action = UsageEvent.EventAction.link_webview
                    logEvent.set(UsageEvent.CommonEventData.time_spent, timeSpent)
                    logEvent.submit()
                    ViewHistoryHelper.createAndInsertViewHistoryItem(currentItem)
                }
            }
        }
    }

    /**
     * A returned ad replaces any earlier one, which is destroyed first. A failed query hides the
     * container only when no ad was placed before, so a failed later query keeps the current
     * banner. The height passed is fixed at 50, and without an item the targeting falls back to
     * empty brand-safety keys.
     */
    internal suspend fun queryAndPlaceAd(adQueryConfig: AdQueryConfig, section: Section, item: FeedItem?, containerWidthDp: Int) {
        log.d { "[queryAndPlaceAd] querying ad..." }
        val newAdView = adsRepository.queryAd(
            this,
            adQueryConfig,
            section,
            item,
            containerWidthDp,
            50,
            false,
            item?.let { AdTargetingFactory.create(it, AppManager.get().isTabletLayout()) } ?: BrandSafetyTargetingKeys(emptySet(), emptySet(), emptySet(), emptySet(), null, null),
            adRequestCount++
        )
        if (newAdView != null) {
            val existingAdView = adView
            if (existingAdView != null) {
                log.d { "[queryAndPlaceAd] removing previous ad" }
                existingAdView.destroy()
                adContainerView.removeAllViews()
            }
            log.d { "[queryAndPlaceAd] placing new ad" }
            adView = newAdView
            adContainerView.addView(newAdView)
            // Follow-up querying runs only when a refresh interval is set. The lazy lookup
            // happens once for the life of the activity.
            adRefreshInterval?.let { refreshDelay ->
                lifecycleScope.launch(
                    block = QueryAndPlaceAdContinuation(
                        refreshDelay,
                        this,
                        adQueryConfig,
                        section,
                        item,
                        containerWidthDp
                    )
                )
            }
        } else if (adView == null) {
            log.d { "[queryAndPlaceAd] ad query failed" }
            adContainerView.visibility = View.GONE
        }
    }

    /**
     * Promoted items never get a banner. When the repository allows one, the query waits for the
     * container's first layout, because its width in dp is needed for the request.
     */
    private fun setupBannerAd(section: Section, item: FeedItem?) {
        val adQueryConfig = AdQueryConfig(
            section.sectionId,
            AdHelper.findGamAdUnit(section)?.unit_id,
            AppManager.get().isTabletLayout(),
            listOf(BannerSize._320x50)
        )
        if (!isPromoted && adsRepository.shouldLoadDetailBannerAd(adQueryConfig)) {
            adContainerView.visibility = View.VISIBLE
            adContainerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself so the query is launched only once, even though
                    // the layout can change again.
                    view.removeOnLayoutChangeListener(this)
                    // Pixel width is converted to dp; for example 1080 px at density 3.0 gives 360
                    // dp. toInt truncates, so 1081 px gives 360 as well.
                    val containerWidthDp =
                        (adContainerView.width / resources.displayMetrics.density).toInt()
                    lifecycleScope.launch(
                        block = SetupBannerAdContinuation(
                            this@DetailActivity,
                            adQueryConfig,
                            section,
                            item,
                            containerWidthDp
                        )
                    )
                }
            })
            return
        }
        // Reached when the item is promoted or the repository declines, so no space is left for an
        // ad.
        adContainerView.visibility = View.GONE
    }

    /**
     * Returns null only when both item and URL are null. Image items get an ImageDetailView that
     * closes on a single tap. Everything else uses the web container, where an explicit URL takes
     * precedence over the item's own content.
     */
    private fun createDetailView(itemToLoad: FeedItem?, urlToLoad: String?): View? {
        if (itemToLoad == null && urlToLoad == null) {
            return null
        }
        if (itemToLoad != null && itemToLoad.isImage) {
            // Swipe-back is turned off for images, and finish() adds a fade-out for them.
            this.swipeBackEnabled = false
            this.hasCustomExitAnimation = true
            val detailView = ImageDetailView(this, section, itemToLoad)
            detailView.setOnSingleTapListener { finish() }
            val detailViewContainer = findViewById<ViewGroup>(R.id.detail_content_container_image)
            detailViewContainer.addView(detailView)
            detailViewContainer.visibility = View.VISIBLE
            adContainerView.setBackgroundResource(R.color.true_black)
            return detailView
        } else {
            val browserContainer = findViewById<FLWebView>(R.id.detail_content_container_web).apply {
                visibility = View.VISIBLE
            }
            if (urlToLoad != null) {
                this.contentLoader =
                    WebDetailController(
                        this,
                        browserContainer,
                        section,
                        createWebSessionListener()
                    ).also { it.loadUrl(urlToLoad) }
            } else {
                this.contentLoader =
                    WebDetailController(this, browserContainer, section, itemToLoad, createWebSessionListener())
            }
            adContainerView.setBackgroundResource(R.color.dark_mode_surface)
            progressBar.visibility = View.VISIBLE
            this.contentLoader?.setProgressListener(webProgressListener)
            if (openedFromBriefing) {
                this.contentLoader?.webView()?.overScrollListener =
                    object :
                        FLWebView.OverScrollListener {
                        // Counts consecutive vertical overscroll callbacks; any callback that is
                        // not clamped in Y resets the count.
                        private var numOverscrolls: Int = 0
                        override fun onOverScrolled(
                            scrollX: Int,
                            scrollY: Int,
                            clampedX: Boolean,
                            clampedY: Boolean
                        ) {
                            // With 5 or more clamped callbacks in a row the activity finishes. At
                            // scrollY 0 (the top) it slides out downward; otherwise it slides out
                            // upward.
                            if (clampedY) {
                                this.numOverscrolls++
                                if (this.numOverscrolls >= 5) {
                                    // Dismiss if we're at the bottom or top of the webview and the user keeps scrolling
                                    finish()
                                    if (scrollY == 0) {
                                        overridePendingTransition(
                                            R.anim.stay,
                                            R.anim.slide_out_to_bottom
                                        )
                                    } else {
                                        overridePendingTransition(
                                            R.anim.stay,
                                            R.anim.slide_out_to_top
                                        )
                                    }
                                }
                            } else {
                                numOverscrolls = 0
                            }
                        }
                    }
            }
            return browserContainer
        }
    }

    /**
     * Usage tracking sees only the single item shown here, or null when there is no item.
     */
    override fun getItemsForUsage(): List<FeedItem>? {
        val currentItem = item
        if (currentItem != null) {
            return listOf(currentItem)
        }
        return null
    }

    override fun getUsageType(): String {
        return "item"
    }

    /**
     * Swipe-back is enabled only when there is no web view, the web view is scrolled fully left
     * (scrollX 0), or more than one pointer is down, so horizontal page scrolling is not taken for
     * a swipe.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        this.contentLoader?.let {
            swipeBackEnabled =
                it.webView() == null || it.webView()?.scrollX == 0 || ev.pointerCount > 1 // multitouch
        }

        // Usually not recoverable issues
        try {
            return super.dispatchTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            log.errorThrowable(e)
        }
        // Reached only after an IllegalArgumentException was caught and logged, and the event is
        // reported as not handled.
        return false
    }

    override fun getSection(): Section? {
        return section
    }

    /**
     * Back first steps through the web page's history, then removes the top back-stack fragment,
     * and only then falls through to the default behavior.
     */
    override fun onBackPressed() {
        if (contentLoader?.goBack() == true) {
            // The web page's history took care of this
            return
        }
        if (supportFragmentManager.backStackEntryCount > 0) {
            // If the user hits the back button and there is a fragment in the backstack
            // pop the fragment and remove it.

            // Get the topmost fragment
            val topmostFrag =
                supportFragmentManager.getBackStackEntryAt(
                    supportFragmentManager.backStackEntryCount - 1
                )
            // Look for the fragment that is associated with the topmost backstack entry.
            val fragmentToRemove =
                supportFragmentManager.findFragmentById(topmostFrag.id)

            if (fragmentToRemove != null) {
                // The fragment is removed in its own transaction before the stack is popped; if no
                // fragment matches the entry, the default back behavior runs instead.
                supportFragmentManager.beginTransaction().remove(fragmentToRemove).commit()
                supportFragmentManager.popBackStack()
                return
            }
        }
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // refreshWindowLayout is inherited and is called after every configuration change.
        refreshWindowLayout()
    }

    /**
     * Each early exit calls finish() and returns before setContentView. The order matters: the
     * section and item must be set before the detail view, the actions bar and the ad are built,
     * because all of them read these fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }

        if (savedInstanceState != null) {
            // > 0 to not make a regression for items that were stored
            // before this feature was added.
            val stateSavedTimestamp =
                savedInstanceState.getLong("state_saved_timestamp")
            // The saved state is dropped, and the screen closed, when it is older than the
            // configured maximum age. For example, with a 3600000 ms limit, a state saved 2 hours
            // ago exits.
            if (stateSavedTimestamp > 0 && (System.currentTimeMillis() - stateSavedTimestamp) > AppConfig.current().itemStateRestoreMaximumAgeIntervalMillis) {
                log.d { "exiting, past max restore time" }
                finish()
                return
            }
        }

        val intent = getIntent()

        // find the section identified by the extra_section_id in the intent
        val sectionId = intent.getStringExtra("extra_section_id")
        if (sectionId != null) {
            section = AppManager.get().currentUser().findSection(sectionId)
        }

        val extras = intent.extras
        // With no section the activity still goes on if the intent carries at least two extras,
        // for example a detail_open_url plus another extra.
        if (section == null && (extras == null || extras.size() <= 1)) {
            log.d { "exiting, no section present" }
            finish()
            return
        }

        val flip = AppManager.get()
        // Exits when not on Wi-Fi and the mobile data setting reads disabled.
        if (!flip.network().isOnWifi() && flip.network().mobileDataSetting() == "disabled") {
            UiUtils.showToast(this, R.string.network_not_available)
            finish()
            return
        }

        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing)
        isPromoted = intent.getBooleanExtra("extra_item_promoted", false)
        positionInRoundUpCarousel = intent.getIntExtra("position_in_round_up_item_carousel", -1)
        val isLaunchedFromNonFlipboardApp =
            intent.getBooleanExtra("extra_opened_from_widget", false)
        // A widget launch always counts as external, whatever the base class set.
        launchedInternally =
            launchedInternally && !isLaunchedFromNonFlipboardApp
        val itemId = intent.getStringExtra("extra_current_item")
        section?.let { currentSection ->
            // Use the item from the section; fall back to the item saved in the instance state
            item = currentSection.findItem(itemId)?.unwrapActivityItem()
            if (item == null && savedInstanceState != null) {
                val savedItemJson =
                    savedInstanceState.getString("state_item_json")
                if (savedItemJson != null) {
                    item = Json.fromStringAs(
                        savedItemJson,
                        FeedItem::class.java
                    )
                    item?.let { currentSection.addItems(listOf(it)) }
                }
            }
            // The widget tap is only tracked when a section was found.
            if (!launchedInternally && isLaunchedFromNonFlipboardApp) {
                UsageEvents.trackWidgetTap(intent, currentSection.sectionId, itemId, item)
            }
        }

        navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        // Events, read-marking and history get a placeholder item when none was found.
        // createDetailView still receives item, so with no item it can only succeed through the
        // detail_open_url extra.
        var itemToLoad = item
        if (itemToLoad == null) {
            itemToLoad = FeedItem("synthetic-client-unknown-item-type")
            itemToLoad.id = itemId
            val adId = intent.getIntExtra("extra_referring_ad_id", 0)
            // A referring ad id above 0 attaches a pending ad holder to the placeholder, so events
            // can carry the ad.
            if (adId > 0) {
                val ad = Ad()
                ad.ad_id = adId
                ad.ad_type = intent.getStringExtra("extra_referring_ad_type")
                itemToLoad.adHolder = AdManager.PendingAd(ad)
            }
        }
        markItemRead(itemToLoad, section)

        UsageEvents.createItemEnterEvent(
            itemToLoad,
            section,
            navFrom,
            null,
            positionInRoundUpCarousel,
            isPromoted
        ).submit()

        // proceed to load content
        ViewHistoryHelper.createAndInsertViewHistoryItem(itemToLoad)
        // The hide-on-scroll layout is chosen when that feature setting is on.
        setContentView(
            View.inflate(
                this,
                if (FeatureSettingsFragment.isDetailViewHideOnScroll()) R.layout.detail_container_hide_on_scroll else R.layout.detail_container,
                null
            )
        )

        val detailViewForTesting =
            createDetailView(item, intent.getStringExtra("detail_open_url"))
        if (detailViewForTesting == null) {
            log.d { "exiting, can't find a fitting detailview" }
            CrashReporter.report(
                IllegalStateException("can't find a fitting detailview"),
                "section is ${section}, item id is ${item?.id}, extras: $extras"
            )
            // A widget launch that cannot show anything opens the launch activity in a new,
            // cleared task, so the user is not left with an empty screen.
            if (isLaunchedFromNonFlipboardApp) {
                val intent = LaunchActivity.createIntent(
                    this,
                    navFrom
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
            finish()
            return
        }

        backButton.setOnClickListener { onBackPressed() }
        updateReaderButton(false)
        // Toggling reader mode marks it as used for the item-viewed event and logs a reader_mode
        // tap_action.
        readerViewButton.setOnClickListener {
            usedReaderMode = true
            contentLoader?.toggleReaderMode()
            val currentItem = item
            if (currentItem != null) {
                val logEvent = UsageEvents.createItemEvent(
                    UsageEvent.EventCategory.general,
                    UsageEvent.EventAction.tap_action,
                    section,
                    currentItem,
                    currentItem.service
                )
                logEvent.set(UsageEvent.CommonEventData.nav_from, "detail")
                logEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode)
                logEvent.submit()
            }
        }
        overflowButton.setOnClickListener { v -> showOverflowMenu(v) }

        val coreActionStates = coreActionsBar.coreActionStates
        // The style follows the item's partner id and falls back to "flipboard" when there is no
        // item or no partner.
        coreActionStates.style = CoreActionsStyle.forPartner(item?.partnerId ?: "flipboard")
        coreActionsBar.centerAllActions = flip.shouldCenterCoreActions()
        coreActionsBar.backgroundAlwaysDark = true
        // Each tap builds navigation params tagged "detail". Every branch except FLIP with a
        // current URL and SHARE needs a non-null item and otherwise does nothing.
        coreActionsBar.onCoreActionClick = { actionType, isActive, isAlternate ->
            val actionContext = SectionNavParams(this, section, "detail")
            when (actionType) {
                ActionType.LIKE -> {
                    val currentItem = item
                    if (currentItem != null) {
                        // An alternate like on an "activity" item opens the federation dialog.
                        // Otherwise likeSection is called with no view when the like is active and
                        // with the content view when it is not.
                        if (isAlternate && currentItem.service == "activity") {
                            FeedActionsHandler.showLikeFederationDialog(this)
                        } else if (isActive) {
                            FeedActionsHandler.likeSection(actionContext, ViewTarget.FeedItemViewTarget(currentItem, view = null))
                        } else {
                            FeedActionsHandler.likeSection(
                                actionContext,
                                ViewTarget.FeedItemViewTarget(currentItem, view = contentView)
                            )
                        }
                    }
                }
                ActionType.COMMENT -> {
                    val currentItem = item
                    if (currentItem != null) {
                        FeedActionsHandler.commentOnItem(actionContext, CommentsOptions.FeedItemCommentsOptions(currentItem))
                    }
                }
                ActionType.FLIP -> {
                    val currentItem = item
                    val currentUrl = contentLoader?.currentUrl()
                    // An active flip reshares the item. The item itself is flipped when it is an
                    // image or the page is still its webUrl. Once the user has navigated away,
                    // only the current URL is flipped, and a tap-flip event is logged.
                    if (isActive && currentItem != null) {
                        FeedActionsHandler.reshareItem(actionContext, CommentsOptions.FeedItemCommentsOptions(currentItem))
                    } else if (currentItem != null && (currentItem.isImage || currentUrl == currentItem.webUrl)) {
                        FeedActionsHandler.openFlip(
                            actionContext,
                            FlipInfo.FeedItemInfo(currentItem, topicName = currentItem.topicName)
                        )
                    } else if (currentUrl != null) {
                        UsageEvents.createTapFlipEvent(section, null, "detail").submit()
                        FeedActionsHandler.openFlip(actionContext, FlipInfo.UrlInfo(currentUrl))
                    }
                }
                ActionType.SHARE -> {
                    var currentItem = item
                    val currentUrl = contentLoader?.currentUrl()
                    // When the page differs from the item's webUrl (and it is not an image), or
                    // there is no item, a blank FeedItem carrying only the current URL is shared
                    // instead.
                    if (currentItem == null || !currentItem.isImage && currentUrl != currentItem.webUrl) {
                        currentItem = FeedItem()
                        currentItem.sourceURL = contentLoader?.currentUrl()
                    }
                    FeedActionsHandler.share(actionContext, NavTarget.ItemNavTarget(currentItem))
                }
                ActionType.EXTERNAL_REPOST -> {
                    val currentItem = item
                    if (currentItem != null) {
                        FeedActionsHandler.openFlip(
                            actionContext,
                            FlipInfo.FeedItemInfo(currentItem, currentItem.service, currentItem.topicName)
                        )
                    }
                }
                ActionType.MASTODON_BOOST -> {
                    val currentItem = item
                    if (currentItem != null) {
                        FeedActionsHandler.boostOnMastodon(actionContext, FeedItemHolder(currentItem))
                    }
                }
            }
        }
        // Starts as if on the original URL; onUrlChanged corrects this once the web session
        // reports a URL.
        updateCoreActionStates(item, true)

        item?.let {
            it.addObserver(commentaryObserver)
            // The extra_open_social_card extra opens comments at once, but not for read-only
            // users.
            if (!flip.currentUser().isReadOnly() && intent.getBooleanExtra("extra_open_social_card", false)) {
                FeedActionsHandler.commentOnItem(
                    SectionNavParams(
                        this,
                        section,
                        navFrom
                    ), CommentsOptions.FeedItemCommentsOptions(
                        it
                    )
                )
            }
        }

        // Without a section no banner is set up, and the container keeps its layout visibility.
        section?.let { setupBannerAd(it, item) }

        DeferredWork.run()

        ActivityTracker.onActivityCreated(this)
    }

    /**
     * The ad is destroyed and the observer removed before super.onDestroy. The viewed event is
     * then sent with the time gathered so far, and the web view is pointed at about:blank.
     */
    override fun onDestroy() {
        adView?.destroy()
        adView = null
        item?.removeObserver(commentaryObserver)
        super.onDestroy()
        submitItemViewed(item)
        contentLoader?.webView()?.loadUrl("about:blank")
    }

    override fun onDetachedFromWindow() {
        // Clears the section's read item, which markItemRead also clears right after setting it.
        section?.let { AppManager.get().setReadItem(it, null) }
    }

    /**
     * Records section time as the inherited accumulated time plus the running span since
     * resumedTimeMillis, counted only when that mark is above 0. For example, 30000 ms accumulated
     * and resumed 5000 ms ago records 35000 ms.
     */
    override fun finish() {
        section?.let { sectionToUpdate ->
            var updatedEndTime = accumulatedTimeMillis
            if (resumedTimeMillis > 0) {
                updatedEndTime +=
                    System.currentTimeMillis() - resumedTimeMillis
            }
            SectionUsageTracker.record(
                SectionTimeSpent(
                    sectionToUpdate.sectionId,
                    updatedEndTime
                )
            )
        }

        // Result code 3 is set before every finish, with an empty Intent.
        setResult(3, Intent())
        super.finish()
        if (hasCustomExitAnimation) {
            // The fade-out is set after super.finish, and only for image detail views.
            overridePendingTransition(0, R.anim.fade_out)
        }
    }

    /**
     * The item JSON and the timestamp written here are what onCreate reads back to rebuild the
     * item and to reject old saved state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val currentItem = item
        if (currentItem != null) {
            outState.putString(
                "state_item_json",
                Json.toJson(currentItem)
            )
        }
        outState.putLong("state_saved_timestamp", System.currentTimeMillis())
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
        // Adds the foreground span since the last resume; for example, resumed at 10000 ms and
        // paused at 25000 ms adds 15000 ms.
        timeSpentMillis += SystemClock.elapsedRealtime() - resumedAtMillis
        contentLoader?.webSession()?.pause()
        val debugUsers = AppConfig.current().debugUsers
        // For user ids in the configured debug list, each pause logs an offline breadcrumb when
        // there is no connection and then sends a report.
        if (debugUsers.contains(AppManager.get().currentUser().uid)) {
            if (!AppManager.get().network()
                    .isConnected()
            ) {
                CrashReporter.log("Detail Activity - Device is offline")
            }
            CrashReporter.report(RuntimeException("Pausing Detail Activity"), "Check the breadcrumbs")
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the foreground clock that onPause and submitItemViewed measure from.
        resumedAtMillis = SystemClock.elapsedRealtime()
        contentLoader?.webSession()?.resume()
        // Commentary refresh is posted, so it runs after the views are laid out on the main
        // thread.
        this.contentView.post { resumeCommentaryRefresh(this) }

        adView?.resume()
    }

    companion object {
        internal val log: Logger = Logger.create("detail-tab")
    }
}
