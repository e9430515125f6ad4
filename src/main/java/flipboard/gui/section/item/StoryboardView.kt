/*
 * Shows a storyboard group item as a horizontal carousel of pages over a shared panning background
 * image. bind turns the group's children into a flat list of carousel entries: hidden children are
 * dropped, each multi-page child becomes one entry per page, and companion ads are spliced in.
 * getCarouselItemView then builds a view for each entry. Scroll callbacks move and pan the
 * background, page selection switches page activity and logs usage and ad metrics, and setActive
 * opens and closes a viewing window whose duration and counts are logged when it ends.
 * setViewFlags and setClickAndPageListeners fill lateinit fields that page views and page changes
 * read, so they must be called before the carousel builds views.
 */
package flipboard.gui.section.item

import flipboard.gui.Activatable
import io.reactivex.rxjava3.disposables.Disposable
import ads.view.NativeAdSession
import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import extensions.clamp
import app.collections.isNotNullOrEmpty
import app.math.observeOnMain
import flipboard.app.flipping.FlipUtil
import flipboard.core.R
import flipboard.gui.CarouselView
import flipboard.gui.TextDisplayable as FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.bindView
import flipboard.gui.section.CarouselPageListener
import flipboard.gui.section.SectionPagerAdapter
import flipboard.gui.section.SectionUsageTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.VendorVerification
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.atomic.AtomicInteger
import app.rx.bind
import flipboard.gui.section.item.StoryboardView.StoryboardCarouselItem

/**
 * Acts as the item holder, the carousel's view adapter and its page-change listener, so one object
 * owns both the data and the reactions to paging.
 */
class StoryboardView(context: Context) : FrameLayout(context), ChildViewHolder, CarouselView.CarouselAdapter<StoryboardCarouselItem>, ViewPager.OnPageChangeListener, Activatable {

  init {
    // Inflating into this view first lets the bindView lookups below find the carousel and the
    // background image.
    LayoutInflater.from(context).inflate(R.layout.item_storyboard, this)
  }

  /**
   * Set by bind; reading it earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var carouselItems: List<StoryboardCarouselItem>
  private lateinit var section: Section
  private lateinit var storyBoardViewFlags: SectionPagerAdapter.ItemViewFlags
  private lateinit var storyBoardClickListener: OnClickListener
  private lateinit var onHorizontalPageChange: () -> Unit
  private var parentSection: Section? = null
  private var feedItem: FeedItem? = null

  override fun getItem(): FeedItem? {
    return feedItem
  }

  private var sectionViewUsageTracker: SectionUsageTracker? = null
  private val carouselView by bindView<CarouselView>(R.id.carousel_view)
  private val panningBackgroundImageView by bindView<PanningImageView>(R.id.panning_background_image)

  /**
   * Never reassigned here, so it stays 0; page numbers of a multi-page child count up from it, and
   * only entries carrying this value count as a child's first page.
   */
  private var itemStartIndex = 0
  /**
   * -1 means no viewing window is open; the viewed metric is only logged while it is positive.
   */
  private var activeStartTime: Long = -1
  private val pageViewCount = AtomicInteger(0)
  private var adDisposable: Disposable? = null
  private val viewedItems = mutableListOf<FeedItem>()
  /**
   * Carousel positions of the first and last page of a multi-page child, or -1 when there is none;
   * each multi-page child overwrites them, so they end up describing the last one.
   */
  private var firstPageIndex = -1
  private var lastPageIndex = -1
  private var verificationController: NativeAdSession? = null

