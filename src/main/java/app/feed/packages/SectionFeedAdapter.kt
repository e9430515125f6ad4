/*
 * Builds and maintains the row list behind a section feed's RecyclerView. Feed items arrive
 * through addItem and become rows in one ArrayList: headers, single items, carousels, group
 * headers and footers, and spacers. Each row's ViewType ordinal picks the holder that
 * onCreateViewHolder builds. Magazine covers and, in the home carousel, the first few items are
 * held back until the next item or finishLoad settles their form. Ads come later:
 * getBrandSafetyData and getBrandSafetySourceUrls read the rows around the next ad spot,
 * findAdInsertIndex picks that spot, and tryPlaceAd inserts the ad rows and drops the rows the ad
 * manager names, while the inner DividerDecoration reads the same list to size and paint dividers.
 */
package app.feed.packages

import ads.reporting.AdHelper
import ads.reporting.BrandSafetyTargetingKeys
import ads.reporting.destroyNativeAds
import ads.reporting.isBrandSafetyAd
import ads.reporting.isMraid300x250
import ads.reporting.isMraid300x600
import ads.reporting.isMraid360x470
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import app.ads2.ActionHandler
import app.feed.data.AuthorCore
import app.feed.data.FeedItem2
import app.feed.data.FeedItemCore
import app.feed.data.GroupFeedItem
import app.feed.data.SectionCoverItem
import app.feed.data.SectionItem as SectionFeedItem
import app.feed.text.UiUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.item.ComposeViewHolder
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.model.toValidImage
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.Section
import flipboard.space.SectionFragment
import flipboard.util.FlipLog
import app.math.RxUtils

/** The section page's name for the feed adapter. */
typealias PackageAdapter = SectionFeedAdapter

/**
 * An Adapter that can populate a RecyclerView with packages.
 */
