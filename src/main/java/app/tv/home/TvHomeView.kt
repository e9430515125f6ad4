/*
 * A home screen tab for TV content: a vertical list of rows drawn by TvHomeAdapter under a
 * pull-to-refresh spinner. Opening the tab, resuming or pulling down calls loadContent. It fetches
 * the content guide and refreshes the configured sections at the same time, then hands both
 * results to the adapter together. A loading flag lets only one load run at a time and is cleared
 * when the combined stream ends. The listener passed to the adapter turns card taps and link taps
 * into item or section launches.
 */
package app.tv.home

import io.reactivex.rxjava3.core.Observable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.flipboard.data.models.ValidSectionLink
import app.feed.data.FeedItem2
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.core.R
import flipboard.gui.SubTabHost
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigContentGuide
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import app.rx.ioThread
import app.rx.mainThread
import app.rx.ApiSubscriber

class TvHomeView @JvmOverloads constructor(
    val activity: FlipboardActivity,
    shouldShowHomeLogo: Boolean,
) : ConstraintLayout(activity), SubTabHost {
    /**
     * Inflating with attachToRoot true returns the parent, so rootView is this TvHomeView itself,
     * sized to fill its parent. It must be declared before swipeRefreshLayout and init, which
     * reach it through view.
     */
    private val rootView = LayoutInflater.from(activity).inflate(R.layout.flipboard_tv_home, this, true).apply {
        layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    private val eventHandler = object : TvHomeListener {
        override fun onItemClick(item: FeedItem2<FeedItem>, sectionId: String, itemView: View) {
            // Looks up the row's section among the user's sections by id; the item opens with
            // "flipboard_tv_home" as its source.
            val section = FlipboardManager.instance.user.getSectionById(sectionId)
            ItemOpener.openItem(
                item = item, section = section, positionInRoundUpCarousel = null, activity = activity,
                wasPreselected = false, viewToAnimateFrom = itemView, navFrom = "flipboard_tv_home"
            )
        }

        override fun onSectionLinkClick(sectionLink: ValidSectionLink) {
            // The configured local TV id opens its own activity; any other link opens through a
            // SectionLauncher.
            if (sectionLink.remoteId == ConfigManager.config.FlipboardTvLocalRemoteId) {
                FlipboardLocalTvActivity.launch(activity)
            } else {
                val sectionLauncher = SectionLauncher.Factory.fromLink(
                    sectionLink = sectionLink
                )
                sectionLauncher.startSectionActivity(activity, "flipboard_tv_home")
            }
        }
    }
    private val adapter = TvHomeAdapter(activity, eventHandler)
    private val swipeRefreshLayout: SwipeRefreshLayout = view.findViewById(R.id.flipboard_tv_home_swipe_refresh)
    /**
     * True from the start of loadContent until the combined stream ends; a refresh or resume in
     * that time does nothing.
     */
    private var loading = false

    init {
        // The logo and the divider are shown or hidden together, following shouldShowHomeLogo.
        view.findViewById<View>(R.id.flipboard_tv_home_logo).visibility = if (shouldShowHomeLogo) {
            View.VISIBLE
        } else {
            View.GONE
        }
        view.findViewById<View>(R.id.flipboard_tv_home_divider).visibility = if (shouldShowHomeLogo) {
            View.VISIBLE
        } else {
            View.GONE
        }

        swipeRefreshLayout.apply {
            setColorSchemeResources(R.color.brand_red)
            setOnRefreshListener(this@TvHomeView::onRefresh)
        }

        view.findViewById<RecyclerView>(R.id.flipboard_tv_home_recyclerview).apply {
            layoutManager = LinearLayoutManager(this@apply.context, RecyclerView.VERTICAL, false)
            adapter = this@TvHomeView.adapter
        }
    }

    override fun close() = Unit

    override val view: View get() = rootView

    /**
     * Both arguments are ignored; every open reloads all rows.
     */
    override fun openSubTab(targetSubTabId: String?, navFrom: String?) {
        loadContent()
    }

    /**
     * Loads the rows when the screen comes (back) to the front, so they are fresh each time; the
     * arguments are those of [openSubTab] and may be null.
     */
    fun onResume(targetSubTabId: String?, navFrom: String?) = openSubTab(targetSubTabId, navFrom)

    /** Stops the refresh spinner while the screen is away; a load in flight still fills the rows. */
    fun onPause() {
        swipeRefreshLayout.isRefreshing = false
    }

    private fun loadContent() {
        if (loading) return

        loading = true
        swipeRefreshLayout.isRefreshing = true

        // Read again on each load, so a changed config shows on the next refresh.
        val contentGroups = ConfigManager.config.FlipboardTvHomeContentsNoSub
        val fetchConfigGuide = FlipboardManager.instance.contentService.premiumService
            .getContentGuideConfig()
            .ioThread()
        // toSerialized lets SectionUpdater emit from any thread without breaking Rx's serial rule.
        // A PublishSubject passes values only to current subscribers, so zip is subscribed before
        // refreshSections starts.
        val refreshSections = io.reactivex.rxjava3.subjects.PublishSubject.create<List<Section>>().toSerialized()

        // zip pairs the first guide with the first section list, so the adapter waits for the
        // slower of the two; a fast guide with slow sections still updates only once both have
        // arrived. doFinally clears the loading state on completion, error or disposal.
        Observable.zip(fetchConfigGuide, refreshSections, ::combineGuideAndSections)
            .mainThread()
            .doOnNext { (configGuide, sections) ->
                adapter.setContents(
                    contents = contentGroups,
                    feedSections = sections,
                    premiumContentGuideSections = configGuide.sections
                        ?.find { it.isGroup("premium") }
                        ?.sections
                )
            }
            .doFinally { finishLoading() }
            .subscribe(ApiSubscriber())

        // Only groups whose remoteId names one of the user's sections are refreshed: for groups
        // with ids a, none and b, where the user has only a, just a is refreshed. Each gets up to
        // 30 items, boards included and services not.
        SectionUpdater.refreshSections(
            sections = contentGroups.mapNotNull { it.remoteId?.let { sectionId -> FlipboardManager.instance.user.getSectionById(sectionId) } },
            includeBoard = true,
            refreshServices = false,
            maxItemsPerSection = 30,
            subject = refreshSections
        )
    }

    /**
     * Pairs the two results so that doOnNext can destructure them.
     */
    private fun combineGuideAndSections(
        configContentGuide: ConfigContentGuide,
        sections: List<Section>,
    ) = Pair(configContentGuide, sections)

    /**
     * Runs from doFinally and stops the spinner even when the load failed.
     */
    private fun finishLoading() {
        loading = false
        swipeRefreshLayout.isRefreshing = false
    }

    private fun onRefresh() = loadContent()

    /**
     * Callbacks from the row holders to this screen: a card tap carries the video, its row's
     * section id and the tapped view, and a view-all tap carries the group's section link.
     */
    interface TvHomeListener {
        fun onItemClick(item: FeedItem2<FeedItem>, sectionId: String, itemView: View)
        fun onSectionLinkClick(sectionLink: ValidSectionLink)
    }
}