  override fun setActive(active: Boolean): Boolean {
    // currentPosition stays -1 until the first onPageSelected, so before that only the
    // verification session is started or finished.
    if (currentPosition >= 0) {
      val currentCarouselView = carouselView.getViewAt(currentPosition)
      if (active) {
        activeStartTime = SystemClock.elapsedRealtime()
        trackPageItems(currentPosition)
        (currentCarouselView as? ItemPageView)?.run { panningBackgroundImageView.startPanning() }
        (currentCarouselView as? CarouselPageListener)?.run { setCarouselPageActive(true) }
        pageViewCount.set(0)
        // Compares by identity, counting how often this group's own ad object is logged while the
        // window is open.
        adDisposable = AdManager.adLogSubject.asObservable().doOnNext { ad ->
          if (ad === feedItem?.flintAd) {
            pageViewCount.incrementAndGet()
          }
        }.subscribe()
      } else {
        // All cleanup sits inside this block, so with no bound feed item the window is neither
        // logged nor reset.
        feedItem?.run {
          metricValues?.apply {
            viewed?.run {
              if (activeStartTime > 0) {
                val viewCount = pageViewCount.get()
                // Example: open for 5000 ms with two distinct items displayed and no ad logs gives
                // duration 5000, count 2 and null rather than 0.
                AdManager.logAdMetricWithValue(this, SystemClock.elapsedRealtime() - activeStartTime, viewedItems.size, if (viewCount != 0) viewCount else null, false)
              }
            }
          }
          activeStartTime = -1
          (currentCarouselView as? ItemPageView)?.run { panningBackgroundImageView.stopPanning() }
          (currentCarouselView as? CarouselPageListener)?.run { setCarouselPageActive(false) }
          adDisposable?.dispose()
          adDisposable = null
          viewedItems.clear()
        }
      }
    }
    // Deactivation finishes the current session and then builds a fresh one, so the next
    // activation tracks with a new session; the return value is always the argument.
    return if (active) {
      verificationController?.startTracking()
      verificationController?.startPlayback()
      active
    } else {
      verificationController?.finishTracking()
      updateVerificationScripts()
      active
    }
  }

  override fun canInterceptOffset(offset: Int): Boolean {
    return false
  }

  private var lastPositionOffsetPixels = 0

  /**
   * delta is the finger movement since the last callback and drives manual panning while inside
   * the multi-page span.
   */
  override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    val delta = positionOffsetPixels - lastPositionOffsetPixels
    val pageOffsetFraction = getPageOffsetFraction(position + positionOffset)

