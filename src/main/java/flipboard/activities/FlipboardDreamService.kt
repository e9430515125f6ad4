/*
 * Builds a full-screen, non-interactive picture-and-title view when the dream is attached, then
 * picks the user's cover story section when dreaming starts and may ask it to refresh. A
 * self-reposting Runnable on the main-thread Handler calls showItem every PAGE_MILLIS, and
 * showItem advances the shared position counter. Dreaming stopping, or the window detaching,
 * removes the pending Runnable, which ends the loop. showItem writes to the lateinit views, so the
 * views must be built in onAttachedToWindow before the first post; DreamService attaches the
 * window before dreaming starts.
 */
package flipboard.activities

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.service.dreams.DreamService
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The screensaver: the cover stories' pictures, one after the other, each with its title. Whether
 * the stories are fetched anew when the screensaver starts follows the fetch mode chosen in
 * [FlipboardDreamSettings]; otherwise the stories already loaded are shown.
 */
class FlipboardDreamService : DreamService() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var imageView: ImageView
    private lateinit var titleView: TextView
    private var section: Section? = null
    private var position = 0

    /**
     * Shows one item and then schedules itself again, so it keeps running every PAGE_MILLIS until
     * removeCallbacks drops the pending post.
     */
    private val showNext = object : Runnable {
        override fun run() {
            showItem()
            handler.postDelayed(this, PAGE_MILLIS)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A non-interactive dream ends on the first touch instead of passing the touch to its
        // views.
        isInteractive = false
        isFullscreen = true

        imageView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.BLACK)
        }
        titleView = TextView(this).apply {
            setTextColor(Color.WHITE)
            setShadowLayer(4f, 0f, 2f, Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
            // Converts 32 dp to pixels, so on a density of 2.0 each side gets 64 px of padding.
            val padding = (32 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        val root = FrameLayout(this)
        root.addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(titleView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        val manager = FlipboardManager.instance
        section = manager.user.getCoverStory()
        // Any fetch mode other than these two never fetches, so only the stories already loaded
        // are shown.
        val fetch = when (FlipboardDreamSettings.getFetchMode()) {
            FlipboardDreamSettings.FetchMode.ALWAYS -> manager.networkManager.isNetworkUsable()
            FlipboardDreamSettings.FetchMode.WIFI_ONLY -> manager.networkManager.isOnWifi()
            else -> false
        }
        if (fetch) {
            section?.refreshSection(false, false)
        }
        // Every start of dreaming begins again from the first story that has a picture.
        position = 0
        // Posted rather than called, so the first story appears on the next main-loop pass, and
        // every later one PAGE_MILLIS after the one before.
        handler.post(showNext)
    }

    override fun onDreamingStopped() {
        // Without this removal the Runnable would keep reposting itself after the dream ended.
        handler.removeCallbacks(showNext)
        super.onDreamingStopped()
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(showNext)
        super.onDetachedFromWindow()
    }

    /** Shows the next story that has a picture; the list is read each time, so fetched stories join in. */
    private fun showItem() {
        // Stories without a picture are skipped, and a null section or a null item list gives an
        // empty list.
        val items: List<FeedItem> = section?.items?.filter { it.availableImage != null } ?: emptyList()
        if (items.isEmpty()) {
            // With nothing to show, the title is cleared but the last picture stays on screen.
            titleView.text = null
            return
        }
        // The modulo wraps the counter around the current list. For example, with 3 stories and
        // position 7, index 1 is shown; a list that shrank between calls still gets a valid index.
        val item = items[position % items.size]
        position++
        titleView.text = item.title
        flipboard.util.ImageLoader.with(this).load(item.availableImage).into(imageView)
    }

    companion object {
        /**
         * Each story stays for 8 seconds.
         */
        private const val PAGE_MILLIS = 8000L
    }
}
