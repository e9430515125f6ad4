/*
 * Supplies the pages of a section feed to a flip view: each Group in groups becomes one page,
 * built by createPageForGroup, which sets up the page layout and fills it with item views made by
 * createItemView. instantiateItem decides whether the page shows a header and which first-page
 * header style applies. For the first page inside the home carousel it wraps the page with a
 * subsection bar and a cover logo. destroyItem detaches each page's header toolbar into a recycled
 * view pool, the same pool instantiateItem passes to bindHeader, and reports the destroyed group
 * after the removal has finished. Hidden-item events from the user session collect in a set that
 * createItemView checks, so those items are drawn as placeholders. Which item view is chosen
 * depends on the item's type, phone or tablet mode, orientation and the template area the item
 * fills.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import cover.CoverSectionViewHolder
import app.ads2.CrashReporter
import app.ads2.UiHelper
import community.FollowDiscoveryItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.TextDisplayable
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemHost
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.AutoplayVideoItemView
import flipboard.gui.section.item.DiscoveryModuleHolder
import flipboard.gui.section.item.FeedAdItemView
import flipboard.gui.section.item.FeedDiscoModStyle
import flipboard.gui.section.item.PostCoverView as HomeCarouselCoverItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.AdItemView2
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxItemView
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PlaceholderItemView
import flipboard.gui.section.item.PostCoverView
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemView
import flipboard.gui.section.item.PostTabletItemView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.RecommendedMagazinesItemView
import flipboard.gui.section.item.RoundUpItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryboardItemView as StoryboardCoverItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.StoryboardVideoView
import flipboard.gui.section.item.StoryboardView
import flipboard.gui.section.item.VenetiaNotesItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.json.toJson
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.invalidInvite
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.space.SectionFragment
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.util.FlipLog
import invites.SectionInviteStore
import app.rx.LifecycleBinder
import pager.FlipPagerAdapter
import app.math.ColorUtils
import app.math.DisplayUtils
import ui.RecycledViewPool

/**
 * Pager adapter for one section's pages. Most constructor arguments are only passed through to
 * page construction or to bindHeader. parentSection, when present, takes the place of section when
 * choosing the first-page header style. inHomeCarousel changes how position 0 is built.
 * sectionPageDestroyed receives the group of each SectionPageView that destroyItem removes.
 */