    panningBackgroundImageView.stopPanning()
    panningBackgroundImageView.setTranslationX(measuredWidth * pageOffsetFraction)
    // Inside the span, a settled page resumes automatic panning, while a page in motion pans by
    // exactly the pixels moved.
    if (pageOffsetFraction == 0f) {
      if (positionOffsetPixels == 0) {
        panningBackgroundImageView.startPanning()
      } else {
        panningBackgroundImageView.stopPanning()
        panningBackgroundImageView.panBy(delta)
      }
    }
    lastPositionOffsetPixels = positionOffsetPixels
  }

  private var currentPosition = -1

  fun getFeedItem() = feedItem

  fun getSectionViewUsageTracker() = sectionViewUsageTracker

  override fun getView() = this

  /**
   * The adapter and listener are set before the items so the carousel can build and report pages
   * from the start.
   */
  override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
    this.feedItem = item
    this.parentSection = parentSection
    this.section = section
    carouselView.setViewAdapter(this)
    carouselView.setOnPageChangeListener(this)
    carouselItems = buildCarouselItems(item)
    carouselView.setItems(carouselItems)

    // A null flag counts as enabled, so the arrow hint shows for any carousel of two or more
    // entries unless the last child explicitly disables it.
    val disabled = item.items?.lastOrNull()?.customizer?.customizations?.storyboardArrowHintDisabled
    if (carouselItems.size > 1 && disabled != true) {
      carouselView.showArrowHint()
    }

    carouselView.setHeaderItem(section, item)
    if (item.flintAd != null) {
      carouselView.enableAdMode()
    }
    // Builds the verification session now so it is ready for the first setActive(true).
    updateVerificationScripts()
  }

  /**
   * Returns the carousel position of the first entry whose item equals the group child at adIndex,
   * or the list size when none does, which appends the ad; adIndex must lie within the children
   * because List.get throws otherwise.
   */
  private fun countItemsBefore(adIndex: Int, storyBoardCarouselItemList: List<StoryboardCarouselItem>): Int {
    val adCarouselBeforeItem = feedItem?.items?.get(adIndex)
    var itemCount = 0
    for (item in storyBoardCarouselItemList) {
      if (item.item == adCarouselBeforeItem) {
        break
      }
      itemCount++
    }
    return itemCount
  }

  /**
   * Non-ad groups have their children list replaced on the model with only the visible ones; if
   * every child is hidden, the first child (or a new status item when there are none) is kept so
   * the carousel is never empty.
   */
  private fun buildCarouselItems(storyboardItem: FeedItem): List<StoryboardCarouselItem> {
    val storyboardCarouselItems = mutableListOf<StoryboardCarouselItem>()
    if (storyboardItem.flintAd == null) {
      val visibleItems = storyboardItem.items?.filter { !FlipboardManager.instance.user.isItemHidden(it, false) }
          ?: emptyList()
      if (visibleItems.isEmpty()) {
        storyboardItem.items = listOf(storyboardItem.items?.firstOrNull() ?: FeedItem("status"))
      } else {
        storyboardItem.items = visibleItems
      }
    }
    storyboardItem.items?.forEach { item ->
      item.parentGroup = feedItem
      // Example: children A with span 3 and B with span 0 give entries A/0, A/1, A/2, B/0, with
      // firstPageIndex 0 and lastPageIndex 2.
      if (item.multiPageSpan > 0) {
        var pageCount = item.multiPageSpan
        var pageSpanIndex = itemStartIndex
        while (pageCount > 0) {
          if (pageSpanIndex == itemStartIndex) {
            firstPageIndex = storyboardCarouselItems.size
          }
          lastPageIndex = storyboardCarouselItems.size
          storyboardCarouselItems.add(StoryboardCarouselItem(item, pageSpanIndex))
          pageCount--
          pageSpanIndex++
        }
      } else {
        storyboardCarouselItems.add(StoryboardCarouselItem(item, itemStartIndex))
      }
    }
    // Companion ads with a non-negative index are inserted before the entry of that child, index
    // -3 appends, and any other negative index is skipped.
    storyboardItem.flintAd?.let { ad ->
      ad.companion_ads?.forEach { companionImage ->
        // index -3 places the companion ad after all other items
        if (companionImage.index >= 0 || companionImage.index == -3) {
          companionImage.companion_ad?.let { companion ->
            val index = if (companionImage.index >= 0) {
              countItemsBefore(companionImage.index, storyboardCarouselItems)
            } else {
              storyboardCarouselItems.size
            }
            storyboardCarouselItems.add(index, StoryboardCarouselItem(companion, itemStartIndex))
          }
        }
      }
    }
    return storyboardCarouselItems
  }

  /**
   * Example with first 2 and last 4: position 1.25 gives 0.75, so the background sits three
   * quarters of a width to the right; 4.5 gives -0.5; with no multi-page child both are -1, so
   * every position from 0 gives -1 and the background stays a full width off to the left.
   */
  private fun getPageOffsetFraction(absolutePosition: Float): Float {
    if (absolutePosition < firstPageIndex) {
      return (firstPageIndex - absolutePosition).clamp(0f, 1f)
    }
    return if (absolutePosition > lastPageIndex) {
      (lastPageIndex - absolutePosition).clamp(-1f, 0f)
    } else 0f
  }

  override fun onPageScrollStateChanged(state: Int) {
  }

  /**
   * Only a child's first page is tracked, so paging inside a multi-page child does not log it
   * again, and ad entries have no item and log nothing here.
   */
  private fun trackPageItems(position: Int) {
    val index = carouselItems[position].index
    val item = carouselItems[position].item
    if (item != null && index == itemStartIndex) {
      item.parentGroup?.run {
        sectionViewUsageTracker?.apply {
          val addButtonImpressionItem = listOf(item)
          updateDiscoveryGridItems(addButtonImpressionItem, this@run, this@StoryboardView.section, "story_board")
        }
      }
      // An album logs the display of each of its children rather than of itself.
      if (item.isAlbum) {
        item.items?.forEach { trackItemDisplay(it) }
      } else {
        trackItemDisplay(item)
      }
    }
  }

  /**
   * The display metric is logged on every call, but an item joins viewedItems only once, so the
   * count sent with the viewed metric counts distinct items.
   */
  private fun trackItemDisplay(item: FeedItem) {
    item.metricValues?.display?.run {
      AdManager.logAdMetricSimple(this, null, false, false)
      if (!viewedItems.contains(item)) {
        viewedItems += item
      }
    }
  }

  /**
   * Logs only while impressionLogged is exactly false, so a null flag also skips logging.
   */
  private fun trackAdImpression(position: Int) {
    carouselItems[position].ad?.run {
      if (impressionValue != null && impressionLogged == false) {
        AdManager.logImpression(impressionValue, AdManager.AdEventType.IMPRESSION, impression_tracking_urls, this, null)
      }
    }
  }

  override fun isScrollLocked(): Boolean {
    return false
  }

  override fun onPageSelected(position: Int) {
    val itemCount = carouselView.viewCount
    // The first selection only records the position, since currentPosition is still -1.
    if (itemCount > 0 && currentPosition >= 0) {
      val previousCarouselView = carouselView.getViewAt(currentPosition)
      val currentCarouselView = carouselView.getViewAt(position)
      var usageTracked = false
      // A real move to another child switches page activity, tracks the new child, submits a swipe
      // event and notifies the owner.
      if (position != currentPosition && carouselItems[currentPosition].item !== carouselItems[position].item) {
        (currentCarouselView as? CarouselPageListener)?.run { setCarouselPageActive(true) }
        (previousCarouselView as? CarouselPageListener)?.run { setCarouselPageActive(false) }
        trackPageItems(position)

        val usage = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
        usage.set(UsageEvent.CommonEventData.section_id, section.getSectionId())
        usage.set(UsageEvent.CommonEventData.nav_from, feedItem?.findAdditionalUsage()?.get("franchise_source"))
        usage.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
        usage.set(UsageEvent.CommonEventData.page_num, position)
        usage.submit()
        // Reads a lateinit callback, so setClickAndPageListeners must have been called first.
        this.onHorizontalPageChange()
        usageTracked = true
      }

      // Moving between pages of the same multi-page child skips the usage event but still switches
      // the active page.
      if (!usageTracked && position != currentPosition) {
        (previousCarouselView as? ItemPageView)?.run { setCarouselPageActive(false) }
        (currentCarouselView as? ItemPageView)?.run { setCarouselPageActive(true) }
      }
      // Checked on every later selection, including reselecting the same position.
      trackAdImpression(position)
    }
    currentPosition = position
  }

  override fun getItemViewType(item: StoryboardCarouselItem, position: Int): Int {
    return 0
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Automatic panning stops as soon as a flip starts.
    FlipUtil.getListeners()
        .filter { it.type == FlipUtil.FlipEventType.FLIP_STARTED }
        .observeOnMain()
        .doOnNext {
          panningBackgroundImageView.stopPanning()
        }
        .bind(this)
        .subscribe()

    // Any change to the user's item actions redraws the carousel, so getCarouselItemView can swap
    // newly hidden children for placeholders.
    FlipboardManager.instance.user.itemActions.asObservable()
        .bind(this).subscribe { carouselView.refresh(true) }
  }

  /**
   * Picks the view by entry: hidden child gives a placeholder, multi-page or overlaid image gives
   * an ItemPageView, any other child gives a standard item view, and an entry with no item gives
   * an ad view.
   */
  override fun getCarouselItemView(storyBoardCarouselItem: StoryboardCarouselItem, position: Int, convertView: View?, parent: ViewGroup): View? {
    val item = storyBoardCarouselItem.item
    val index = storyBoardCarouselItem.index
    val ad = storyBoardCarouselItem.ad
    if (item != null) {
      if (FlipboardManager.instance.user.isItemHidden(item, false)) {
        val placeholderItemView = PlaceholderItemView(context, this, R.layout.flagged_item)
        val text = placeholderItemView.getView().findViewById<View>(R.id.removed_text) as FLTextIntf
        text.setText(resources.getString(R.string.story_hidden_label_title))
        val view = placeholderItemView.getView()
        view.setOnClickListener(storyBoardClickListener)
        return view
      } else if (item.isMultiPage) {
        // Only the first page sets the background image, so every page of the child shares one
        // image.
        if (index == 0) {
          panningBackgroundImageView.setImage(item.image)
        }
        val itemPageView = ItemPageView(context)
        // Pages get the carousel header height and the rest of the parent's measured height.
        itemPageView.setPageHeights(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
        itemPageView.setIndex(index)
        itemPageView.bind(parentSection, section, item)
        return itemPageView
      } else if (item.isImage && item.overlayCustomizations.isNotNullOrEmpty()) {
        val itemPageView = ItemPageView(context)
        itemPageView.setPageHeights(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
        itemPageView.setIndex(index)
        itemPageView.bind(parentSection, section, item)
        return itemPageView
      } else {
        val inflater = LayoutInflater.from(context)
        val itemView = SectionPagerAdapter.createItemView(inflater, parent, section, null, item, false, storyBoardViewFlags, true, false,
            storyBoardClickListener, {}, false, sectionViewUsageTracker)
        itemView.bind(parentSection, section, item)
        val view = itemView.getView()
        view.setOnClickListener(storyBoardClickListener)
        itemView.canInterceptOffset(carouselView.headerHeight)
        return itemView.getView()
      }
    } else {
      val adItemView = inflate(context, R.layout.item_ad, null) as AdItemView
      // Asks the ad for the asset best suited to this view's current width and height.
      adItemView.bindAd(section, AdManager.PendingAd(ad, ad?.getBestAssetToDisplay(width, height, false)))
      adItemView.bind(parentSection, section, ad?.item)
      return adItemView
    }
  }

  fun setFeedItem(feedItem: FeedItem?){
        this.feedItem = feedItem
    }

    fun setSectionViewUsageTracker(tracker: SectionUsageTracker?){
        sectionViewUsageTracker = tracker
    }

  fun setViewFlags(itemViewFlags: SectionPagerAdapter.ItemViewFlags) {
    storyBoardViewFlags = itemViewFlags
  }

  fun setClickAndPageListeners(onClickListener: OnClickListener, onHorizontalPageChange: () -> Unit) {
    storyBoardClickListener = onClickListener
    this.onHorizontalPageChange = onHorizontalPageChange
  }

  /**
   * Replaces the session only when the bound item has an ad with a verification script list;
   * otherwise the previous controller stays in place.
   */
  fun updateVerificationScripts() {
    val item = feedItem ?: return
    val flintAd = item.flintAd ?: return
    val vendorVerifications: List<VendorVerification> = flintAd.vendor_verification_scripts ?: return
    verificationController = NativeAdSession.create(this, context, vendorVerifications)
  }

  /**
   * Which constructor is used decides which of item and ad is set, leaving the other null; index
   * is the page number within a multi-page child.
   */
  class StoryboardCarouselItem {
    val item: FeedItem?
    val ad: Ad?
    val index: Int

    constructor(item: FeedItem, index: Int) {
      this.item = item
      this.ad = null
      this.index = index
    }

    constructor(ad: Ad, index: Int) {
      this.item = null
      this.ad = ad
      this.index = index
    }
  }
}