class SectionFeedAdapter(
    private val context: Context,
    private val layoutManager: LinearLayoutManager,
    private val adManager: AdManager2,
    private val section: Section,
    private val parentSection: Section?,
    private val subsections: List<ValidSectionLink>?,
    private val subsectionsBarState: SectionFragment.SubsectionsBarState?,
    private val actionHandler: ActionHandler,
    private val adEventHandler: SectionPage.AdListener2,
    private val nglFeedConfig: NglFeedConfig?,
    private val isInHomeCarousel: Boolean,
    private val recyclerViewWidth: Int,
    private val recyclerViewHeight: Int,
    private val sectionViewUsageTracker: SectionUsageTracker
) : RecyclerView.Adapter<PackageItemViewHolder>() {
    /**
     * Magazine cover that addItem holds until the next item arrives or finishLoad runs, so the
     * cover can be compared with the item that follows it.
     */
    private var pendingItem: SectionCoverItem<FeedItem>? = null
    /**
     * Set by addItem to whether the held cover's main item has the same id as the item that
     * followed it; createItemRow passes it to PackageItemFactory for every row until addItem sets
     * it again.
     */
    private var hasMainItem = false
    private val dividerDecoration = DividerDecoration()
    /**
     * Rows in adapter order. Every position used by the RecyclerView, the layout manager and the
     * divider decoration is an index into this list, so each change to it is paired with a notify
     * call.
     */
    private val items = ArrayList<PackageItem>()
    /**
     * Home carousel only: the first items, held so that up to three of them can share one
     * ItemListPackage row.
     */
    private val pendingItems = ArrayList<FeedItem2<FeedItem>>()
    /**
     * Stays true until the first home-carousel batch is settled, either packed into one row or
     * flushed one item per row; reset sets it back to true.
     */
    private var isCollecting = true
    /**
     * Row index where the first non-cover item landed, or -1 until then; numbering of the first
     * ten items counts from this row.
     */
    private var firstItemIndex = -1
    /**
     * Thick divider height in pixels. It is used for the band under a row, for the band above
     * ungrouped rows, and is subtracted from the view height for carousel content.
     */
    private val thickDividerHeight = context.resources.getDimensionPixelSize(R.dimen.package_divider_height_thick)

    /**
     * Snapshot copy, so later changes to the feed do not show in it, unlike the live list that
     * items() returns.
     */
    fun getItemsCopy(): List<PackageItem> {
        return items.toList()
    }

    fun getThickDividerHeight(): Int = thickDividerHeight

    /**
     * The enum ordinal serves as the view type id, and onCreateViewHolder turns it back with
     * ViewType.entries, so both must use the same enum.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType.ordinal
    }

    /**
     * Places one loaded ad. It first checks that enough rows have passed since the last ad, then
     * asks findAdInsertIndex for a spot. It inserts an optional spacer, the ad row, an optional
     * companion row and an optional spacer, and finally removes the ad rows the manager reports.
     * When the feed is too short or no spot exists, nothing changes; only in the no-spot case, and
     * only for a brand safety ad with brand safety on, does notifyBrandSafetyAdDropped run.
     */
    fun tryPlaceAd(
        adHolder: AdManager.PendingAd,
        currentFirstVisibleItemIndex: Int,
        lastShownItemIndex: Int,
        floatingViewCoordinator: FloatingViewCoordinator,
        notifyBrandSafetyAdDropped: () -> Unit
    ) {
        val lastPlacedAdIndex = adManager.getLastPlacedAdIndex()
        val minItemsToShowAd = adHolder.ad.min_items_before_shown

        // size counts every row, headers and spacers included. Example: last ad at row 10,
        // min_items_before_shown 5 and 14 rows give 15 > 14, so the ad waits for more rows.
        val size = items.size
        val ad = adHolder.ad
        if (log.isEnabled) {
            log.d("[${section.displayTitle}] trying to place ad (lastPlacedAdIndex = $lastPlacedAdIndex, lastShownItemIndex = $lastShownItemIndex, minItemsBeforeShown = $minItemsToShowAd, size = $size)")
        }

        // check if the last ad was placed far enough from this one
        if (lastPlacedAdIndex + minItemsToShowAd > size) {
            if (log.isEnabled) {
                log.d("[${section.displayTitle}] not enough items in feed to place ad")
            }
            return
        }

        // findAdInsertIndex counts against the manager's per-section minimum, while the check
        // above and the collapse percent below use the ad's own min_items_before_shown.
        val insertAtIndex = findAdInsertIndex(lastShownItemIndex, ad)
        if (insertAtIndex == -1) {
            // A brand safety ad only fits rows that getBrandSafetyData marked as in range, so -1
            // here means its range has passed and the caller is told of the drop. Any other ad
            // just returns and can be tried again later.
            if (AdHelper.isBrandSafetyEnabled()) {
                if (ad.isBrandSafetyAd()) {
                    if (log.isEnabled) {
                        log.d("Brand Safety ad can't not be placed, as next insert index ${lastShownItemIndex + 1} has past the ad insertion range")
                    }
                    notifyBrandSafetyAdDropped()
                    return
                }
            }
            return
        }
        // The insert index is always one past a found row, so a row above exists. The row below is
        // null when the ad goes at the very end.
        val itemAbove = items[insertAtIndex - 1]
        val itemBelow = items.getOrNull(insertAtIndex)

        // Find the number of displayed items since the last ad was placed.
        val countItemsSinceLast = items
            .subList(lastPlacedAdIndex.coerceAtLeast(0), insertAtIndex)
            .sumOf { it.itemCount() }

        // createAdRow picks the row class from the ad's kind. An invalid or unsupported ad still
        // gets a NoAdItem row, which takes a position but shows nothing.
        val nativeAdItem = createAdRow(adHolder)
        // Example: 7 counted items since the last ad and a minimum of 5 give 2.
        nativeAdItem.setCollapsePercent(countItemsSinceLast - minItemsToShowAd)

        adManager.onAdPlaced()

        // currentIndex moves forward as each row goes in, so every notifyItemInserted reports that
        // row's final position.
        var currentIndex = insertAtIndex
        // Add spacing before the ad
        if (itemAbove.isSelectable() && nativeAdItem.isSelectable()) {
            // Same rule as addRow: two selectable rows never touch, and a CarouselSpacer goes
            // between them.
            items.add(currentIndex, CarouselSpacer())
            notifyItemInserted(currentIndex)
            currentIndex++
        }

        // Add the ad
        items.add(currentIndex, nativeAdItem)
        notifyItemInserted(currentIndex)
        if (log.isEnabled) {
            log.d("[${section.displayTitle}] + $currentIndex (${nativeAdItem.javaClass.simpleName} - ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${ad.item?.type} | content item type: ${ad.item?.refersTo?.type})")
        }
        // Tracks the lowest ad row, so the trailing spacer test looks at the companion when there
        // is one.
        var lastAdItem: PackageItem = nativeAdItem
        currentIndex++

        // Add the companion ad, if present
        val companionAd = ad.dfp_companion_ad
        // The companion is a PendingAd of its own; it gets its own row class from createAdRow and
        // sits directly under the main ad.
        if (companionAd != null) {
            val companionNativeAdItem = createAdRow(companionAd)
            items.add(currentIndex, companionNativeAdItem)
            if (log.isEnabled) {
                log.d("[${section.displayTitle}] + $currentIndex (${companionNativeAdItem.javaClass.simpleName} - ad type: ${companionAd.ad.ad_type} / ${companionAd.ad.sub_type} | item type: ${companionAd.ad.item?.type} | content item type: ${companionAd.ad.item?.refersTo?.type})")
            }
            notifyItemInserted(currentIndex)
            lastAdItem = companionNativeAdItem
            currentIndex++
        }

        // Add spacing after the ad
        if (lastAdItem.isSelectable() && itemBelow != null && itemBelow.isSelectable()) {
            // No index increment here, because nothing else is inserted after this spacer.
            items.add(currentIndex, CarouselSpacer())
            notifyItemInserted(currentIndex)
        }

        // Remove the ads the ad manager reports for removal
        val removeLastAdIndices = adManager.getAdIndicesToRemove(currentFirstVisibleItemIndex)
        // The indices are read after the new rows are in, so they refer to the list as it is now.
        // Each listed ad row has its native ads destroyed before removeItemsAt drops the rows
        // together with a spacer directly above them.
        if (removeLastAdIndices.isNotEmpty()) {
            removeLastAdIndices
                .map { items[it] }
                .filterIsInstance<AdItem<AdManager.PendingAd>>()
                .forEach {
                    // The coordinator receives the removed ad's position value before the ad's
                    // views are released.
                    floatingViewCoordinator.setCollapsePercent(it.item.ad.position)
                    destroyNativeAds(it.item)
                }
            removeItemsAt(removeLastAdIndices)
        }
    }

    /**
     * Clear all data from the adapter.
     */
    fun reset() {
        // Every field that addItem and addItemWithHeaders read goes back to its start value, so
        // the next addItem builds headers again as for an empty feed. The decoration also forgets
        // its recorded positions, since they no longer match any row.
        items.clear()
        pendingItems.clear()
        isCollecting = true
        pendingItem = null
        hasMainItem = false
        firstItemIndex = -1
        dividerDecoration.clearDrawnPositions()
        notifyDataSetChanged()
    }

    /**
     * Linear scan that matches single-item rows on their item and multi-item rows on any of their
     * items. Header, spacer, ad and hidden rows never match, and -1 means no row holds the id.
     */
    fun indexOfItem(itemId: String): Int {
        for ((index, item) in items.withIndex()) {
            when (item) {
                is ListItem<*> -> if (item.item.id == itemId) return index
                is MultiItemPackage -> {
                    // A package matches when any of its items does; return the package index.
                    item.items.firstOrNull { it.id == itemId }?.let { return index }
                }
                else -> Unit
            }
        }
        return -1
    }

    /**
     * Walks the rows from the last placed ad downward, adding up each row's item count. It returns
     * the index just below the first selectable row that has reached the section minimum, is not
     * inside a collapsible group, lies below what the user has seen and, for a brand safety ad, is
     * marked in range. Example: last ad at row 4, minimum 3, one item per row and rows 4 to 6
     * selectable: the count reaches 3 at row 6, so it returns 7 if 7 is past lastShownItemIndex.
     * Returns -1 when no row qualifies.
     */
    private fun findAdInsertIndex(lastShownItemIndex: Int, ad: Ad? = null): Int {
        // Only changes the log text. A null ad means the call comes from the brand safety lookups,
        // before any ad exists.
        val clueText = if (ad != null) "Placing Ad" else "Requesting Ad"
        val lastPlacedAdIndex = adManager.getLastPlacedAdIndex()
        val minItemsToShowAd = adManager.getMinItemsBeforeAd(section.sectionId)
        var itemsSinceLast = 0
        // itemCount is the adapter's row count, so the loop runs from the last ad row to the end
        // of the feed.
        for (currentIndex in lastPlacedAdIndex.coerceAtLeast(0) until itemCount) {
            val currentItem = items[currentIndex]
            // The count is added before the type check, so rows that are not selectable still add
            // their items to the total.
            itemsSinceLast += currentItem.itemCount()
            when (currentItem) {
                is Selectable -> {
                    if (itemsSinceLast < minItemsToShowAd) {
                        if (log.isEnabled) {
                            log.d("[${section.displayTitle}] [$clueText] found ad safe item at $currentIndex, current count: $itemsSinceLast")
                        }
                        continue
                    }

                    val insertBelowIndex = currentIndex + 1
                    val nextItem = items.getOrNull(insertBelowIndex)

                    // When this row and the next are both collapsible spacers, the gap between
                    // them lies inside a group and cannot take an ad.
                    if (currentItem is CarouselSpacerCollapsible && currentItem.isCollapsible()
                        && nextItem is CarouselSpacerCollapsible && nextItem.isCollapsible()) {
                        // Ended up in a range where ads cannot be inserted
                        if (log.isEnabled) {
                            log.d("[${section.displayTitle}] [$clueText] found ad safe item at $currentIndex, cannot place ad at $insertBelowIndex because it's inside a group")
                        }
                        continue
                    }

                    // Do not place an ad above items the user has already seen.
                    if (insertBelowIndex <= lastShownItemIndex) {
                        if (log.isEnabled) {
                            log.d("[${section.displayTitle}] [$clueText] found ad safe item at $currentIndex, cannot place ad at $insertBelowIndex because user has seen up to $lastShownItemIndex")
                        }
                        continue
                    }

                    // isInAdInsertionRange is set to true only by getBrandSafetyData, so that
                    // lookup must run before a brand safety ad is placed or no row will qualify.
                    if (AdHelper.isBrandSafetyEnabled()) {
                        if (ad != null && ad.isBrandSafetyAd() && !currentItem.isInAdInsertionRange) {
                            if (log.isEnabled) {
                                log.d("[${section.displayTitle}] [$clueText] found ad safe item at $currentIndex, cannot place ad at $insertBelowIndex because it is outside of ad insertion range")
                            }
                            continue
                        }
                    }

                    if (log.isEnabled) {
                        log.d("[${section.displayTitle}] [$clueText] found ad safe item at $currentIndex, current count: $itemsSinceLast (now eligible to place ad at $insertBelowIndex)")
                    }
                    return insertBelowIndex
                }
                else -> {
                    continue
                }
            }
        }
        return -1
    }

    /**
     * Starts at the row above the next ad spot and visits each AdItemMarker row that is not inside
     * a collapsible group. It marks each such row as in ad insertion range and gathers brand
     * safety tags, keywords, adjacent topics and source URLs from that row's items and from the
     * next marker row below. Once numBrandSafetyItems rows are in range it returns the gathered
     * keys. If the feed ends first it returns null, though the rows marked so far stay marked.
     */
    fun getBrandSafetyData(lastShownItemIndex: Int): BrandSafetyTargetingKeys? {
        var itemsInRange = 0
        // Linked hash sets drop duplicates across rows while keeping the order in which items were
        // met.
        val brandSafetyTags = LinkedHashSet<String>()
        val brandSafetyKeywords = LinkedHashSet<String>()
        val brandSafetyAdjacentTopics = LinkedHashSet<String>()
        val brandSafetyContentUrls = LinkedHashSet<String>()
        val numBrandSafetyItems = AdHelper.numBrandSafetyItems()
        // Taken from the first item in a marked row that has a source URL; items of the row below
        // never set it.
        var brandSafetyContentUrl: String? = null
        // Stays null unless that first item with a URL also carries tags; it then says whether
        // those tags include b:clean.
        var isClean: Boolean? = null
        // Called without an ad, so no range test applies and the spot depends only on counts,
        // groups and what the user has seen.
        val insertIndex = findAdInsertIndex(lastShownItemIndex)
        if (log.isEnabled) {
            log.d(" >>> Brand Safety: Next Ad insert index starts at $insertIndex")
        }
        for (currentIndex in (insertIndex - 1).coerceAtLeast(0) until itemCount) {
            val currentItem = items[currentIndex]
            if (currentItem is AdItemMarker) {
                // find the next item that can be next to an ad
                var belowIndex = currentIndex
                // The row below is the next AdItemMarker, skipping any spacers and other rows in
                // between; it is null when no marker follows.
                var belowItem: PackageItem?
                do {
                    belowIndex++
                    belowItem = items.getOrNull(belowIndex)
                } while (belowItem != null && belowItem !is AdItemMarker)
                // Same group test as findAdInsertIndex, but made against the next marker row
                // rather than the next row.
                if (!(currentItem is CarouselSpacerCollapsible
                        && currentItem.isCollapsible()
                        && belowItem is CarouselSpacerCollapsible
                        && belowItem.isCollapsible())
                ) {
                    itemsInRange++
                    (currentItem as Selectable).isInAdInsertionRange = true
                    currentItem.forEachItem(3) { item ->
                        brandSafetyTags.addAll(item.payload.brandSafetyTags)
                        brandSafetyKeywords.addAll(item.payload.brandSafetyKeywords)
                        brandSafetyAdjacentTopics.addAll(item.payload.brandSafetyAdjacentTopics)
                        if (item.payload.sourceURL != null && brandSafetyContentUrl == null) {
                            brandSafetyContentUrl = item.payload.sourceURL
                            if (item.payload.brandSafetyTags.isNotEmpty()) {
                                isClean = item.payload.brandSafetyTags.contains("b:clean")
                            }
                        }
                        RxUtils.addIfNotNull(brandSafetyContentUrls, item.payload.sourceURL)

                        if (log.isEnabled) {
                            log.d(" >>> Brand Safety item at $currentIndex: [${item.payload.strippedTitle}], tags ${item.payload.brandSafetyTags}, keywords ${item.payload.brandSafetyKeywords}, adjacent topics ${item.payload.brandSafetyAdjacentTopics}, content url ${item.payload.sourceURL}")
                        }
                    }
                    // The next marker's items feed the sets too, so the row just past the current
                    // one also shapes the keys; it is not counted or marked at this step.
                    belowItem?.forEachItem(3) { item ->
                        brandSafetyTags.addAll(item.payload.brandSafetyTags)
                        brandSafetyKeywords.addAll(item.payload.brandSafetyKeywords)
                        brandSafetyAdjacentTopics.addAll(item.payload.brandSafetyAdjacentTopics)
                        RxUtils.addIfNotNull(brandSafetyContentUrls, item.payload.sourceURL)

                        if (itemsInRange == numBrandSafetyItems) {
                            if (log.isEnabled) {
                                log.d(" >>> Brand Safety item at ${currentIndex + 1}: [${item.payload.strippedTitle}], tags ${item.payload.brandSafetyTags}, keywords ${item.payload.brandSafetyKeywords}, adjacent topics ${item.payload.brandSafetyAdjacentTopics}, content url ${item.payload.sourceURL}")
                            }
                        }
                    }
                }
            }
            // The count check runs after every visited row, marker or not, so the loop stops as
            // soon as the target is reached. Example: with numBrandSafetyItems 2, the second
            // marked row ends the loop.
            if (itemsInRange >= numBrandSafetyItems) {
                if (log.isEnabled) {
                    log.d(" >>> Brand Safety: Next Ad insert index ends at ${currentIndex + 1}")
                }
                return BrandSafetyTargetingKeys(
                    brandSafetyTags,
                    brandSafetyKeywords,
                    brandSafetyAdjacentTopics,
                    brandSafetyContentUrls,
                    brandSafetyContentUrl,
                    isClean
                )
            }
        }
        return null
    }

    /**
     * Appends the rows for one item. While the feed is still empty, it first adds the headers that
     * come before it: an optional sponsor header, then either a cover (for channel or magazine
     * feeds without a parent section) or a section header. All added rows are counted and reported
     * with one notifyItemRangeInserted starting at the old size.
     */
    private fun addItemWithHeaders(item: FeedItem2<FeedItem>) {
        var insertCount = 0
        val oldCount = items.size
        if (oldCount == 0) insertCount += addSponsorHeader(section)

        val insertChannelHeader = oldCount == 0 && nglFeedConfig != null
        // A magazine feed gets a built cover only when its first item is not already a cover.
        val insertMagazineHeader = oldCount == 0 && section.isMagazine && item !is SectionCoverItem

        if (parentSection == null && (insertChannelHeader || insertMagazineHeader)) {
            val headerImage = nglFeedConfig?.headerImageURL?.let {
                ValidImage.create(null, null, it)
            }
            val headerAuthorLink = nglFeedConfig?.headerAuthorRemoteId?.let {
                ValidSectionLink(it)
            }
            val headerAuthorImage = nglFeedConfig?.headerAuthorAvatarURL?.let {
                ValidImage.create(null, it)
            }
            // The item's own cover keeps each of its values wherever the feed config gives none.
            if (item is SectionCoverItem) {
                val copy = item.copy(
                    image = headerImage ?: item.image,
                    description = nglFeedConfig?.headerDescription ?: item.description,
                    author = item.author.copy(
                        authorDisplayName = nglFeedConfig?.headerAuthorName ?: item.authorName,
                        authorSectionLink = headerAuthorLink ?: item.authorSectionLink,
                        authorImage = headerAuthorImage ?: item.authorImage
                    )
                )
                insertCount += addRowsForItem(items, copy)
            } else {
                val authorName = nglFeedConfig?.headerAuthorName ?: section.authorDisplayName
                // No cover came in, so one is built from the section and the config, and the
                // item's rows follow it.
                val itemCore = FeedItemCore(
                    "synthetic-section-cover",
                    null,
                    FeedItem().apply {
                        type = "synthetic-section-cover"
                        authorDisplayName = authorName
                    },
                    null,
                    false,
                    null,
                    null,
                    "default",
                    null,
                    null,
                    null,
                    false
                )
                val sourceItem = SectionCoverItem(
                    itemCore,
                    section.sectionId,
                    section.displayTitle ?: "",
                    headerImage,
                    null,
                    nglFeedConfig?.headerDescription ?: section.info.description,
                    AuthorCore(
                        authorName,
                        headerAuthorLink ?: section.authorId?.let {
                            // Without a config author link, the author's link is built from the
                            // section's author id and service.
                            ValidSectionLink(Section.remoteIdForUser(it, section.service))
                        },
                        headerAuthorImage ?: section.meta.authorImage?.toValidImage(),
                        section.meta.authorUsername
                    )
                )
                insertCount += addRowsForItem(items, sourceItem)
                insertCount += addRowsForItem(items, item)
            }
        } else {
            // Home carousel feeds get no section header, and a child section shows its parent's
            // header.
            if (oldCount == 0 && !isInHomeCarousel) {
                insertCount += addSectionHeader(parentSection ?: section)
            }
            insertCount += addRowsForItem(items, item)
        }

        if (insertCount > 0) {
            notifyItemRangeInserted(oldCount, insertCount)
        }
    }

    /**
     * Turns one item into rows and returns how many it added. A group that is not recommended
     * becomes one of three things: a carousel (carousel style with more than one section item), a
     * single package (one section item in an edition), or an optional header, one row per shown
     * item and an optional footer. Any other item becomes one row, whose size and number may come
     * from the first-ten numbering rule.
     */
    private fun addRowsForItem(destination: MutableList<PackageItem>, item: FeedItem2<FeedItem>): Int {
        var insertCount = 0
        // A recommended group skips all of this and is handled as one plain item in the else
        // branch.
        if (item is GroupFeedItem && !item.isRecommended()) {
            val carouselItems = item.items.filterIsInstance<SectionFeedItem<FeedItem>>()
            if (carouselItems.size > 1 && item.style == "carousel") {
                val carousel = CarouselPackage(item, carouselItems)
                destination.add(carousel)
                insertCount++
            } else if (carouselItems.size == 1 && section.isEdition) {
                destination.add(SingleItemPackage(item, carouselItems.first()))
                insertCount++
            } else {
                if (!item.title.isNullOrBlank()) {
                    val groupHeader = GroupHeaderItem(item)
                    log.d("[${section.displayTitle}] + ${destination.size} (GroupHeader: ${item.title})")
                    destination.add(groupHeader)
                    insertCount++
                }
                // number advances only for rows actually created, so hidden items and null rows
                // leave no gaps in the numbering.
                val isNumbered = item.isNumbered
                var number = 1
                item.items.forEachIndexed { itemIndex, feedItem ->
                    if (!section.shouldHideItem(feedItem.payload)) {
                        // Size order: the item's own size, then the group's, then Large for the
                        // first item and Small for the rest.
                        val feedItemSize = feedItem.imageSize ?: item.imageSize
                            ?: if (itemIndex == 0) {
                                // the first item of a group defaults to large
                                FeedItem2.ItemSize.Large
                            } else {
                                FeedItem2.ItemSize.Small
                            }
                        val itemRow = createItemRow(
                            size = feedItemSize,
                            item = feedItem,
                            groupItem = item,
                            number = if (isNumbered) number else null
                        )
                        itemRow?.let {
                            log.d("[${section.displayTitle}] + ${destination.size} (${it::class.java.simpleName}${if (it is ListItem<*>) ": ${it.item.type}" else ""})")
                            addRow(it)
                            insertCount++
                            number++
                        }
                    }
                }
                if (item.footer != null) {
                    destination.add(GroupFooterItem(item))
                    insertCount++
                }
            }
        } else {
            // Covers never start the numbering.
            if (firstItemIndex == -1 && item !is SectionCoverItem) {
                firstItemIndex = destination.size
            }
            val shouldNumberFirst10Items = nglFeedConfig?.numberFirst10Items == true
            val shouldNumber =
                shouldNumberFirst10Items && firstItemIndex != -1 && destination.size < firstItemIndex + 10
            // Example: first item at row 2 gives number 1 there and number 10 at row 11; rows from
            // 12 on get no number. The number comes from row positions, so any spacer rows in
            // between count as well.
            val number = if (shouldNumber) destination.size + 1 - firstItemIndex else null
            // With numbering on, numbered rows are Large and later rows Small, whatever the item
            // asks for; otherwise the row takes the item's size, or Undefined.
            val feedItemSize = when {
                shouldNumberFirst10Items -> {
                    if (shouldNumber) {
                        FeedItem2.ItemSize.Large
                    } else {
                        FeedItem2.ItemSize.Small
                    }
                }
                else -> item.imageSize ?: FeedItem2.ItemSize.Undefined
            }
            val itemRow = createItemRow(
                size = feedItemSize,
                item = item,
                groupItem = null,
                number = number
            )
            itemRow?.let {
                log.d("[${section.displayTitle}] + ${destination.size} (${it::class.java.simpleName}${if (it is ListItem<*>) ": ${it.item.type}" else ""})")
                addRow(it)
                insertCount++
            }
        }
        return insertCount
    }

    /**
     * Adds at most one header row, checked in order: profile, topic (or topic-like without a
     * hidden header), community. It returns 1 or 0 for the caller's count and sends no notify of
     * its own.
     */
    private fun addSectionHeader(section: Section): Int {
        return when {
            section.isProfile -> {
                log.d("[${section.displayTitle}] + ${items.size} (ProfileFeedHeader)")
                addRow(ProfileHeaderItem())
                1
            }
            section.isTopic || (section.isTopicLike && !section.hidesTopicHeader) -> {
                log.d("[${section.displayTitle}] + ${items.size} (TopicFeedHeader)")
                addRow(TopicFeedHeaderItem(parentSection, subsections))
                1
            }
            section.isCommunity -> {
                log.d("[${section.displayTitle}] + ${items.size} (CommunityFeedHeader)")
                addRow(CommunityHeaderItem())
                1
            }
            else -> 0
        }
    }

    /**
     * Adds a sponsor row only when the section has a sponsored author with a non-blank name. It
     * returns the count for the caller, which does the notifying.
     */
    private fun addSponsorHeader(section: Section): Int {
        val sponsor = section.meta.sponsoredAuthor ?: return 0
        val sponsorName = sponsor.authorDisplayName ?: return 0
        if (sponsorName.isNotBlank()) {
            log.d("[${section.displayTitle}] + ${items.size} (SponsorHeader)")
            addRow(SponsorHeaderItem(sponsorName, sponsor.authorImage?.toValidImage()))
            return 1
        } else {
            return 0
        }
    }

    /**
     * Returns null for cover items in the home carousel and otherwise leaves the row type to
     * PackageItemFactory, passing the current hasMainItem. Callers treat null as no row.
     */
    private fun createItemRow(
        size: FeedItem2.ItemSize,
        item: FeedItem2<FeedItem>,
        groupItem: GroupFeedItem<FeedItem>? = null,
        number: Int? = null
    ): PackageItem? {
        return if (isInHomeCarousel && item is SectionCoverItem) {
            // cover items are skipped in the home carousel
            null
        } else {
            PackageItemFactory.create(
                size,
                item,
                section,
                parentSection,
                nglFeedConfig,
                recyclerViewWidth,
                recyclerViewHeight,
                groupItem,
                number,
                hasMainItem
            )
        }
    }

    /**
     * Returns the first feed item among the visible rows, taken from a single-item row or as the
     * first item of a multi-item row. Positions are clamped, so a layout without visible rows
     * still reads row 0.
     */
    fun getVisibleItem(): FeedItem2<FeedItem>? {
        if (itemCount <= 0) {
            return null
        }

        val firstVisible = layoutManager.findFirstVisibleItemPosition().coerceIn(0, itemCount - 1)
        val lastVisible = layoutManager.findLastVisibleItemPosition().coerceIn(0, itemCount - 1)
        for (item in items.subList(firstVisible, lastVisible + 1)) {
            when (item) {
                is ListItem<*> -> return item.item
                is MultiItemPackage -> return item.items.firstOrNull()
            }
        }
        return null
    }

    /**
     * Rows fully in view, widened by extraItemsThreshold on both sides and clamped to the list.
     * Example: fully visible rows 3 to 5 with threshold 2 give rows 1 to 7. The result is a
     * subList view over the live list.
     */
    fun getVisibleRows(extraItemsThreshold: Int = 0): List<PackageItem> = if (itemCount == 0) {
        emptyList()
    } else {
        val min = (layoutManager.findFirstCompletelyVisibleItemPosition()
            - extraItemsThreshold).coerceIn(0, itemCount - 1)
        val max = (layoutManager.findLastCompletelyVisibleItemPosition()
            + extraItemsThreshold).coerceIn(0, itemCount - 1)
        items.subList(min, max + 1)
    }

    fun getDividerDecoration(): DividerDecoration = dividerDecoration

    override fun getItemCount(): Int = items.size

    /**
     * Collects the source URLs of the feed items in marker rows, from the row above the next ad
     * spot to the end, and keeps the last numBrandSafetyItems of them. Example: with 3 and URLs a
     * to e found, the result is c, d, e.
     */
    fun getBrandSafetySourceUrls(lastShownItemIndex: Int): List<String> {
        val numBrandSafetySourceUrlsToSend = AdHelper.numBrandSafetyItems()
        val insertIndex = findAdInsertIndex(lastShownItemIndex)
        val brandSafetyItems = items
            .subList((insertIndex - 1).coerceAtLeast(0), items.size)
            .flatMap {
                when (it) {
                    is AdItemMarker -> when (it) {
                        is MultiItemPackage -> it.items
                        is ListItem<*> -> listOf(it.item)
                        is AdStoryboardItem -> listOf(it.referredItem.toValidItem())
                        else -> emptyList()
                    }
                    else -> emptyList()
                }
            }
            .mapNotNull { it?.payload?.sourceURL }

        return brandSafetyItems.takeLast(numBrandSafetySourceUrlsToSend)
    }

    /**
     * Entry point for each loaded item; items the section hides and home-carousel covers are
     * dropped. Outside the home carousel, or once its first batch is settled, a magazine cover is
     * held in pendingItem and written just before the next item, and other items go straight in.
     * In the home carousel the first items are collected: an item that ItemListPackage cannot
     * include flushes the batch as single rows, and a third includable item packs all three into
     * one row.
     */
    fun addItem(item: FeedItem2<FeedItem>) {
        if (section.shouldHideItem(item.payload)) return
        if (isInHomeCarousel && item is SectionCoverItem) return

        if (!isInHomeCarousel || !isCollecting || pendingItems.size >= 3) {
            if (section.isMagazine && item is SectionCoverItem) {
                pendingItem = item
            } else {
                pendingItem?.let {
                    val cover = it
                    // Set before the cover is added, so the factory sees the same value for the
                    // cover and for this item.
                    hasMainItem = cover.payload.mainItem?.id == item.id
                    addItemWithHeaders(cover)
                }
                pendingItem = null
                addItemWithHeaders(item)
            }
        } else {
            pendingItems.add(item)
            // The item just collected is included in the flush, so nothing is lost when the batch
            // breaks up.
            if (!ItemListPackage.canInclude(item)) {
                pendingItems.forEach { addItemWithHeaders(it) }
                pendingItems.clear()
                isCollecting = false
            } else if (pendingItems.size == 3) {
                val itemCount = items.size
                addRow(ItemListPackage(pendingItems.toList()))
                notifyItemInserted(itemCount)
                isCollecting = false
                pendingItems.clear()
            }
        }
    }

    /**
     * Insert the given [item] at [index].
     */
    fun insertItem(item: FeedItem2<FeedItem>, index: Int) {
        // Inserts one row at the given position without headers, spacers or numbering. Size
        // defaults to Large, and a null row (a home-carousel cover) inserts nothing.
        val size = item.imageSize ?: FeedItem2.ItemSize.Large
        val newItem = createItemRow(size, item, null, null) ?: return
        items.add(index, newItem)
        notifyItemInserted(index)
        log.debug("Successfully inserted an item at $index.")
    }

    /**
     * Flushes what addItem still holds: the pending cover first, then the carousel batch as single
     * rows. An empty feed then gets its section header, and the actions row goes in last, after
     * every other row.
     */
    fun finishLoad() {
        pendingItem?.let { addItemWithHeaders(it) }
        pendingItem = null
        if (pendingItems.isNotEmpty()) {
            pendingItems.forEach { addItemWithHeaders(it) }
            pendingItems.clear()
        }
        if (items.size == 0 && !isInHomeCarousel) {
            val itemsInserted = addSectionHeader(parentSection ?: section)
            if (itemsInserted > 0) notifyItemInserted(0)
        }
        addActionsItem()
    }

    /**
     * Replace any ListItems that match [itemToHide], or that the section hides, with HiddenItems.
     */
    fun replaceItemWithHidden(
        messageResId: Int,
        itemToHide: FeedItem? = null
    ) {
        // Rows are swapped in place, so positions and the list size stay the same and
        // notifyItemChanged is enough. With itemToHide null, only the section's rules decide.
        items.forEachIndexed { i, item ->
            if (item is ListItem<*>) {
                val itemFeedItem = item.item.payload
                if (itemFeedItem == itemToHide || section.shouldHideItem(itemFeedItem)) {
                    items[i] = HiddenItem(item, messageResId)
                    notifyItemChanged(i)
                }
            }
        }
    }

    fun restoreHiddenItems() {
        // A hidden row comes back when the section's rules no longer hide its item. Only the rules
        // are checked, so rows hidden for a single item through onItemHidden come back too.
        if (section.canRestoreHiddenItems) {
            items.forEachIndexed { i, item ->
                if (item is HiddenItem) {
                    val originalItem = item.originalItem
                    if (!section.shouldHideItem(originalItem.item.payload)) {
                        items[i] = originalItem
                        notifyItemChanged(i)
                    }
                }
            }
        }
    }

    /**
     * Binding also triggers loading more: when the row's count comes within five of the last index
     * of section.items, more items are requested. Example: 40 section items and a count of 34 give
     * 39 >= 39.
     */
    override fun onBindViewHolder(holder: PackageItemViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item, section)

        val count: Int? = when (item) {
            is ListItem<*> -> item.item.count
            is CarouselPackage -> item.item.count
            else -> null
        }
        if (count != null && count + 5 >= section.items.size - 1) {
            actionHandler.loadMore()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageItemViewHolder {
        // Carousel-style content gets the view height less one thick divider.
        val carouselContentHeight = recyclerViewHeight - thickDividerHeight
        // This when must name every ViewType, so adding a value means adding its holder here and a
        // branch in isFeedContent.
        return when (ViewType.entries[viewType]) {
            ViewType.DIVIDER -> DividerViewHolder(parent)
            ViewType.PACKAGE_SPACER -> PackageSpacerViewHolder(parent)
            ViewType.HIDDEN_ITEM -> HiddenItemViewHolder(parent, actionHandler)
            ViewType.SEE_MORE -> SeeMoreViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_MAGAZINE -> MagazineHeaderViewHolder(
                parent,
                actionHandler
            )
            ViewType.FEED_HEADER_PACKAGE -> PackageHeaderViewHolder(
                parent,
                actionHandler
            )
            ViewType.FEED_HEADER_PACKAGE_CONDENSED -> PackageHeaderCondensedViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PROFILE -> ProfileHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_TOPIC -> TopicHeaderViewHolder(
                parent,
                subsectionsBarState,
                actionHandler
            )
            ViewType.FEED_HEADER_COMMUNITY -> CommunityHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_ACTIONS -> FeedActionsViewHolder(parent, actionHandler)
            ViewType.FRANCHISE_CAROUSEL -> FranchiseCarouselViewHolder(parent, actionHandler)
            ViewType.FRANCHISE_SINGLE -> FranchiseSingleViewHolder(parent, actionHandler)
            ViewType.GROUP_HEADER -> GroupHeaderViewHolder(parent, actionHandler)
            ViewType.RECOMMENDED_TOPICS_CARD -> RecommendedTopicsViewHolder(
                context,
                parent,
                carouselContentHeight
            )
            ViewType.RECOMMENDED_MAGAZINES_CARD -> MagazineRecCarouselViewHolder.create(parent, sectionViewUsageTracker, actionHandler)
            ViewType.SPONSOR_HEADER -> SponsorHeaderViewHolder(parent)
            ViewType.ITEM_HOME_CAROUSEL_COVER -> PackageCarouselCoverHolder(
                parent,
                parentSection,
                section,
                actionHandler
            )
            ViewType.ITEM_INTRO -> IntroViewHolder(parent, actionHandler)
            ViewType.ITEM_SECTION -> FeedButtonComposable(section, parent, actionHandler)
            ViewType.ITEM_SECTION_STORYBOARD -> StoryboardSectionItemViewHolder(
                parent,
                section,
                actionHandler
            )
            ViewType.ITEM_POST_SMALL,
            ViewType.ITEM_POST_MEDIUM,
            ViewType.ITEM_POST_LARGE,
            ViewType.ITEM_POST_FULL_PAGE,
            -> FeedItemView.create(
                section,
                ViewType.entries[viewType],
                parent,
                actionHandler
            )
            ViewType.ITEM_STATUS_COMPOSE -> ComposeViewHolder(context)
            ViewType.ITEM_STATUS_SMALL,
            ViewType.ITEM_STATUS_MEDIUM,
            ViewType.ITEM_STATUS_SECTION,
            -> StatusItemViewHolder.create(section, ViewType.entries[viewType], parent, actionHandler)
            ViewType.ITEM_VIDEO_SMALL,
            ViewType.ITEM_VIDEO_MEDIUM
            -> VideoViewHolder.create(section, ViewType.entries[viewType], parent, actionHandler)
            ViewType.ITEM_IMAGE,
            ViewType.ITEM_IMAGE_FULL_PAGE
            -> ImageViewHolder.create(section, ViewType.entries[viewType], parent, actionHandler)
            ViewType.AD_MRAID -> AdCarouselViewHolder.create(parent, adManager)
            ViewType.AD_MRAID_FULL_PAGE -> AdCarouselViewHolder.create(parent, adManager, true)
            ViewType.AD_VAST -> VastAdViewHolder.create(parent, adManager, section)
            ViewType.AD_CONSTRUCTED_NATIVE -> NativeAdViewHolder.create(parent, adEventHandler, false, carouselContentHeight)
            ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD -> StoryboardSectionItemViewHolder(
                parent,
                section,
                actionHandler
            )
            ViewType.AD_CONSTRUCTED_NATIVE_DFP -> NativeAdViewHolder.create(parent, adEventHandler, true, carouselContentHeight)
            ViewType.AD_SHADOW -> AdShadowViewHolder(parent)
            // No-ad rows get a gone placeholder view with a no-op bind, so they hold a position
            // but take no space.
            ViewType.AD_NO_AD -> object : PackageItemViewHolder(View(parent.context).apply { visibility = View.GONE }) {
                override fun bind(item: PackageItem, section: Section) = Unit
            }
        }
    }


    /**
     * The section page's form: its action handler is the navigation helper and its ad view factory
     * hears the ad rows' events; the item spacing is the list's width, the viewport its height.
     */
    constructor(
        context: Context,
        layoutManager: LinearLayoutManager,
        adManager: AdManager2,
        section: Section,
        parentSection: Section?,
        subsections: List<ValidSectionLink>?,
        subsectionsBarState: SectionFragment.SubsectionsBarState?,
        navigationHelper: ActionHandler,
        feedAdViewFactory: AdViewFactory,
        feedConfig: NglFeedConfig?,
        inHomeCarousel: Boolean,
        itemSpacing: Int,
        viewportHeight: Int,
        viewTracker: SectionUsageTracker
    ) : this(
        context, layoutManager, adManager, section, parentSection, subsections, subsectionsBarState,
        navigationHelper, feedAdViewFactory as SectionPage.AdListener2, feedConfig, inHomeCarousel,
        itemSpacing, viewportHeight, viewTracker
    )

    /** The rows in display order (a live view: it changes with the feed). */
    fun items(): List<PackageItem> = items

    /** The rows completely in view. */
    fun visibleItems(): List<PackageItem> = getVisibleRows()

    /** Up to [count] rows below the last one in view (the first rows before any layout). */
    fun upcomingItems(count: Int): List<PackageItem> {
        // Before any layout the last visible position is -1, so the slice starts at row 0.
        // Example: last visible row 5, count 3 and 7 rows give row 6 only. The result is a copy.
        val first = (layoutManager.findLastVisibleItemPosition() + 1).coerceAtLeast(0)
        if (first >= items.size) {
            return emptyList()
        }
        return items.subList(first, minOf(first + count, items.size)).toList()
    }

    /** The first item in view, whose id is saved to restore the position from. */
    fun firstVisibleItem(): FeedItem2<FeedItem>? = getVisibleItem()

    /**
     * Places the loaded ad below [lastVisiblePosition] and calls [onPlaced] once its row is in the
     * feed. While the page is not [isShown] its list keeps no layout, so the last position seen
     * stands in for the first visible one. A brand safety ad that cannot be placed in its range is
     * reported as unplaced.
     */
    fun insertAd(
        adHolder: AdManager.PendingAd,
        isShown: Boolean,
        lastVisiblePosition: Int,
        floatingViewCoordinator: FloatingViewCoordinator,
        onPlaced: () -> Unit
    ) {
        val firstVisible = if (isShown) layoutManager.findFirstVisibleItemPosition() else lastVisiblePosition
        // The drop callback records an UNPLACED impression with the ad's own tracking URLs.
        tryPlaceAd(adHolder, firstVisible, lastVisiblePosition, floatingViewCoordinator) {
            adManager.trackImpression(adHolder.ad, adHolder.ad.impression_tracking_urls, AdManager.AdEventType.UNPLACED)
        }
        // Identity check on the holder: onPlaced runs whenever a row holds this very PendingAd.
        if (items.any { it is AdItem<*> && it.data === adHolder }) {
            onPlaced()
        }
    }

    /** The URLs of the items around the ad spot after [lastVisiblePosition], for ad requests. */
    fun neighboringUrls(lastVisiblePosition: Int): List<String> = getBrandSafetySourceUrls(lastVisiblePosition)

    /** The brand-safety keys of the items around the ad spot after [lastVisiblePosition]. */
    fun brandSafetyKeys(lastVisiblePosition: Int): BrandSafetyTargetingKeys? = getBrandSafetyData(lastVisiblePosition)

    /** The section has no more items: the held items and the actions row end the feed. */
    fun showEndOfFeed() = finishLoad()

    /** The height of rows that stay on top of the list over the others: the feed has none. */
    fun stickyHeaderHeight(): Int = 0

    fun clear() = reset()

    /** The section's hide rules changed (muted sources): rows hide or come back to match them. */
    fun refreshItems() {
        // Hiding runs first and restoring second, so each row ends in the state the current rules
        // call for.
        replaceItemWithHidden(R.string.story_hidden_label_title)
        restoreHiddenItems()
    }

    /** A source was muted or unmuted: its rows are hidden or restored. */
    fun onMuteChanged(source: Any?, muted: Boolean) {
        if (muted) {
            replaceItemWithHidden(R.string.story_hidden_label_title)
        } else {
            restoreHiddenItems()
        }
    }

    /** The reader hid [item]: its row is replaced by a hidden-item row; a hidden (reported) ad leaves. */
    fun onItemHidden(item: FeedItem) {
        // An ad whose item is the hidden one is reported to adEventHandler and its row removed
        // outright. Any other item becomes a hidden row with the hidden-item text.
        val adIndex = items.indexOfFirst { ((it as? AdItem<*>)?.data as? AdManager.PendingAd)?.ad?.item == item }
        if (adIndex < 0) return replaceItemWithHidden(R.string.hidden_item_text_hidden, item)
        adEventHandler.onAdHidden(((items[adIndex] as AdItem<*>).data as AdManager.PendingAd).ad)
        removeItemsAt(setOf(adIndex))
    }

    /**
     * Returns the same decoration instance as getDividerDecoration.
     */
    fun itemDecoration(): RecyclerView.ItemDecoration = dividerDecoration

    companion object {

        /**
         * Every type counts as feed content except dividers, group headers, no-ad rows, see-more
         * rows and package spacers.
         */
        fun isFeedContent(viewType: Int): Boolean = when (ViewType.entries[viewType]) {
            ViewType.DIVIDER -> false
            ViewType.FEED_HEADER_MAGAZINE -> true
            ViewType.FEED_HEADER_PACKAGE -> true
            ViewType.FEED_HEADER_PACKAGE_CONDENSED -> true
            ViewType.FEED_HEADER_PROFILE -> true
            ViewType.FEED_HEADER_TOPIC -> true
            ViewType.FEED_HEADER_COMMUNITY -> true
            ViewType.FEED_ACTIONS -> true
            ViewType.FRANCHISE_CAROUSEL -> true
            ViewType.FRANCHISE_SINGLE -> true
            ViewType.GROUP_HEADER -> false
            ViewType.ITEM_HOME_CAROUSEL_COVER -> true
            ViewType.ITEM_INTRO -> true
            ViewType.ITEM_SECTION -> true
            ViewType.ITEM_SECTION_STORYBOARD -> true
            ViewType.ITEM_POST_SMALL -> true
            ViewType.ITEM_POST_MEDIUM -> true
            ViewType.ITEM_POST_LARGE -> true
            ViewType.ITEM_POST_FULL_PAGE -> true
            ViewType.ITEM_STATUS_SMALL -> true
            ViewType.ITEM_STATUS_MEDIUM -> true
            ViewType.ITEM_STATUS_SECTION -> true
            ViewType.ITEM_STATUS_COMPOSE -> true
            ViewType.ITEM_VIDEO_SMALL -> true
            ViewType.ITEM_VIDEO_MEDIUM -> true
            ViewType.ITEM_IMAGE -> true
            ViewType.ITEM_IMAGE_FULL_PAGE -> true
            ViewType.AD_MRAID -> true
            ViewType.AD_VAST -> true
            ViewType.AD_CONSTRUCTED_NATIVE -> true
            ViewType.AD_CONSTRUCTED_NATIVE_DFP -> true
            ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD -> true
            ViewType.AD_SHADOW -> true
            ViewType.AD_NO_AD -> false
            ViewType.AD_MRAID_FULL_PAGE -> true
            ViewType.SPONSOR_HEADER -> true
            ViewType.HIDDEN_ITEM -> true
            ViewType.SEE_MORE -> false
            ViewType.RECOMMENDED_TOPICS_CARD -> true
            ViewType.RECOMMENDED_MAGAZINES_CARD -> true
            ViewType.PACKAGE_SPACER -> false
        }

        /**
         * Always Large.
         */
        fun getDefaultSize(): FeedItem2.ItemSize = defaultSize

        /** Whether rows of [viewType] are where a scroll may come to rest: the feed's content. */
        fun isSnappableViewType(viewType: Int): Boolean = isFeedContent(viewType)

        /**
         * Shared logger for all adapters; the isEnabled checks skip building the longer messages
         * when logging is off.
         */
        private val log = FlipLog.create("curated package")
        private val defaultSize = FeedItem2.ItemSize.Large

        /**
         * Ordinals serve as RecyclerView view type ids, so getItemViewType, onCreateViewHolder and
         * isFeedContent all read this one enum.
         */
        enum class ViewType {
            DIVIDER,
            FEED_HEADER_MAGAZINE,
            FEED_HEADER_PACKAGE,
            FEED_HEADER_PACKAGE_CONDENSED,
            FEED_HEADER_PROFILE,
            FEED_HEADER_TOPIC,
            FEED_HEADER_COMMUNITY,
            FEED_ACTIONS,
            FRANCHISE_CAROUSEL,
            FRANCHISE_SINGLE,
            GROUP_HEADER,
            ITEM_HOME_CAROUSEL_COVER,
            ITEM_INTRO,
            ITEM_SECTION,
            ITEM_SECTION_STORYBOARD,
            ITEM_POST_SMALL,
            ITEM_POST_MEDIUM,
            ITEM_POST_LARGE,
            ITEM_POST_FULL_PAGE,
            ITEM_STATUS_SMALL,
            ITEM_STATUS_MEDIUM,
            ITEM_STATUS_SECTION,
            ITEM_STATUS_COMPOSE,
            ITEM_VIDEO_SMALL,
            ITEM_VIDEO_MEDIUM,
            ITEM_IMAGE,
            ITEM_IMAGE_FULL_PAGE,
            RECOMMENDED_MAGAZINES_CARD,
            RECOMMENDED_TOPICS_CARD,
            AD_MRAID,
            AD_MRAID_FULL_PAGE,
            AD_VAST,
            AD_CONSTRUCTED_NATIVE,
            AD_CONSTRUCTED_NATIVE_STORYBOARD,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_SHADOW,
            AD_NO_AD,
            SPONSOR_HEADER,
            HIDDEN_ITEM,
            SEE_MORE,
            PACKAGE_SPACER,
        }
    }

    /**
     * Removes each listed row from the highest index down, so the lower indices in the set still
     * point at their rows; indices past the end are skipped. After a row goes, a CarouselSpacer
     * directly above it goes too, and each removal gets its own notifyItemRemoved.
     */
    fun removeItemsAt(indices: Set<Int>) {
        // Remove from the highest index down so the remaining indices stay valid
        indices
            .sortedDescending()
            .forEach { index ->
                if (index < items.size) {
                    val spacerTopIndex = index - 1
                    val potentialSpacerAbove = items.getOrNull(spacerTopIndex)

                    val potentialSpacerBelow = items.getOrNull(spacerTopIndex)
                    if (potentialSpacerAbove != null && potentialSpacerAbove !is CarouselSpacer && potentialSpacerBelow is CarouselSpacer) {
                        items.removeAt(spacerTopIndex)
                        log.d("[${section.displayTitle}] - $spacerTopIndex (removing DividerItem)")
                        notifyItemRemoved(spacerTopIndex)
                    }

                    val itemRemoved = items.removeAt(index)
                    log.d("[${section.displayTitle}] - $index (removing ${itemRemoved::class.java.simpleName})")
                    notifyItemRemoved(index)

                    if (potentialSpacerAbove != null && potentialSpacerAbove is CarouselSpacer) {
                        items.removeAt(spacerTopIndex)
                        log.d("[${section.displayTitle}] - $spacerTopIndex (removing DividerItem)")
                        notifyItemRemoved(spacerTopIndex)
                    }
                }
            }
    }

    /**
     * Adds an action item at the end of the feed.
     */
    private fun addActionsItem() {
        val insertIndex = items.size
        // Editions always end with actions, the home carousel never does, and other feeds do when
        // the section can be shared.
        val shouldAddActions = when {
            section.isEdition -> true
            isInHomeCarousel -> false
            else -> section.meta.canShare
        }
        if (shouldAddActions) {
            addRow(FeedActionsItem(section.isEdition))
            notifyItemInserted(insertIndex)
            log.d("[${section.displayTitle}] + $insertIndex (PackageActions)")
        }
    }

    /**
     * Appends without notifying, since callers count rows and notify themselves. A spacer goes in
     * first when both the new row and the current last row are selectable, keeping selectable rows
     * apart.
     */
    private fun addRow(newItem: PackageItem) {
        if (newItem.isSelectable() && items.lastOrNull()?.isSelectable() == true) {
            items.add(CarouselSpacer())
        }
        items.add(newItem)
    }

    /**
     * The checks run in order, and the first match picks the row class, so a later check only sees
     * ads that failed every earlier one.
     */
    private fun createAdRow(adHolder: AdManager.PendingAd): AdItem<AdManager.PendingAd> {
        val nativeAd = adHolder.ad
        val nativeAdItem = nativeAd.item
        // A missing item, an ad reported invalid or a no-ad ad all become a NoAdItem without
        // touching the ad.
        if (nativeAdItem == null || nativeAd.isValid() == false || nativeAd.isNoAd()) {
            if (log.isEnabled) {
                log.d("[${section.displayTitle}] ad is 'no-ad' or invalid")
            }
            return NoAdItem(adHolder)
        }

        // Video ads need a ready ad view and reported playback support, either for VAST or for the
        // video kind checked by isDfpVideoAd.
        if (adHolder.adView != null &&
            ((nativeAdItem.isVast() && AdManager2.canPlayVastAds()) ||
                (nativeAd.isDfpVideoAd() && AdManager2.canPlayDfpVideoAds()))
        ) {
            return VastAdItem(adHolder)
        }

        // The three MRAID sizes and full-bleed MRAID need a prepared view holder; all of them get
        // a BrandSafetyAdItem.
        if ((nativeAd.isMraid300x250() || nativeAd.isMraid300x600() || nativeAd.isMraid360x470() || nativeAdItem.isMraidFullBleed()) && adHolder.adViewHolder != null) {
            return BrandSafetyAdItem(adHolder)
        }

        // Native ads that carry a unified native ad object get NativeAdItem.
        if (nativeAdItem.isNativeAd() && nativeAdItem.getDfpUnifiedNativeAd() != null) {
            return NativeAdItem(adHolder)
        }

        // Ads pointing at a storyboard section get AdStoryboardItem.
        if (nativeAdItem.refersTo?.isStoryboardSection() == true) {
            return AdStoryboardItem(adHolder)
        }

        // Remaining native ads whose sub type is not magazine get NativeAdItemMagazine.
        if (nativeAdItem.isNativeAd() && nativeAd.sub_type != "magazine") {
            return NativeAdItemMagazine(adHolder)
        }

        // VAST items that failed the first video check end up here.
        if (nativeAdItem.isVast()) {
            return VastAdItem2(adHolder)
        }

        log.d("[${section.displayTitle}] unsupported ad (ad type: ${nativeAd.ad_type} / ${nativeAd.sub_type} | item type: ${nativeAdItem.type} | content item type: ${nativeAdItem.refersTo?.type})")
        // The ad itself is marked no-ad, so any later reader of its ad_type sees it that way.
        nativeAd.ad_type = "no-ad"
        return NoAdItem(adHolder)
    }

    /**
     * Reserves space around rows through getItemOffsets and paints matching bands in onDraw,
     * reading the adapter's items by adapter position.
     */
    inner class DividerDecoration : RecyclerView.ItemDecoration() {
        private val dividerHeight =
            context.resources.getDimensionPixelSize(R.dimen.package_divider_height)
        private val paint: Paint =
            Paint().apply { color = UiUtils.getColorFromAttribute(context, R.attr.dividerDefault) }
        private val drawnPositions = LinkedHashSet<Int>()

        /**
         * Selectable rows never get a band above. Otherwise the row must allow one and the row
         * above must be a list, package, ad, hidden, group header or group footer row.
         */
        private fun hasDividerBefore(item: PackageItem, itemAdapterPosition: Int): Boolean {
            return when {
                item.isSelectable() -> false
                !item.allowsDividerBefore() -> false
                else -> {
                    when (items.getOrNull(itemAdapterPosition - 1)) {
                        // The first row gets a band unless it is a PackageSpacerViewHolderItem.
                        null -> item !is PackageSpacerViewHolderItem
                        is ListItem<*>, is MultiItemPackage, is AdItem<*>, is HiddenItem, is GroupHeaderItem, is GroupFooterItem -> true
                        else -> false
                    }
                }
            }
        }

        /**
         * Only a row that is not selectable, allows it and sits right above a selectable row gets
         * a band below; the last row never does.
         */
        private fun hasDividerAfter(item: PackageItem, itemAdapterPosition: Int): Boolean {
            return when {
                item.isSelectable() -> false
                !item.allowsDividerAfter() -> false
                else -> items.getOrNull(itemAdapterPosition + 1)?.isSelectable() ?: false
            }
        }

        /**
         * Every row counts as ungrouped except a collapsible CarouselSpacerCollapsible, which
         * takes the thin height.
         */
        private fun isUngrouped(item: PackageItem): Boolean =
            !(item is CarouselSpacerCollapsible && item.isCollapsible())

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val itemAdapterPosition = parent.getChildAdapterPosition(view)
            if (itemAdapterPosition == RecyclerView.NO_POSITION) return
            val item = items[itemAdapterPosition]
            // The band above is thick for ungrouped rows and thin inside groups; the band below is
            // always thick.
            val height = if (isUngrouped(item)) thickDividerHeight else dividerHeight
            outRect.set(
                0,
                if (hasDividerBefore(item, itemAdapterPosition)) height else 0,
                0,
                if (hasDividerAfter(item, itemAdapterPosition)) thickDividerHeight else 0
            )
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val child: View = parent.getChildAt(i)
                val itemAdapterPosition = parent.getChildAdapterPosition(child)
                if (itemAdapterPosition == RecyclerView.NO_POSITION) continue
                val item = items[itemAdapterPosition]

                val banRight = parent.width.toFloat()
                val hasDividerBefore = hasDividerBefore(item, itemAdapterPosition)
                val hasDividerAfter = hasDividerAfter(item, itemAdapterPosition)
                // Rows with no band of their own are recorded. The row under a recorded position
                // then paints a band above itself even when hasDividerBefore is false.
                if (!hasDividerAfter && !hasDividerBefore) {
                    drawnPositions.add(itemAdapterPosition)
                }
                if (hasDividerBefore || (itemAdapterPosition - 1) in drawnPositions) {
                    // The band ends at the top of the child's top margin, placing it in the offset
                    // space above the child.
                    val banBottom = child.top.toFloat() - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                    val height = if (isUngrouped(item)) thickDividerHeight else dividerHeight
                    c.drawRect(0f, banBottom - height, banRight, banBottom, paint)
                }
                if (hasDividerAfter) {
                    val top =
                        child.bottom.toFloat() + (child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                    c.drawRect(0f, top, banRight, top + thickDividerHeight, paint)
                }
            }
        }

        /**
         * Called from reset, since recorded positions stop matching rows once the list is cleared.
         */
        fun clearDrawnPositions() {
            drawnPositions.clear()
        }
    }
}