class SectionPagerAdapter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section?,
    private val subsections: List<ValidSectionLink>?,
    private val subsectionsBarState: SectionFragment.SubsectionsBarState?,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    private val onClickListener: OnClickListener,
    private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
    private val onUpClickListener: OnClickListener,
    private val mastheadClickListener: OnClickListener,
    private val onHorizontalPageChange: () -> Unit,
    private val navFrom: String,
    private val hasToolbar: Boolean,
    private val followButtonEnabled: Boolean,
    private val launchedFromOtherApp: Boolean,
    private val sectionViewUsageTracker: SectionViewUsageTracker?,
    private val inHomeCarousel: Boolean,
    private val sectionPageDestroyed: (Group) -> Unit
) : FlipPagerAdapter() {

    /**
     * One Group per page, so getCount is its size. Assigning a new list calls
     * notifyDataSetChanged, and the pager then asks getItemPosition where each existing page
     * belongs.
     */
    var groups: List<Group> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Ids of items the user hid during this adapter's life. Pages built after an id is added see
     * it. Pages built earlier keep their item views unchanged.
     */
    private val hiddenItemSet: MutableSet<String> = mutableSetOf()
    /**
     * Holds at most MAX_RECYCLED_VIEWS toolbars detached in destroyItem. It is passed to
     * bindHeader in instantiateItem.
     */
    private val recycledViews: RecycledViewPool = RecycledViewPool(MAX_RECYCLED_VIEWS)

    init {
        // The subscription is bound to the activity's lifecycle. Only HiddenItemEvent is handled
        // and all other filter events are ignored.
        LifecycleBinder.bind(
            FlipboardManager.instance.user.filterEvents.asObservable(),
            activity
        ).subscribe { filterEvent ->
            if (filterEvent is UserSession.HiddenItemEvent) {
                // Items with a null id cannot be recorded, so they are never hidden on later
                // pages.
                filterEvent.item.id?.let { hiddenItemSet.add(it) }
            }
        }
    }

    /**
     * Forwards the selection from the home-carousel subsection bar. It does nothing when no
     * callback was given.
     */
    private fun handleSubsectionSelected(selectedSubsection: ValidSectionLink) {
        if (onSubsectionSelected != null) {
            onSubsectionSelected.invoke(selectedSubsection)
        }
    }

    /**
     * The cast assumes the page is a SectionPageView. destroyItem only calls this after checking
     * that.
     */
    private fun notifySectionPageDestroyed(page: Any) {
        sectionPageDestroyed((page as SectionPageView).group)
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Every page object returned by instantiateItem is a ViewGroup, either a SectionPageView
        // or the FrameLayout cover wrapper, so the cast holds for this adapter's own pages.
        container.removeView(`object` as ViewGroup)
        // Toolbar recycling and the destroyed callback apply only to SectionPageView objects. A
        // cover-wrapper FrameLayout is removed and nothing more happens to it.
        if (`object` is SectionPageView) {
            val header: SectionHeaderView? = `object`.headerView
            val toolbarView: View? = header?.toolbar
            if (toolbarView != null) {
                // The toolbar is taken out of the header before pooling, so a later page can
                // attach it without removing it from a dead page first.
                header?.removeView(toolbarView)
                // A toolbar that still has a parent cannot be reused, so it is reported and left
                // out of the pool.
                if (toolbarView.parent == null) {
                    recycledViews.recycle(toolbarView)
                } else {
                    CrashReporter.logException(
                        IllegalStateException("Toolbar still had a parent"),
                        "Parent was a ${toolbarView.parent?.javaClass}"
                    )
                }
            }

            // Posting delays the callback until after the current removal pass, so the listener
            // never runs while the pager is still changing its children.
            container.post({
                notifySectionPageDestroyed(`object`)
            })
        }
    }

    override fun getCount(): Int {
        return groups.size
    }

    /**
     * The pager calls this after groups changes. A page keeps its slot while its group is still in
     * the list. Otherwise it gets POSITION_NONE and is destroyed and rebuilt.
     */
    override fun getItemPosition(`object`: Any): Int {
        val page = when (`object`) {
            is SectionPageView -> `object`
            is ViewGroup -> `object`.getChildAt(0) as? SectionPageView
            else -> null
        }

        return page?.let {
            // indexOf uses Group equality. If groups are equal they map to the first matching
            // index.
            val position = groups.indexOf(page.group)
            if (position >= 0) {
                return position
            } else {
                return POSITION_NONE
            }
        } ?: POSITION_NONE
    }

    /**
     * Builds the page for groups[position], adds it to the FlipView and returns it. The returned
     * object is the same view, which isViewFromObject depends on. The container must be a FlipView
     * or the cast throws.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val feedView = container as FlipView

        val group = groups[position]

        // Headers are off when the adapter has no toolbar. They are also off for an empty page, a
        // page made only of mraid items, or a page with any full-bleed mraid item. For example, a
        // page with one mraid ad and one post keeps its header unless that ad is full bleed.
        var disableHeader = !hasToolbar
        if (!disableHeader) {
            val items = group.items
            if (items.isEmpty()) {
                // no items. don't show header.
                disableHeader = true
            } else if (items.all { it.type == "mraid" }) {
                // If every item on the page is an mraid ad, don't show a header
                disableHeader = true
            } else if (items.any { it.isMraidFullBleed() }) {
                // If any item on the page is full bleed, don't show a header
                disableHeader = true
            }
        }
        // This is stored on the group before the page is built, because createPageForGroup reads
        // group.hideHeader to set each item's hasOpaqueHeader flag.
        group.hideHeader = disableHeader

        // This flag is passed into createPageForGroup's isHomeCarouselCover parameter. That makes
        // phone story and storyboard items use the carousel cover views.
        val isFavoriteHeader = group.pageType === Group.PageType.FAVORITE_COVER
        val pageView =
            createPageForGroup(
                activity,
                section,
                parentSection,
                group,
                isFavoriteHeader,
                hiddenItemSet,
                onClickListener,
                onHorizontalPageChange,
                sectionViewUsageTracker,
                navFrom
            )

        // This local hides the field for the rest of the method. The parent section, when present,
        // chooses the first-page header and the magazine check below. The cover and subsection bar
        // code uses this.section explicitly.
        val section = parentSection ?: section
        // Only the first page gets a special header. The checks run in order topic, magazine,
        // favorite, community, and the first match wins.
        if (position == 0) {
            if (section.isTopic) {
                pageView.setTopicHeader()
            } else if (section.isMagazine) {
                pageView.setMagazineCoverPage(true)
            } else if (section.isFavorite) {
                pageView.setFavoriteHeader()
            } else if (section.isCommunity) {
                pageView.setCommunityHeader()
            }
        }

        pageView.setFirstPageInFeed(position == 0)

        // On the first page in the home carousel, the page sits inside a vertical LinearLayout.
        // The layout's top padding equals the title bar height and it holds the subsection bar
        // above the page. A SectionCoverView is layered over everything in a FrameLayout. The
        // FrameLayout, not the page, becomes the pager object.
        val coverView = if (inHomeCarousel && position == 0) {
            val titleBar = TopicSpaceSubsectionsBar(activity).apply {
                // The bar is shown only for a non-null, non-empty subsection list. A null list
                // counts as hidden.
                subsectionBarVisible = subsections?.isNotEmpty() ?: false
            }

            val container =
                FrameLayout(activity)
            val middleLayout = LinearLayout(activity)

            // The padding leaves room at the top for the cover's title bar, which is drawn over
            // this layout.
            val headerHeight = middleLayout.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)
            middleLayout.setPadding(0, headerHeight, 0, 0)
            middleLayout.orientation = LinearLayout.VERTICAL

            // Subsections are bound only when the list is non-null. An empty list is still bound
            // but stays hidden.
            subsections?.let { links ->
                titleBar.setShowUnderline(false)
                titleBar.bindSubsections(
                    links,
                    this.section.remoteid,
                    subsectionsBarState
                ) { link -> handleSubsectionSelected(link) }
            }

            middleLayout.addView(titleBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

            // Height 0 with weight 1 makes the page fill whatever vertical space the subsection
            // bar leaves.
            middleLayout.addView(
                pageView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
            )

            container.addView(middleLayout)
            // It is added after middleLayout, so the FrameLayout draws the cover logo on top of
            // the page.
            container.addView(SectionCoverView(activity).also { logoView ->
                logoView.bindSection(this.section, group.template.allowOverlayLogo)
            })
            container
        } else {
            // The header is bound on every page except the loading placeholder at position 0 of a
            // magazine. Carousel cover pages never reach this branch and get no bound header.
            if (!section.isMagazine || position != 0 || group.pageType !== Group.PageType.LOADING) {
                pageView.bindHeader(
                    mastheadClickListener,
                    onMenuItemClickListener,
                    onUpClickListener,
                    launchedFromOtherApp,
                    followButtonEnabled,
                    recycledViews,
                    subsections,
                    subsectionsBarState,
                    onSubsectionSelected
                )
            }
            pageView
        }

        // This runs after the header decisions above, for both the wrapped and the plain page.
        pageView.finishBinding()

        // The second argument is false only for the wrapped home-carousel cover page.
        feedView.addPage(coverView, !(inHomeCarousel && position == 0))

        return coverView
    }

    /**
     * Identity works because instantiateItem returns the exact view it added.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    /**
     * Layout facts handed to each item view. area is the template slot the item fills. inverted
     * comes from setupLayout. positionInSection is the item's display number across the section.
     * itemsOnPage is the template's item count. positionInGroup is the index on this page.
     * hasOpaqueHeader is mutable and createItemView sets it for activity items. It takes part in
     * equals and hashCode, so changing it changes the object's equality and hash.
     */
    class ItemViewFlags(
        val area: SectionPageTemplate.Area,
        val inverted: Boolean,
        var hasOpaqueHeader: Boolean,
        val positionInSection: Int,
        val itemsOnPage: Int,
        val positionInGroup: Int
    ) {
        /**
         * Equality compares all six fields, so two flags objects for different slots or positions
         * are never equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ItemViewFlags) return false

            if (area != other.area) return false
            if (inverted != other.inverted) return false
            if (hasOpaqueHeader != other.hasOpaqueHeader) return false
            if (positionInSection != other.positionInSection) return false
            if (itemsOnPage != other.itemsOnPage) return false
            if (positionInGroup != other.positionInGroup) return false

            return true
        }

        /**
         * Uses the usual 31-multiplier combination over the same six fields that equals compares,
         * so equal objects get equal hashes.
         */
        override fun hashCode(): Int {
            var result = area.hashCode()
            result = 31 * result + inverted.hashCode()
            result = 31 * result + hasOpaqueHeader.hashCode()
            result = 31 * result + positionInSection
            result = 31 * result + itemsOnPage
            result = 31 * result + positionInGroup
            return result
        }

        override fun toString(): String {
            return "ItemViewFlags(area=$area, inverted=$inverted, hasOpaqueHeader=$hasOpaqueHeader, " +
                    "positionInSection=$positionInSection, itemsOnPage=$itemsOnPage, positionInGroup=$positionInGroup)"
        }
    }

    companion object {
        // numbers of recycled item views to cache
        private const val MAX_RECYCLED_VIEWS = 6

        // item position reported when a page no longer belongs to any group
        private const val POSITION_NONE = -2

        /**
         * Given a page spec, create a view (list or page view) based on its type
         */
        fun createPageForGroup(
            activity: FlipboardActivity,
            section: Section,
            parentSection: Section?,
            group: Group,
            isHomeCarouselCover: Boolean,
            hiddenItemSet: Set<String>,
            onClickListener: OnClickListener,
            onHorizontalPageChange: () -> Unit,
            sectionViewUsageTracker: SectionViewUsageTracker?,
            navFrom: String
        ): SectionPageView {

            // Must be called on the UI thread, since it creates views. The check reports a call
            // from another thread.
            UiHelper.checkUiThread("SectionViewAdapter.getPageForGroup")

            // pages based on type
            return if (group.pageType === Group.PageType.NO_CONTENT) {
                // if this is a private magazine and we have an invite, use that
                val invite = SectionInviteStore.instance.getInvite(section.remoteid)
                // An invite cover is shown for a private magazine that has a stored invite, or
                // when the stored invite equals invalidInvite. Every other no-content page gets
                // NoContentSectionView.
                if ((section.isPrivateMagazine && invite != null) || invite == invalidInvite) {
                    InviteCoverView(activity, invite, section, parentSection, navFrom)
                } else {
                    // otherwise show the no-content page
                    val view = NoContentSectionView(activity, section, parentSection, navFrom)
                    // On the no-content page, the loading indicator is hidden after a delay. A
                    // LOADING page below keeps it.
                    view.hideLoadingLater()
                    view
                }
            } else if (group.pageType === Group.PageType.LOADING) {
                NoContentSectionView(activity, section, parentSection, navFrom)
            } else {
                // check for advertisement
                if (group.ad != null) {
                    // An ad group requires both group.ad and its inner ad to be non-null, or the
                    // !! operators throw.
                    val ad = group.ad!!.ad
                    val adView = AdSectionPage(activity, group, section, parentSection, navFrom, ad!!)
                    // The ad item view is inflated from item_ad with no parent. It is bound to the
                    // section's ad, given the ad's video info and placed on a full-bleed ad page.
                    val item = View.inflate(activity, R.layout.item_ad, null) as AdItemView
                    item.bindAd(section, group.ad)
                    item.setVideoInfo(adView.ad)
                    adView.addAd(item)
                    adView.setFullBleed(true)
                    adView
                } else {
                    val pageView =
                        SectionPageView(
                            activity,
                            group,
                            section,
                            parentSection,
                            sectionViewUsageTracker,
                            navFrom
                        )

                    // image pages are marked full bleed on tablet
                    var isFullBleed = false
                    // Only the first matching kind applies. all() is true for an empty list, so a
                    // group with no items is treated as an image page. A mixed page matches none
                    // of the cases and gets no special flag.
                    when {
                        group.items.all { it.type == "image" } -> {
                            pageView.setImagePage(true)
                            // Image-only pages bleed only in tablet mode. On phone, individual
                            // image items may still turn full bleed further down.
                            isFullBleed = FlipboardManager.instance.isTabletMode
                        }

                        group.items.all { it.type == "video" } -> {
                            pageView.setVideoPage(true)
                        }

                        group.items.all { it.type == "section" } -> {
                            pageView.setSectionTilePage(true)
                        }

                        group.items.all { it.type == "audio" } -> {
                            pageView.setAudioPage(true)
                        }
                    }

                    // The returned inverted flag is copied into every item's ItemViewFlags and
                    // chooses the item background selector in createItemView.
                    val inverted = pageView.setupLayout(isFullBleed)

                    // Add the items on the page
                    val orientation = FlipboardManager.instance.resources.configuration.orientation
                    // Orientation comes from the application-wide resources and picks the portrait
                    // or landscape area list and bleed flags.
                    val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
                    // A franchise page never lets individual items bleed, and it marks each item's
                    // header as opaque.
                    val fullBleedPage = group.franchiseMeta != null

                    // Stays true until the first item allowed to autoplay an H.264 video. After
                    // that, no later item on the page may autoplay.
                    var showHeaderImage = true
                    for (itemPosition in group.items.indices) {
                        var itemView: AdItemHost?
                        var item = group.items[itemPosition]
                        var itemType = item.type
                        // An item without a type is reported and shown as a status item. When it
                        // was referred to by other items, the first of those is shown instead.
                        if (itemType == null) {
                            CrashReporter.logException(
                                IllegalStateException("Unknown item in group"), item.toJson()
                            )
                            if (FlipLog.mainLog.isEnabled) {
                                Log.i(FlipLog.tag, "Not sure what kind of item " + item + " is!")
                            }
                            itemType = "status"
                            item = item.referredByItems?.firstOrNull() ?: item
                        }
                        // The template must have at least as many areas for this orientation as
                        // the group has items, or this indexing throws.
                        val area = group.template.getAreas(isPortrait)[itemPosition]
                        val isFullBleedArea = (isPortrait && area.fullBleedPortrait) || (!isPortrait && area.fullBleedLandscape)

                        // The display number across the section. For example, with
                        // firstItemDisplayNumber 7 the third item (itemPosition 2) gets 9, which
                        // numbered sections print through setNumber.
                        val position = itemPosition + group.firstItemDisplayNumber

                        // franchise pages never bleed individual items
                        val isFullBleed = isFullBleedArea && !fullBleedPage

                        val hasBody = !item.strippedExcerptText.isNullOrEmpty()
                        val hasTitle = !item.title.isNullOrEmpty()
                        val inflater = LayoutInflater.from(activity)
                        // Pagebox items bypass createItemView. They get no ItemViewFlags and no
                        // background selector, and their view comes only from the hint type.
                        if (itemType == "pagebox") {
                            val pagebox = group.pagebox
                                ?: throw IllegalStateException("Missing pagebox in pagebox group")
                            val pageboxHints = pagebox.pageboxHints
                            val isPhoneMode = FlipboardManager.instance.isPhone
                            val itemViewForOldPageboxType = listOf(
                                "pageboxCreateAccount",
                                "pageboxAddService",
                                "pageboxFindFriends",
                                "pageboxCompleteProfile"
                            )

                            // pageboxList bleeds only on phone. pageboxCarousel always bleeds and
                            // is bound right away. The four older pagebox hint types share
                            // PageboxItemView. Any other hint gives null and the item is skipped.
                            itemView = when (pageboxHints.type) {
                                "pageboxList" -> {
                                    (View.inflate(activity, R.layout.item_pagebox_list, null) as PageboxList)
                                        .also { pageView.setFullBleed(isPhoneMode) }
                                }

                                "pageboxGrid" -> {
                                    View.inflate(activity, R.layout.item_pagebox_grid, null) as PageboxGrid
                                }

                                in itemViewForOldPageboxType -> {
                                    PageboxItemView(activity)
                                }

                                "pageboxCarousel" -> {
                                    (View.inflate(activity, R.layout.item_pagebox_paginated_carousel, null) as PageboxPaginatedCarousel).also {
                                        pageView.setFullBleed(true)
                                        it.bind(parentSection, section, null)
                                    }
                                }

                                else -> null
                            }
                        } else {
                            // hasOpaqueHeader is true for franchise pages or pages whose header
                            // was hidden in instantiateItem. That stops createItemView from
                            // bleeding the item into the header area.
                            val itemViewFlags = ItemViewFlags(
                                area,
                                inverted,
                                fullBleedPage || group.hideHeader,
                                position,
                                group.template.numberOfItems,
                                itemPosition
                            )

                            // Finds the H.264 video this item would play. A video item is its own
                            // source, a post uses its inline video, and a native ad uses the
                            // inline video of the item it refers to. Any other item has none.
                            val firstH264VideoItemOnPage =
                                if (item.isVideo) item else if (item.isPost) item.inlineH264VideoItem else if (item.isNativeAd) item.refersTo?.inlineH264VideoItem else null
                            // Only the first item with an H.264 URL may autoplay. For example,
                            // with a video post followed by a video item, only the post gets true.
                            val allowH264VideoItemAutoPlay =
                                firstH264VideoItemOnPage?.h264URL != null && showHeaderImage
                            if (allowH264VideoItemAutoPlay) {
                                // only allow one
                                showHeaderImage = false
                            }

                            // The hidden check uses the adapter's live set, so an item hidden
                            // earlier shows the hidden-item placeholder.
                            itemView = createItemView(
                                inflater,
                                pageView,
                                section,
                                group,
                                item,
                                isHomeCarouselCover,
                                itemViewFlags,
                                allowH264VideoItemAutoPlay,
                                /*needToHide=*/
                                hiddenItemSet.contains(item.id),
                                onClickListener,
                                onHorizontalPageChange,
                                isChildViewHolder = false,
                                sectionViewUsageTracker
                            )

                            val isPhone = FlipboardManager.instance.isPhone
                            // An item with a caption, or a storyboard section, turns full bleed
                            // off for the page and skips every per-type rule below. A later item
                            // can still turn it back on.
                            if (item.captionItem != null || item.isStoryboardSection) {
                                pageView.setFullBleed(false)
                            } else {
                                // Branches are checked in order and only the first match runs. A
                                // text-free post with an image is handled as an image here, before
                                // the general post rule.
                                when {
                                    // image-only items may go full bleed on phone
                                    "image" == itemType || ("post" == itemType &&
                                            !hasBody &&
                                            !hasTitle &&
                                            item.availableImage != null) -> {
                                        // Image bleed needs phone mode, an image that fits the
                                        // area's size, and a full-bleed area on a page that is not
                                        // a franchise page.
                                        if (!FlipboardManager.instance.isTabletMode &&
                                            ImageItemViewPhone.canShowFullBleed(
                                                item,
                                                area.getWidth(isPortrait),
                                                area.getHeight(isPortrait)
                                            ) && isFullBleed
                                        ) {
                                            pageView.setFullBleed(true)
                                        }
                                    }

                                    "post" == itemType || "promotedAction" == itemType -> {
                                        // Post and promoted actions supports full bleed, but never when ArticleItem has a caption
                                        if (!section.meta.numbered) {
                                            // gallery posts never go full bleed here
                                            val isGalleryPost = (item.imageCount >= 12
                                                    && group.template.areas.size == 1)
                                            val hasCaptionItem = item.captionItem != null

                                            // The post must fit the area and have no caption item,
                                            // on a non-numbered section, to bleed.
                                            if (!isGalleryPost && isFullBleed &&
                                                (item.canShowFullBleedImage(
                                                    area.getWidth(isPortrait),
                                                    area.getHeight(isPortrait)
                                                ) && !hasCaptionItem)
                                            ) {

                                                pageView.setFullBleed(true)
                                            }
                                        }
                                    }

                                    item.isAlbum -> {
                                        // if the first and only item in the group is an album we need margins
                                        val albumItems = item.items
                                        // An album gets full margins only as the sole, non-empty
                                        // item of its group.
                                        if (albumItems != null && albumItems.isNotEmpty()
                                            && itemPosition == 0 && group.items.size == 1
                                        ) {
                                            pageView.setFullMargin(true)
                                        }
                                    }

                                    "audio" == itemType -> {
                                        // audio in full bleed mode available only on phone
                                        if (!FlipboardManager.instance.isTabletMode) {
                                            if (isFullBleed) {
                                                pageView.setFullBleed(true)
                                            }
                                        }
                                    }

                                    "section" == itemType -> {
                                        // section links only bleed on phone
                                        pageView.setFullBleed(if (isPhone) isFullBleed else isPhone)
                                    }

                                    item.isSectionCover -> {
                                        pageView.setCoverLayout()
                                    }

                                    // A full-bleed mraid item repeats the layout setup in
                                    // full-bleed mode and switches to the cover layout. This
                                    // overrides the inverted value computed earlier for the page.
                                    item.isMraidFullBleed() -> {
                                        pageView.setupLayout(true)
                                        pageView.setFullBleed(isFullBleed)
                                        pageView.setCoverLayout()
                                    }

                                    item.isVideoAd -> {
                                        if (group.template.numberOfItems == 1) {
                                            // A lone video ad colours the page header with its own
                                            // background colour.
                                            pageView.headerBackground = ColorUtils.toColorInt(item.backgroundColor)
                                        }
                                    }

                                    item.isStoryBoard -> {
                                        pageView.setAlwaysHideSeperator(true)
                                    }

                                    item.isMraidAd -> {
                                        // A lone mraid ad takes the whole page; alongside other
                                        // items it gets a light background instead, unless
                                        // createItemView returned a placeholder for a hidden
                                        // item.
                                        when (itemViewFlags.itemsOnPage) {
                                            // itemsOnPage is the template's declared item count,
                                            // not the number of items in the group.
                                            1 -> {
                                                pageView.setFullBleed(true)
                                                pageView.setupLayout(true)
                                            }

                                            else -> {
                                                (itemView as? MraidAdItemView)?.lightBackground = true
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A null view, from an unknown pagebox type, is simply not added. A
                        // flagged item is swapped for a placeholder after its view was built. Any
                        // full-bleed changes already made for it stay in place.
                        if (itemView != null) {
                            // for flagged hidden items make a place holder view
                            if (section.isItemFlagged(item)) {
                                val setItemBlockedLayout = R.layout.flagged_item
                                itemView = PlaceholderItemView(activity, pageView, setItemBlockedLayout)
                            }

                            // The shared click listener goes on every view added to the page,
                            // placeholders included.
                            itemView.view.setOnClickListener(onClickListener)
                            pageView.addItemView(itemView)
                        }
                    }


                    pageView
                }
            }
        }

        /**
         * Create an item view from an item
         */
        fun createItemView(
            inflater: LayoutInflater,
            parent: ViewGroup?,
            section: Section,
            group: Group?,
            item: FeedItem,
            isHomeCarouselCover: Boolean,
            itemViewFlags: ItemViewFlags,
            allowH264VideoItemAutoPlay: Boolean,
            needToHide: Boolean,
            onClickListener: OnClickListener,
            onHorizontalPageChange: () -> Unit = {},
            isChildViewHolder: Boolean,
            sectionViewUsageTracker: SectionViewUsageTracker?
        ): AdItemHost {
            // Picks the area's bleed flag for the current orientation. The item may bleed only
            // when the area allows it and its header is not marked opaque.
            val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val fullBleedForArea = (isPortrait && itemViewFlags.area.fullBleedPortrait)
                    || (!isPortrait && itemViewFlags.area.fullBleedLandscape)
            val fullBleed = fullBleedForArea && !itemViewFlags.hasOpaqueHeader
            // Compares the area's on-screen aspect ratio with 5:4. For example, on a 1080×1920
            // screen an area of width 1.0 and height 0.5 gives 1080 / 960 = 1.125, not above 1.25,
            // so audio and section links use their core layouts.
            val landscapeImage = (DisplayUtils.screenWidth() * itemViewFlags.area.getWidth(isPortrait)
                    / (DisplayUtils.screenHeight() * itemViewFlags.area.getHeight(isPortrait))
                    > 5 / 4.0)

            // A hidden item always gets the hidden-item placeholder with its explanatory text,
            // whatever its type.
            val itemView: AdItemHost? = if (needToHide) {
                PlaceholderItemView(inflater.context, parent, R.layout.flagged_item).apply {
                    val removedText = view.findViewById<View>(R.id.removed_text) as TextDisplayable
                    removedText.setText(inflater.context.resources.getString(R.string.hidden_item_text_hidden))
                }
            } else {
                when {
                    // Group-type modules are checked before item type, so recommended topics and
                    // magazines win over any other flag the item carries.
                    item.groupType == "recommendedTopics" -> {
                        FollowDiscoveryItemHolder(inflater.context, parent).also {
                            it.setListener(sectionViewUsageTracker)
                        }
                    }

                    item.groupType == "recommendedMagazines" -> {
                        RecommendedMagazinesItemView(inflater.context).also {
                            it.setSectionViewUsageTracker(sectionViewUsageTracker)
                        }
                    }

                    // Writes the chosen style back onto the item before building the holder. Grid
                    // style needs an internal build, a one-item template and at least four
                    // sub-items. Anything else is a carousel.
                    item.isDiscoMod -> {
                        // grid style only for single-item pages with at least four items
                        val singlePageTemplates = group != null && group.template.numberOfItems == 1
                        val moreThanOrEqualToFourItems = item.items != null && item.items!!.size >= 4
                        val hasGridStyle = FlipboardManager.instance.isInternalBuildFlag() && singlePageTemplates && moreThanOrEqualToFourItems
                        item.discoModStyle = if (hasGridStyle) FeedDiscoModStyle.GRID else FeedDiscoModStyle.CAROUSEL
                        DiscoveryModuleHolder(
                            inflater.context,
                            parent,
                            sectionViewUsageTracker,
                            group?.template,
                            item.discoModStyle
                        )
                    }

                    // A storyboard gets the flags and both listeners. It is the only view here
                    // that receives onHorizontalPageChange.
                    item.isStoryBoard -> {
                        StoryboardView(inflater.context).also {
                            it.setSectionViewUsageTracker(sectionViewUsageTracker)
                            it.setViewFlags(itemViewFlags)
                            it.setClickAndPageListeners(onClickListener, onHorizontalPageChange)
                        }
                    }

                    else -> {
                        val groupItems = group?.items
                        when {
                            // A phone round-up that is alone in its group becomes a
                            // RoundUpItemView wrapping a normal view of the same item. Nested
                            // calls pass isChildViewHolder = true, so the recursion cannot wrap
                            // the item again.
                            FlipboardManager.instance.isPhone
                                    && group != null
                                    && groupItems != null
                                    && groupItems.size == 1
                                    && !isChildViewHolder && item.isRoundUp() && !isHomeCarouselCover -> {
                                RoundUpItemView(inflater.context).also {
                                    it.sectionViewUsageTracker = sectionViewUsageTracker
                                    it.tag = item
                                    // The child view is built with autoplay and hiding off and
                                    // bound here straight away. The outer wrapper is what the
                                    // caller adds to the page.
                                    val childView = createItemView(
                                        inflater,
                                        it,
                                        section,
                                        group,
                                        item,
                                        isHomeCarouselCover,
                                        itemViewFlags,
                                        false,
                                        false,
                                        onClickListener,
                                        onHorizontalPageChange,
                                        isChildViewHolder = true,
                                        sectionViewUsageTracker
                                    )
                                    it.setChildView(childView)
                                    childView.bind(null, section, item)
                                }
                            }

                            item.isStatus -> {
                                // A status from a third-party service always uses the standard
                                // status layout, even when the notes view is enabled in config.
                                if (ConfigManager.getConfig().enableVenetiaNotes && !item.isFromThirdPartyService) {
                                    VenetiaNotesItemView(inflater.context)
                                } else {
                                    inflater.inflate(R.layout.item_status, parent, false) as StatusItemView
                                }
                            }

                            // Video items are matched in order: the party-of-three template first,
                            // then a non-YouTube video with a customizer URL, then an H.264 video
                            // with a poster. A video that matches none of these falls through to
                            // the post branch below.
                            item.isVideo && group?.template == SectionPageTemplates.partyOfThreeTemplate -> {
                                VideoItemView(inflater.context).also {
                                    it.view.tag = item
                                }
                            }

                            item.isVideo && item.videoService != "youtube" && item.customizerVideoUrl != null -> {
                                (StoryboardVideoView(inflater.context))
                            }

                            item.isVideo && (item.h264URL != null) && (item.posterImage != null) -> {
                                AutoplayVideoItemView(inflater.context).also {
                                    it.sectionViewUsageTracker = sectionViewUsageTracker
                                    it.allowAutoPlay = allowH264VideoItemAutoPlay
                                    it.tag = item
                                }
                            }

                            // In tablet mode the attribution view is tagged with the item. In
                            // phone mode the image bleeds only if it fits the area and the area
                            // allows bleeding for this item.
                            item.isImage -> {
                                if (FlipboardManager.instance.isTabletMode) {
                                    (inflater.inflate(R.layout.item_image_tablet, parent, false)
                                            as ImageItemViewTablet).also {
                                        it.findViewById<View>(R.id.attribution).tag = item
                                    }
                                } else {
                                    (inflater.inflate(R.layout.item_image_phone, parent, false)
                                            as ImageItemViewPhone).also {
                                        it.setInverted(itemViewFlags.inverted)
                                        it.setIsFullBleed(ImageItemViewPhone.canShowFullBleed(
                                            item,
                                            itemViewFlags.area.getWidth(isPortrait),
                                            itemViewFlags.area.getHeight(isPortrait)
                                        ) && fullBleed)
                                    }
                                }
                            }

                            // A promoted storyboard gets a view only on phone with the backup
                            // template. Otherwise it is null and ends up as the placeholder at the
                            // end.
                            item.isPromoted && item.refersTo != null && item.refersTo!!.isStoryboardSection -> {
                                if (FlipboardManager.instance.isPhone && group?.template == SectionPageTemplates.backupTemplate) {
                                    StoryboardItemView(inflater.context).also {
                                        it.view.tag = item.refersTo ?: item
                                    }
                                } else {
                                    null
                                }
                            }

                            item.isStoryboardSection -> {
                                if (FlipboardManager.instance.isPhone &&
                                    (isHomeCarouselCover || group?.template == SectionPageTemplates.homeFeedCoverSideBySideTemplate)
                                ) {
                                    // HomeCarouselCoverItemView is PostCoverView under an import
                                    // alias, and StoryboardCoverItemView is StoryboardItemView. So
                                    // only the first item on the page gets a cover view, and later
                                    // items use the same class as the non-phone branch.
                                    if (itemViewFlags.positionInGroup == 0) {
                                        HomeCarouselCoverItemView(inflater.context).also {
                                            it.homeCarouselCover = group?.pageType == Group.PageType.FAVORITE_COVER
                                            it.view.tag = item
                                        }
                                    } else {
                                        StoryboardCoverItemView(inflater.context).also {
                                            it.view.tag = item
                                        }
                                    }
                                } else {
                                    StoryboardItemView(inflater.context).also {
                                        it.view.tag = item
                                    }
                                }
                            }

                            // Phone cover layouts come first. The side-by-side cover template is
                            // checked before the home-carousel case. Numbered sections come next,
                            // and only then the general post views.
                            item.isPost || item.isVideo || item.isPromotedAction -> {
                                when {
                                    FlipboardManager.instance.isPhone
                                            && group?.template == SectionPageTemplates.homeFeedCoverSideBySideTemplate -> {
                                        val pageTrackingItem = group!!
                                        PostCoverView(inflater.context).also {
                                            it.allowAutoPlay = allowH264VideoItemAutoPlay
                                            it.homeCarouselCover = pageTrackingItem.pageType == Group.PageType.FAVORITE_COVER
                                            it.view.tag = item
                                        }
                                    }

                                    FlipboardManager.instance.isPhone && group != null && isHomeCarouselCover -> {
                                        PostCoverView(inflater.context).also {
                                            it.allowAutoPlay = allowH264VideoItemAutoPlay
                                            it.homeCarouselCover = group.pageType == Group.PageType.FAVORITE_COVER
                                            it.view.tag = item
                                        }
                                    }

                                    section.meta.numbered -> {
                                        (inflater.inflate(R.layout.item_post_enumerated, parent, false)
                                                as PostItemEnumeratedView).also {
                                            it.setNumber(itemViewFlags.positionInSection)
                                            it.view.tag = item
                                        }
                                    }

                                    else -> {
                                        // In community sections the item numbered 1 never bleeds.
                                        // This applies to both the required and the allowed
                                        // full-bleed flags.
                                        val dontBleedJustYet = section.isCommunity && itemViewFlags.positionInSection == 1
                                        val mustFullBleed = fullBleed && item.canShowFullBleedImage(
                                            itemViewFlags.area.getWidth(isPortrait),
                                            itemViewFlags.area.getHeight(isPortrait)) && !dontBleedJustYet
                                        (if (FlipboardManager.instance.isPhone) {
                                            PostItemView(inflater.context).also {
                                                it.allowAutoPlay = allowH264VideoItemAutoPlay
                                                val isGalleryPost = item.imageCount >= 12
                                                        && itemViewFlags.itemsOnPage == 1
                                                // The item may bleed only from the top edge across
                                                // the full width, with one item or at least three on
                                                // the page. For example, a two-item template never
                                                // allows it.
                                                it.setCanFullBleed(itemViewFlags.area.getY(isPortrait) == 0F
                                                        && itemViewFlags.area.getWidth(isPortrait) == 1.0F
                                                        && !dontBleedJustYet
                                                        && (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3))

                                                // Gallery posts (12 or more images alone on the
                                                // page) are never forced to bleed, though
                                                // setCanFullBleed above may still allow it.
                                                if (!isGalleryPost && mustFullBleed) {
                                                    it.setMustFullBleed(true)
                                                }
                                                it.setIsGalleryPost(isGalleryPost)
                                                // The topic tag shows only on single-item (or
                                                // zero-item) templates.
                                                it.canShowTopicTag = itemViewFlags.itemsOnPage <= 1
                                            }
                                        } else {
                                            PostTabletItemView(inflater.context).also {
                                                it.mustFullBleed = mustFullBleed
                                                it.oneUp = itemViewFlags.itemsOnPage == 1
                                            }
                                        }).also {
                                            it.view.tag = item
                                        }
                                    }
                                }
                            }

                            item.isAlbum -> {
                                // An album with no sub-items gets no view and becomes the
                                // placeholder below.
                                if (item.items != null && item.items!!.isNotEmpty()) {
                                    (inflater.inflate(R.layout.item_album, parent, false)
                                            as AlbumItemView).also {
                                        it.findViewById<View>(R.id.attribution).tag = item
                                    }
                                } else {
                                    null
                                }
                            }

                            item.isAudio -> {
                                (if (landscapeImage) {
                                    inflater.inflate(R.layout.audio_item_land, parent, false)
                                } else {
                                    inflater.inflate(R.layout.audio_item_core, parent, false)
                                }).let {
                                    val audioView = it as AudioView
                                    audioView.setFullBleedIntoHeader(fullBleed)
                                    audioView.tag = item
                                    audioView
                                }
                            }

                            item.isType("list") -> {
                                inflater.inflate(R.layout.item_list_tablet, parent, false) as ListItemView
                            }

                            item.isSection -> {
                                (if (landscapeImage) {
                                    inflater.inflate(R.layout.section_link_item_land, parent, false)
                                } else {
                                    inflater.inflate(R.layout.section_link_item_core, parent, false)
                                }).let {
                                    val sectionLinkItem = it as SectionLinkItemView
                                    sectionLinkItem.setIsFullBleed(fullBleed)
                                    sectionLinkItem.view.tag = item
                                    sectionLinkItem
                                }
                            }

                            item.isSectionCover -> {
                                CoverSectionViewHolder(inflater.context).also {
                                    it.view.tag = item
                                }
                            }

                            item.isActivityItem -> {
                                (inflater.inflate(R.layout.item_activity, parent, false)
                                        as ActivityItemView).also {
                                    // This changes the caller's flags object too. Marking the
                                    // header opaque before the nested call stops the referred item
                                    // from bleeding. The item must refer to another item, or the
                                    // !! throws.
                                    itemViewFlags.hasOpaqueHeader = true
                                    val childView = createItemView(
                                        inflater,
                                        it,
                                        section,
                                        group,
                                        item.refersTo!!,
                                        isHomeCarouselCover,
                                        itemViewFlags,
                                        false,
                                        false,
                                        onClickListener,
                                        onHorizontalPageChange,
                                        isChildViewHolder = true,
                                        sectionViewUsageTracker
                                    )
                                    it.setChildView(childView)
                                    // Both the wrapper and the child are tagged with the referred
                                    // item, not the activity item itself.
                                    it.view.tag = item.refersTo
                                    childView.view.tag = item.refersTo
                                }
                            }

                            // A native ad whose flint sub-type is "magazine" skips this branch and
                            // falls through to the later checks.
                            item.isNativeAd && item.flintAd?.sub_type != "magazine" -> {
                                (AdItemView2(inflater.context, item.dfpUnifiedNativeAd != null))
                            }

                            item.isMraidAd -> {
                                // The mraid view already exists on the item's ad holder and must
                                // be of this type. It is removed from any earlier parent so it can
                                // be attached to this page.
                                val feedAdView = item.adHolder?.adView!! as MraidAdItemView
                                (feedAdView.view.parent as? ViewGroup)?.removeView(feedAdView.view)
                                feedAdView
                            }

                            item.isMraidAdx -> {
                                // Same reuse as the mraid case, with the reused view marked as
                                // flipping.
                                val feedAdView = item.adHolder?.adView!! as FeedAdItemView
                                feedAdView.flipping = true
                                (feedAdView.view.parent as? ViewGroup)?.removeView(feedAdView.view)
                                feedAdView
                            }
                            item.isRateMe -> {
                                inflater.inflate(R.layout.item_rate_me, parent, false)
                                        as RateMeItemView
                            }

                            item.isVideoAd -> {
                                (inflater.inflate(R.layout.item_video_ad, parent, false) as VideoAdItemView).also {
                                    // On pages with more than one item, the video ad is set to
                                    // blend.
                                    if(itemViewFlags.itemsOnPage > 1) it.setBlend(true)
                                }
                            }

                            else -> {
                                null
                            }
                        }
                    }
                }
            }
            // Any view gets the white selector when inverted, the grey one otherwise. A null
            // result from any branch becomes a plain flagged-item placeholder with no selector, so
            // the function never returns null.
            return itemView?.let {
                if (itemViewFlags.inverted) {
                    it.view.setBackgroundResource(R.drawable.rich_item_white_selector)
                } else {
                    it.view.setBackgroundResource(R.drawable.rich_item_grey_selector)
                }
                itemView
            } ?: PlaceholderItemView(inflater.context, parent, R.layout.flagged_item)
        }
    }
}
