/*
 * Lays out one page in a custom `ViewGroup`. The section header and the optional subsections bar
 * are stacked at the top, and the content area takes the remaining height (the whole height for
 * cover layouts). Item views are added in template-area order, and each is sized and placed from
 * its area's fractions of the width and content height, less the margin. An optional full-page
 * view fills the content area instead. Header setup runs in order: flag setters such as
 * `setTopicHeader`, then `bindHeader`, then `finishBinding`.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.feed.text.AndroidUtil
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.AdItemHost
import flipboard.gui.section.item.PageboxView
import flipboard.service.Section
import flipboard.space.SectionFragment
import flipboard.space.TopicSpaceSubsectionsBar
import ui.RecycledViewPool
import kotlin.math.roundToInt

/**
 * One page of a flipped section: the items of its [group] laid out in the areas of the group's
 * template (each area is a fraction of the page), under the section header unless the group hides
 * it. A page can instead hold one view over its whole content area: an ad ([addAd]) or other
 * content such as the empty-section view ([addContent]). Subclasses draw extra content with
 * [drawContent] and tell the pager whether they can be reloaded and how long they were seen.
 */
@SuppressLint("ViewConstructor")
open class SectionPageView(
    context: Context,
    val group: Group,
    val section: Section,
    val parentSection: Section?,
    val usageTracker: SectionUsageTracker?,
    val navFrom: String,
) : ViewGroup(context) {

    /** The section header at the top of the page; null until one is set (see [setHeader]). */
    var headerView: SectionHeaderView? = null
        private set

    /** The page is the cover of a magazine (its first page). */
    var isMagazineCoverPage: Boolean = false

    /**
     * Page kinds set by whoever builds the page; image and video decide, in `setupLayout`, whether
     * a full-bleed page draws inverted.
     */
    var isImagePage: Boolean = false
        private set
    var isVideoPage: Boolean = false
        private set
    var isSectionTilePage: Boolean = false
        private set
    var isAudioPage: Boolean = false
        private set

    /** The items (or the ad) reach the page's edges, under the header, without a margin. */
    var isFullBleed: Boolean = false
        private set

    /** The page is the first of the feed. */
    var isFirstPageInFeed: Boolean = false
        private set

    /**
     * A host's index in this list is the index of the template area it fills.
     */
    private val itemHosts = mutableListOf<AdItemHost>()
    /**
     * At most one view covers the content area; setting another removes the previous one.
     */
    private var fullPageView: View? = null
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * 4dp in pixels: at density 2.625 that is 10.5, rounded to 11.
     */
    private val itemMargin = resources.displayMetrics.density.times(4).roundToInt()

    init {
        // `ViewGroup` defaults to not drawing itself; clearing that lets the page draw as a normal
        // view.
        setWillNotDraw(false)
    }

    fun setImagePage(imagePage: Boolean) {
        isImagePage = imagePage
    }

    fun setVideoPage(videoPage: Boolean) {
        isVideoPage = videoPage
    }

    fun setSectionTilePage(sectionTilePage: Boolean) {
        isSectionTilePage = sectionTilePage
    }

    fun setAudioPage(audioPage: Boolean) {
        isAudioPage = audioPage
    }

    fun setFullBleed(fullBleed: Boolean) {
        isFullBleed = fullBleed
        // The margin depends on full bleed, so the items are measured again.
        requestLayout()
    }

    fun setFirstPageInFeed(firstPageInFeed: Boolean) {
        isFirstPageInFeed = firstPageInFeed
    }

    /**
     * The public `var` above already has a JVM setter named `setMagazineCoverPage`; this function
     * gets another JVM name to avoid the clash.
     */
    @JvmName("setMagazineCoverPageValue")
    fun setMagazineCoverPage(magazineCoverPage: Boolean) {
        isMagazineCoverPage = magazineCoverPage
    }

    /** Puts [header] at the top of the page, replacing an earlier one. */
    fun setHeader(header: SectionHeaderView?) {
        // Passing null only removes the current header.
        headerView?.let { removeView(it) }
        headerView = header
        if (header != null) {
            addView(header)
        }
    }

    /** Adds [item] to the page; items fill the template's areas in the order they are added. */
    fun addItem(item: AdItemHost) {
        // Adding order decides the area, so hosts must be added in template order.
        itemHosts.add(item)
        addView(item.view)
    }

    /** The items of the page, in the order of the template's areas. */
    val items: List<AdItemHost>
        get() = itemHosts

    /** Shows the ad view [adView] over the page's whole content area. */
    fun addAd(adView: View) {
        setFullPageView(adView)
    }

    /** Shows [content] over the page's whole content area (under the header). */
    fun addContent(content: View) {
        setFullPageView(content)
    }

    private fun setFullPageView(view: View) {
        fullPageView?.let { removeView(it) }
        fullPageView = view
        addView(view)
    }

    /** Whether the pager may rebuild this page when its section changes. */
    open fun isReloadable(): Boolean = true

    /** The page left the pager: its items let go of what they hold. */
    open fun onRelease() {
        // Only the item hosts are unbound; the header and the full-page view are left as they are.
        itemHosts.forEach { it.onUnbind() }
    }

    /** How long the page has been seen, in all. */
    var totalTimeSpentMillis: Long = 0L
        private set

    /** The page was seen for [timeSpentMillis] more. */
    open fun onTimeSpent(timeSpentMillis: Long) {
        // Zero and negative durations are ignored, so the total never shrinks.
        if (timeSpentMillis > 0) {
            totalTimeSpentMillis += timeSpentMillis
        }
    }

    /** Draws what the page shows besides its child views; nothing by default. */
    open fun drawContent(canvas: Canvas, textPaint: Paint) {}

    override fun dispatchDraw(canvas: Canvas) {
        // Extra content is drawn after the children, so it paints over them.
        super.dispatchDraw(canvas)
        drawContent(canvas, textPaint)
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    private val isPortrait: Boolean
        get() = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    private fun showsHeader(): Boolean = headerView != null && !group.hideHeader

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The page takes the spec sizes as given, whatever their mode.
        setMeasuredDimension(width, height)
        var headerHeight = 0
        headerView?.let { header ->
            if (showsHeader()) {
                header.visibility = VISIBLE
                header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
                headerHeight = header.measuredHeight
            } else {
                header.visibility = GONE
            }
        }
        // The bar is measured and counted even when the header is hidden.
        subsectionsBar?.let { bar ->
            bar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
            headerHeight += bar.measuredHeight
        }
        // For example, a 1920px page with a 200px header and a 100px bar leaves 1620px for
        // content; a cover layout gives the content all 1920px.
        val contentHeight = (height - if (isCoverLayout) 0 else headerHeight).coerceAtLeast(0)
        fullPageView?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY))
        val areas = group.template.getAreas(isPortrait)
        // The margin applies on every side: 0 for full bleed, 4 × `itemMargin` for full margin,
        // otherwise `itemMargin`.
        val margin = if (isFullBleed) 0 else if (isFullMargin) 4 * itemMargin else itemMargin
        itemHosts.forEachIndexed { index, host ->
            val area = areas.getOrNull(index)
            val view = host.view
            // Hosts beyond the template's area count are hidden and skipped in layout.
            if (area == null) {
                view.visibility = GONE
            } else {
                // An area half the width of 1080px with an 11px margin gives 540 - 22 = 518px.
                val w = (area.getWidth(isPortrait) * width).roundToInt() - 2 * margin
                val h = (area.getHeight(isPortrait) * contentHeight).roundToInt() - 2 * margin
                // Areas too small for their margins are clamped to a size of 0 rather than a
                // negative spec.
                view.measure(MeasureSpec.makeMeasureSpec(w.coerceAtLeast(0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h.coerceAtLeast(0), MeasureSpec.EXACTLY))
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        var top = 0
        headerView?.let { header ->
            if (showsHeader()) {
                header.layout(0, 0, width, header.measuredHeight)
                top = header.measuredHeight
            }
        }
        subsectionsBar?.let { bar ->
            bar.layout(0, top, width, top + bar.measuredHeight)
            top += bar.measuredHeight
        }
        // On cover layouts the header and bar keep their places while the content starts at the
        // page's top.
        if (isCoverLayout) top = 0
        val contentHeight = (height - top).coerceAtLeast(0)
        fullPageView?.layout(0, top, width, top + contentHeight)
        val areas = group.template.getAreas(isPortrait)
        val margin = if (isFullBleed) 0 else if (isFullMargin) 4 * itemMargin else itemMargin
        itemHosts.forEachIndexed { index, host ->
            val area = areas.getOrNull(index) ?: return@forEachIndexed
            val view = host.view
            // An area starting at half of 1080px with an 11px margin starts at x = 551.
            val x = (area.getX(isPortrait) * width).roundToInt() + margin
            val y = top + (area.getY(isPortrait) * contentHeight).roundToInt() + margin
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }
    }

    /** The bar of the section's subsections under the header of the feed's first page, if any. */
    private var subsectionsBar: TopicSpaceSubsectionsBar? = null

    /** Header styles of a section's first page; they choose what the toolbar shows in [bindHeader]. */
    private var isTopicHeader = false
    /**
     * Set once by their setters and never cleared, so a page built with one style keeps it.
     */
    private var isFavoriteHeader = false
    private var isCommunityHeader = false

    /** The items take the page from its top edge, the header drawn over them (cover pages). */
    private var isCoverLayout = false

    /** The items keep a wide margin to the page's edges (a lone album). */
    private var isFullMargin = false

    /** The header never shows its bottom line. */
    private var alwaysHideSeparator = false

    /** Colour of the header's background (an ad page takes the ad's colour); 0 keeps the theme's. */
    var headerBackground: Int = 0
        set(value) {
            // The colour applies at once to an existing header; `finishBinding` applies it again
            // after binding.
            field = value
            headerView?.setBackgroundColor(value)
        }

    /**
     * These flags are read only in `bindHeader`, so they must be set before it runs.
     */
    fun setTopicHeader() {
        isTopicHeader = true
    }

    fun setFavoriteHeader() {
        isFavoriteHeader = true
    }

    fun setCommunityHeader() {
        isCommunityHeader = true
    }

    fun setCoverLayout() {
        // Never switched back off for this page.
        isCoverLayout = true
        requestLayout()
    }

    fun setFullMargin(fullMargin: Boolean) {
        isFullMargin = fullMargin
        requestLayout()
    }

    /**
     * Read only in `finishBinding`.
     */
    fun setAlwaysHideSeperator(hide: Boolean) {
        alwaysHideSeparator = hide
    }

    /**
     * Lays the page out as full bleed or not and returns whether its items are drawn inverted
     * (light on dark): in night mode, and on full-bleed image and video pages.
     */
    fun setupLayout(fullBleed: Boolean): Boolean {
        setFullBleed(fullBleed)
        // In night mode every page is inverted. In day mode only full-bleed image or video pages
        // are: a full-bleed video page gives true, and a non-full-bleed image page gives false.
        return AndroidUtil.isInNightMode(context) || (fullBleed && (isImagePage || isVideoPage))
    }

    /**
     * Adds the item view of the next template area and binds it to the group's item of that
     * area; a pagebox view is then given the group's pagebox (it reads the section bound first).
     */
    fun addItemView(itemView: AdItemHost) {
        // The next area's item is the one at the number of hosts already added; when the group has
        // fewer items, the host is added unbound.
        val item = group.items.getOrNull(itemHosts.size)
        addItem(itemView)
        if (item != null) {
            itemView.bind(parentSection, section, item)
        }
        val pagebox = group.pagebox
        // Any pagebox host receives the group's pagebox, even when no item was bound to it.
        if (itemView is PageboxView && pagebox != null) {
            itemView.setPagebox(pagebox)
        }
    }

    /**
     * Gives the page its section header: a toolbar (taken from [recycledViews] when one is pooled)
     * titled with the section, with the section menu, the up, menu and masthead listeners, and the follow button
     * when [followButtonEnabled]. A page opened from another app shows the up button too. The
     * feed's first page also gets the bar of the section's [subsections], if it has any.
     */
    fun bindHeader(
        mastheadClickListener: OnClickListener,
        onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
        onUpClickListener: OnClickListener,
        launchedFromOtherApp: Boolean,
        followButtonEnabled: Boolean,
        recycledViews: RecycledViewPool,
        subsections: List<ValidSectionLink>?,
        subsectionsBarState: SectionFragment.SubsectionsBarState?,
        onSubsectionSelected: ((ValidSectionLink) -> Unit)?
    ) {
        // The header is inflated only on the first call; the profile and franchise headers are
        // added only then, so later calls reuse it as it is.
        val header = headerView ?: (LayoutInflater.from(context).inflate(R.layout.section_header, this, false) as SectionHeaderView).also {
            setHeader(it)
            // A profile's first page shows the profile; a franchise's pages its title and opt-out.
            if (isFirstPageInFeed && section.isProfile) it.addProfileHeader(section)
            group.franchiseMeta?.let { franchise -> it.addFranchiseHeader(section, franchise) }
        }
        // A pooled toolbar is reused when one is available; otherwise a new one is inflated.
        val toolbar = recycledViews.obtain(FLToolbar::class.java)
            ?: (LayoutInflater.from(context).inflate(R.layout.section_toolbar, this, false) as FLToolbar).also {
                // A new toolbar gets the section menu and its handler; a pooled one (of this pager) has them.
                it.inflateMenu(R.menu.section)
                it.addMenuItemClickListener(onMenuItemClickListener)
            }
        header.setToolbar(toolbar)
        // The up button shows when the page was launched from another app, has a parent section,
        // or has a topic or community header.
        toolbar.configure(launchedFromOtherApp || parentSection != null || isTopicHeader || isCommunityHeader, isFavoriteHeader, section.partnerId)
        // Magazine cover pages carry no title in the toolbar.
        toolbar.title = if (isMagazineCoverPage) null else section.title
        toolbar.setNavigationOnClickListener(onUpClickListener)
        toolbar.setOnClickListener(mastheadClickListener)
        // Favorite and community headers hide Follow even when it is enabled.
        if (followButtonEnabled && !isFavoriteHeader && !isCommunityHeader) {
            toolbar.bindFollowButton(section, navFrom)
        } else {
            toolbar.setFollowButtonVisibility(GONE)
        }
        // A community group's first page offers its Join/Joined button in place of Follow.
        if (isCommunityHeader) toolbar.showCtaButton(section, navFrom) else toolbar.hideCtaButton()
        // The bar is made only once per page; later calls keep the first one.
        if (isFirstPageInFeed && !subsections.isNullOrEmpty() && subsectionsBar == null) {
            subsectionsBar = TopicSpaceSubsectionsBar(context).also { bar ->
                bar.setShowUnderline(false)
                // Without a selection callback, tapping a subsection does nothing.
                bar.bindSubsections(subsections, section.remoteid, subsectionsBarState) { link -> onSubsectionSelected?.invoke(link) }
                addView(bar)
            }
        }
    }

    /** Binding is done: the header takes its final colour and separator state. */
    fun finishBinding() {
        headerView?.let { header ->
            if (headerBackground != 0) {
                header.setBackgroundColor(headerBackground)
            }
            if (alwaysHideSeparator) {
                header.findViewById<View>(R.id.bottom_line)?.visibility = GONE
            }
        }
        // Asks for a new layout so the header changes and any new subsections bar are measured and
        // placed.
        requestLayout()
    }
}


/** The same page view, under the name the empty-section page uses. */
typealias SectionGroupView = SectionPageView
