/*
 * Builds one view per overlay customization of a storyboard item and places each in a FrameLayout
 * by gravity and margins. bind must run before the page is shown: it rebuilds the overlays for the
 * current index and hides them. setCarouselPageActive then fades them in when the page becomes
 * active, or hides them at once when it stops being active. Set index before calling bind, because
 * the filter reads it at that moment.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.section.CarouselPageListener
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The overlays that a storyboard item's customizations place over one of its pages (texts and
 * images, each aligned in the page and kept off its edges by its insets, in dp). [index] is the
 * page: only the overlays that target it are shown. They fade in when the page becomes the active
 * carousel page.
 */
class StoryboardOverlayView(context: Context) : FrameLayout(context), CarouselPageListener {

    /** The page of a multi-page item whose overlays are shown. */
    var index: Int = 0

    /**
     * Pixels per dp, used to turn every dp value of an overlay into pixels.
     */
    private val density = resources.displayMetrics.density

    fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        // Drops the overlays of the last bind, so a rebound view only shows this item's.
        removeAllViews()
        item.overlayCustomizations
            ?.filter { it.targetMultipageIndex == index }
            ?.forEach { addView(createOverlayView(it), layoutParamsFor(it)) }
        // Starts hidden; nothing shows until setCarouselPageActive(true).
        alpha = 0f
    }

    override fun setCarouselPageActive(pageActive: Boolean) {
        // Cancels a fade that is still running, so a page set back to 0 is not brought to full
        // opacity by the old animation.
        animate().cancel()
        if (pageActive) {
            animate().alpha(1f).setDuration(FADE_MILLIS).start()
        } else {
            alpha = 0f
        }
    }

    private fun createOverlayView(overlay: OverlayCustomizations): View {
        // An overlay with an image becomes an image view and its text is not shown; only an
        // overlay without an image becomes a text view.
        val view: View = if (overlay.image != null) {
            ImageView(context).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                // A maximum of 0 or less sets no limit; 120 dp at density 2.0 caps the width at
                // 240 px.
                if (overlay.imageMaxWidth > 0) maxWidth = (overlay.imageMaxWidth * density).toInt()
                if (overlay.imageMaxHeight > 0) maxHeight = (overlay.imageMaxHeight * density).toInt()
                ImageLoader.with(context).load(overlay.image).into(this)
            }
        } else {
            TextView(context).apply {
                text = overlay.text
                setTextColor(Color.WHITE)
                setShadowLayer(4f, 0f, 1f, Color.BLACK)
                if (overlay.fontSize > 0) setTextSize(TypedValue.COMPLEX_UNIT_SP, overlay.fontSize.toFloat())
                if (overlay.lineHeightMultiple > 0) setLineSpacing(0f, overlay.lineHeightMultiple.toFloat())
                // Any fontWeight other than bold, in any letter case, is drawn normal; any
                // fontType other than serif falls back to sans serif.
                val bold = overlay.fontWeight.equals("bold", ignoreCase = true)
                val family = if (overlay.fontType.equals("serif", ignoreCase = true)) Typeface.SERIF else Typeface.SANS_SERIF
                typeface = Typeface.create(family, if (bold) Typeface.BOLD else Typeface.NORMAL)
                gravity = horizontalGravity(overlay.horizontalAlignment)
            }
        }
        overlay.clickOutURL?.let { url ->
            view.setOnClickListener {
                // Only opens the link when something can handle it.
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .takeIf { it.resolveActivity(context.packageManager) != null }
                    ?.let { context.startActivity(it) }
            }
        }
        return view
    }

    private fun layoutParamsFor(overlay: OverlayCustomizations): LayoutParams =
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            horizontalGravity(overlay.horizontalAlignment) or verticalGravity(overlay.verticalAlignment)).apply {
            // Insets are dp, truncated to whole pixels: 16 at density 2.625 gives 42, and 10 at
            // 1.5 gives 15.
            leftMargin = (overlay.leftInset * density).toInt()
            topMargin = (overlay.topInset * density).toInt()
            rightMargin = (overlay.rightInset * density).toInt()
            bottomMargin = (overlay.bottomInset * density).toInt()
        }

    /**
     * Matches regardless of case: Right gives END, and null or an unknown value centres the view.
     */
    private fun horizontalGravity(alignment: String?): Int = when (alignment?.lowercase()) {
        "left", "start" -> Gravity.START
        "right", "end" -> Gravity.END
        else -> Gravity.CENTER_HORIZONTAL
    }

    private fun verticalGravity(alignment: String?): Int = when (alignment?.lowercase()) {
        "top" -> Gravity.TOP
        "bottom" -> Gravity.BOTTOM
        else -> Gravity.CENTER_VERTICAL
    }

    private companion object {
        const val FADE_MILLIS = 300L
    }
}
