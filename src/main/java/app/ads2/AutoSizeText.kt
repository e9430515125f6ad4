/*
 * Static helpers for attribution text views. fitText measures and shrinks a view's text size,
 * while fitsText only estimates with arithmetic. linkify and its two aliases wrap matching section
 * titles in spans, and those spans respond to taps only after enableSpans has installed the shared
 * touch listener on the view.
 */
package app.ads2

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.UpdateAppearance
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import flipboard.gui.section.SectionLauncher
import flipboard.model.Ad
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import kotlin.math.ceil

/**
 * Text sizing and linked text for attribution lines: shrinking text to fit, estimating whether a
 * title fits, and turning section names inside a text into links that open those sections.
 */
object AutoSizeText {

    /**
     * Shrinks the view's text size, one dp at a time, until [text] fits on one line in
     * [availableWidth] pixels (less the view's padding), but not below [minTextSize] pixels.
     */
    @JvmStatic
    fun fitText(textView: TextView, text: String, availableWidth: Int, minTextSize: Int, density: Float) {
        // Compound padding includes any compound drawables, so the text is fitted to the room left
        // beside them.
        val width = availableWidth - textView.compoundPaddingLeft - textView.compoundPaddingRight
        // A copy of the paint, so trying sizes never changes what the view draws.
        val paint = TextPaint(textView.paint)
        var textSize = textView.textSize
        // One step is one dp in pixels; a density of 0 or less falls back to a 1-pixel step.
        val step = if (density > 0f) density else 1f
        paint.textSize = textSize
        // Example: size 48px, density 3, minimum 40. It tries 45, then 42, then clamps 39 up to 40
        // and stops there even if the text still overflows. The size only shrinks, and a view
        // already at or below the minimum is left as it is.
        while (textSize > minTextSize && paint.measureText(text) > width) {
            textSize = maxOf(textSize - step, minTextSize.toFloat())
            paint.textSize = textSize
        }
        if (textSize != textView.textSize) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
    }

    /**
     * Estimates, without laying out, whether [textLength] characters fit in a box of [width] by
     * [height] pixels at [textSize] pixels with [leading] extra pixels between lines, and in at
     * most [maxLines] lines (0 or less for no limit). An average character is taken to be
     * textSize / [charWidthFactor] wide; 1.8 suits proportional Latin fonts.
     */
    @JvmStatic
    fun fitsText(charWidthFactor: Double, width: Int, height: Int, textLength: Int, maxLines: Int, textSize: Int, leading: Float): Boolean {
        // Empty text always fits; a zero width or zero size never does.
        if (textLength <= 0) return true
        if (width <= 0 || textSize <= 0) return false
        val charWidth = textSize / charWidthFactor
        // At least one character per line, so a box narrower than one character still gives a
        // finite line count.
        val charsPerLine = maxOf(1, (width / charWidth).toInt())
        val lines = ceil(textLength.toDouble() / charsPerLine).toInt()
        // Example: factor 1.8 and size 18 give 10px per character; width 200 gives 20 per line; 45
        // characters need 3 lines. maxLines 2 fails here, while maxLines 0 or 3 moves on to the
        // height check.
        if (maxLines in 1 until lines) return false
        // There is no leading after the last line: 3 lines of 18 with leading 4 need 62px.
        val textHeight = lines * textSize + (lines - 1) * leading
        return textHeight <= height
    }

