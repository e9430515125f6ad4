/*
 * Keeps a vertical list of playable videos that come after the playing item in a section. The list
 * uses the more-videos section when one is given and the origin section otherwise. subscribe
 * listens to that section's events and starts a load; unsubscribe ends the listening. A refresh
 * rebuilds the whole list, load-more additions append single videos, and a click starts playback
 * with both section ids.
 */
package flipboard.activities

import io.reactivex.rxjava3.disposables.Disposable
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ActionHandler
import app.ads2.VideoSourceResolver
import common.startVideoDefault
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.toVideoItem
import flipboard.service.Section
import flipboard.service.SectionUpdater
import app.feed.data.FeedItem2
import app.feed.data.VideoFileItem
import app.rx.ApiSubscriber
import app.rx.bind
import kotlin.text.format
import toolbox.host
import app.math.observeOnMain
import app.feed.text.resolveThemeColor

/**
 * Controls the presentation and interaction behavior of the "more videos" [RecyclerView] on the feed
 * item Player pages.
 */
class MoreVideosView(
  private val activity: FlipboardActivity,
  /** The [Section] that the video was initially opened from */
  private val originSection: Section,
  /** The [Section] to source the "more videos" list from, when available */
  private val moreVideosSection: Section?,
  private val navFrom: String,
  /** The currently playing video [FeedItem] */
  private var currentFeedItem: FeedItem?
) {
  private val videoSection: Section = moreVideosSection ?: originSection
  private var subscription: Disposable? = null
  val recyclerView: RecyclerView = RecyclerView(activity).apply {
    layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.MATCH_PARENT
    )
    setBackgroundColor(resolveThemeColor(activity, R.attr.backgroundDefault))
    layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
    addItemDecoration(DividerItemDecoration())
  }
  private val feedSource = ActionHandler(
    activity,
    null,
    section = videoSection,
    model = null,
    navFromItem = null,
    notifyMutedSourcesChanged = null,
    navContext = "media_player",
    similarArticleHandler = null
  )
  private val adapter = SectionViewUsageTracker(feedSource, ::onClickVideo)

  init {
    recyclerView.adapter = adapter
  }

  fun subscribe() {
    subscription = videoSection
      .eventBus
      .events()
      .observeOnMain()
      .doOnNext { event ->
        when (event) {
          is Section.FeedLoadResult.ItemAdded ->
            // Pull video items out of incremental section updates
            if (event.isLoadMore &&
              !videoSection.isItemHidden(event.item) &&
              event.item != currentFeedItem
            ) {
              // Grouped items are flattened into their children, and a plain item stands alone.
              // Each one is kept only if toVideoItem finds it playable. The hidden and
              // current-item checks apply to the added item itself, not to its children.
              for (item in event.item.items ?: listOf(event.item)) {
                item.toVideoItem()?.also(adapter::addVideo)
              }
            }
          is Section.FeedLoadResult.DoneEvent -> {
            // When a refresh is completed, they may be new videos, so rebuild the list
            if (event.isLoadMore.not()) {
              buildVideoList()
            }
          }
        }
      }
      .bind(recyclerView)
      .subscribeWith(ApiSubscriber())
    // Loads right after subscribing, so if the section is still empty the update it starts is
    // handled by the non-load-more DoneEvent branch above.
    loadVideos()
  }

  fun unsubscribe() {
    subscription?.dispose()
  }

  /** When the user has made an explicit choice of the video they want to watch, scroll to the top */
  fun setCurrentVideo(videoItem: FeedItem?) {
    this.currentFeedItem = videoItem
    loadVideos()
    recyclerView.scrollToPosition(0)
  }

  private fun buildVideoList() {
    val allItems = videoSection.items.flatMap { item -> item.items ?: listOf(item) }
    // Only items after the current one are listed. With flattened items [A, B, C, D] and B
    // current, indexOf gives 1 and the sublist is C, D. If the current item is null or not found,
    // indexOf gives -1, so the whole section is listed.
    val videoItems = allItems.subList(allItems.indexOf(currentFeedItem) + 1, allItems.size).mapNotNull {
      if (videoSection.isItemHidden(it)) null else it.toVideoItem()
    }

    // If the section title yields a host value, it fills the per-section header format; otherwise
    // the generic more-videos header is used.
    val header = videoSection.displayTitle?.host?.let {
      activity.getString(R.string.more_from_section_format).format(it)
    } ?: activity.getString((R.string.more_videos))
    adapter.setVideos(currentFeedItem, videoItems, header)
  }

  private fun loadVideos() {
    if (videoSection.items.isEmpty()) {
      // An empty section is fetched instead of listed; the list is built later by the DoneEvent
      // handler in subscribe.
      SectionUpdater.update(videoSection, false, false)
    } else {
      buildVideoList()
    }
  }

  /** Returns null if the [FeedItem] isn't playable by Flipboard's native video player */
  private fun FeedItem.toVideoItem(): VideoFileItem<FeedItem>? {
    // This calls the one-argument conversion from flipboard.model, not this extension, so it does
    // not recurse. A result becomes null if its source domain is youtube.com or if the resolver
    // rejects its URL and MIME type as a playable file.
    return (toVideoItem(false) as? VideoFileItem<FeedItem>)?.takeUnless {
      it.sourceDomain == "youtube.com" || VideoSourceResolver.isPlayableFile(Uri.parse(it.videoUrl), it.mimeType).not()
    }
  }

  private fun onClickVideo(item: FeedItem2<FeedItem>) {
    startVideoDefault(
      activity, originSection.sectionId, moreVideosSection?.sectionId, item.payload, navFrom = navFrom, fromItemClick = true, containDebugPayload = true, source = "item"
    )
  }

  inner class DividerItemDecoration : RecyclerView.ItemDecoration() {
    private val dividerHeight = activity.resources.getDimensionPixelSize(R.dimen.package_divider_height)
    private val dividerPaint = Paint().apply { color = resolveThemeColor(activity, R.attr.dividerDefault) }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      // Reserves dividerHeight pixels above every row except adapter position 0, leaving the gap
      // that onDraw paints into.
      outRect.set(0, if (parent.getChildAdapterPosition(view) == 0) 0 else dividerHeight, 0, 0)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
      for (i in 0 until parent.childCount) {
        val dividerView = parent.getChildAt(i)
        // A position above 0 skips the first row and any view without an adapter position, which
        // reports -1.
        if (parent.getChildAdapterPosition(dividerView) > 0) {
          val right = parent.width.toFloat()
          // The divider ends at the child's top minus its top margin. With top 300, margin 8 and
          // dividerHeight 2, it spans 290 to 292 across the full width.
          val bottom = dividerView.top.toFloat() - (dividerView.layoutParams as ViewGroup.MarginLayoutParams).topMargin.toFloat()
          val top = bottom - dividerHeight
          canvas.drawRect(0f, top, right, bottom, dividerPaint)
        }
      }
    }
  }
}
