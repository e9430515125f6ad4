package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import flipboard.core.R
import androidx.core.text.HtmlCompat

/**
 * Cover page shown on first launch, with a title whose first span is underlined.
 */
class FirstLaunchCoverView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val continueButton: IconButton by bindView(R.id.first_launch_get_started_button)

    init {
        inflate(context, R.layout.first_launch_cover_brand, this)

        val titleView: FLPartialUnderlineTextView = findViewById(R.id.first_launch_cover_title)
        val descriptionString = context.getString(R.string.first_launch_cover_title_discover_and_share)
        // The title string holds markup that is parsed into a Spanned; the text view gets only the
        // plain text, and the span positions are used for the underline.
        val description = HtmlCompat.fromHtml(descriptionString, 0, null, null)
        titleView.text = description.toString()
        // Underline the range covered by the first markup span, if any
        val bold = description.getSpans(0, descriptionString.length, Any::class.java)
        if (bold.isNotEmpty()) {
            val boldStart = description.getSpanStart(bold[0])
            val boldEnd = description.getSpanEnd(bold[0])
            // A span missing from the text reports -1; the underline bounds stay untouched then.
            if (boldStart != -1 && boldEnd != -1) {
                titleView.underlineLowerBound = boldStart
                titleView.underlineUpperBound = boldEnd
            }
        }
    }
}