    /**
     * Limits the view to [maxLines] lines, ending a longer text with an ellipsis.
     */
    @JvmStatic
    fun setMaxLines(textView: TextView, maxLines: Int) {
        textView.maxLines = maxLines
        textView.ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Lets the view's clickable spans take taps. Only a tap on a clickable span is consumed;
     * other touches go on to the view and its parents as before, so a tap beside a link still
     * opens the item that holds the text.
     */
    @SuppressLint("ClickableViewAccessibility")
    @JvmStatic
    fun enableSpans(textView: TextView) {
        // One shared listener serves all views, and it replaces any touch listener set earlier on
        // this view.
        textView.setOnTouchListener(SpanTouchListener)
    }

    /**
     * Makes each section link whose title appears in [text] a link that opens the section,
     * drawn in [linkColor], underlined if [underline], and in [typeface] if given. The opened
     * section records [referringAd] and [referringSection] as where it was reached from, and
     * [navFrom] as how. Returns the text unchanged when there is nothing to link.
     */
    @JvmStatic
    fun linkify(
        text: CharSequence?,
        sectionLinks: List<FeedSectionLink>?,
        referringSection: Section?,
        referringAd: Ad?,
        navFrom: String,
        linkColor: Int,
        underline: Boolean,
        typeface: Typeface?
    ): CharSequence? {
        if (text.isNullOrEmpty() || sectionLinks.isNullOrEmpty()) return text
        val plain = text.toString()
        val result = SpannableStringBuilder(text)
        var linked = false
        for (link in sectionLinks) {
            val title = link.title
            if (title.isNullOrEmpty()) continue
            // Only the first occurrence of each title is linked, and matching is case-sensitive;
            // two titles that overlap both get spans over the shared characters.
            val start = plain.indexOf(title)
            if (start < 0) continue
            val end = start + title.length
            // Exclusive bounds keep a span from growing when text is later inserted at its edges.
            result.setSpan(SectionClickSpan(link, referringSection, referringAd, navFrom, underline), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            result.setSpan(ColorSpan(linkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (typeface != null) {
                result.setSpan(TypefaceSpan(typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            linked = true
        }
        // The input comes back unchanged when no title was found, so callers get a spannable only
        // when something was linked.
        return if (linked) result else text
    }

    @JvmStatic
    fun createLinkedText(
        text: CharSequence?,
        sectionLinks: List<FeedSectionLink>?,
        referringSection: Section?,
        referringAd: Ad?,
        navFrom: String,
        linkColor: Int,
        underline: Boolean,
        typeface: Typeface?
    ): CharSequence? = linkify(text, sectionLinks, referringSection, referringAd, navFrom, linkColor, underline, typeface)

    @JvmStatic
    fun buildLinkedText(
        text: CharSequence?,
        sectionLinks: List<FeedSectionLink>?,
        referringSection: Section?,
        referringAd: Ad?,
        navFrom: String,
        linkColor: Int,
        underline: Boolean,
        typeface: Typeface?
    ): CharSequence? = linkify(text, sectionLinks, referringSection, referringAd, navFrom, linkColor, underline, typeface)

    /**
     * A text color that can be changed after the text is set; FLTextView recolors these when its
     * text color changes.
     */
    class ColorSpan(var color: Int) : CharacterStyle(), UpdateAppearance {
        override fun updateDrawState(textPaint: TextPaint) {
            textPaint.color = color
        }
    }

    /**
     * A tappable part of a text that keeps the text's look: no underline and no link color.
     */
    abstract class ClickSpan : ClickableSpan() {
        /**
         * Does not call super, which would apply the paint's link color and underline; only the
         * underline is turned off, so the color stays whatever the text had.
         */
        override fun updateDrawState(textPaint: TextPaint) {
            textPaint.isUnderlineText = false
        }
    }

    /**
     * A tappable part of a text drawn in its own color.
     */
    abstract class ColoredClickableSpan(private val color: Int) : ClickSpan() {
        /** The color the span's text is drawn in. */
        fun getColor(): Int = color

        override fun updateDrawState(textPaint: TextPaint) {
            // super turns the underline off first, and then the span's own color replaces the text
            // color.
            super.updateDrawState(textPaint)
            textPaint.color = color
        }
    }

    private class SectionClickSpan(
        private val link: FeedSectionLink,
        private val referringSection: Section?,
        private val referringAd: Ad?,
        private val navFrom: String,
        private val underline: Boolean
    ) : ClickSpan() {
        override fun onClick(widget: View) {
            // The launcher records the referring ad and section, and the activity is started from
            // the tapped view's context.
            SectionLauncher.fromFeedLinkWithReferrer(link, referringAd, referringSection).startSectionActivity(widget.context, navFrom)
        }

        override fun updateDrawState(textPaint: TextPaint) {
            super.updateDrawState(textPaint)
            // Set after super, so it overrides the underline that super removed; the color is left
            // to the ColorSpan that linkify adds.
            textPaint.isUnderlineText = underline
        }
    }

    /**
     * Hands taps on clickable spans to the span and lets every other touch through.
     */
    private object SpanTouchListener : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // Returning false lets the touch go on as if no listener were set, so views that are
            // not spanned text views, or that have no layout yet, never get span taps.
            val textView = view as? TextView ?: return false
            val text = textView.text as? Spanned ?: return false
            val layout: Layout = textView.layout ?: return false
            val action = event.actionMasked
            // Only down and up are examined; moves and cancels pass straight through.
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) return false

            val x = event.x.toInt() - textView.totalPaddingLeft + textView.scrollX
            val y = event.y.toInt() - textView.totalPaddingTop + textView.scrollY
            val line = layout.getLineForVertical(y)
            // Without this check, a tap to the right of a short line would map to its last
            // character and could hit a link there.
            if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return false
            val offset = layout.getOffsetForHorizontal(line, x.toFloat())
            // An empty range at the offset finds the spans covering that character; only the first
            // one found is used.
            val span = text.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull() ?: return false
            // The down over a span is consumed so that the up also arrives here; the click fires
            // on the up alone.
            if (action == MotionEvent.ACTION_UP) {
                span.onClick(textView)
            }
            return true
        }
    }
}
