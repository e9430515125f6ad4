/*
 * Builds a Home editing row in code, with no layout file. It is a horizontal LinearLayout with six
 * children added left to right. The children are public so that whoever binds the row can set
 * images, text and listeners. This class sets only fixed styling and sizes, given in dp and
 * converted with the screen density.
 */
package ads.reporting

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.feed.text.UiUtils
import flipboard.core.R

/**
 * One row of the Home editing sheet: a button to take the section off Home (or put it back), its
 * image, its title with a personalize mark, a personalize button and the handle to drag it by.
 */
class FavoritesReorderItemView(context: Context) : LinearLayout(context) {
    /**
     * 8dp in pixels. The property initializers below read this value (personalizeButton's padding
     * uses it), so it must stay declared above them, or they would see 0.
     */
    private val spacing = dp(8f)

    val removeButton: ImageView = ImageView(context)
    val itemImageView: ImageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    val titleTextView: TextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        typeface = Typeface.DEFAULT_BOLD
        maxLines = 1
        setTextColor(UiUtils.getThemeColor(context, R.attr.textPrimary))
    }
    val titleIconView: ImageView = ImageView(context).apply { setImageResource(R.drawable.ic_personalize) }
    val personalizeButton: TextView = TextView(context).apply {
        setText(R.string.edit_button)
        setTextColor(UiUtils.getColorRes(context, R.color.brand_red))
        setPadding(spacing, spacing, spacing, spacing)
    }
    val reorderHandleView: TextView = TextView(context).apply {
        // Three bars, the usual drag handle.
        text = "\u2261"
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        gravity = Gravity.CENTER
        setTextColor(UiUtils.getThemeColor(context, R.attr.textTertiary))
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(spacing, 0, spacing, 0)
        // One 40dp square size, shared by the remove button and the drag handle at the two ends of
        // the row.
        val button = dp(40f)
        addView(removeButton, LayoutParams(button, button))
        addView(itemImageView, LayoutParams(dp(48f), dp(48f)).apply { setMargins(spacing, 0, spacing, 0) })
        // Width 0 with weight 1 gives the title whatever width the fixed-size views leave. A long
        // title therefore stays on its one line inside that space instead of pushing the buttons
        // out.
        addView(titleTextView, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The personalize mark sits half a spacing after the title and a full spacing before the
        // button.
        addView(titleIconView, LayoutParams(dp(16f), dp(16f)).apply { setMargins(spacing / 2, 0, spacing, 0) })
        addView(personalizeButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(reorderHandleView, LayoutParams(button, button))
    }

    /**
     * toInt truncates. For example, at density 1.33, 8dp is 10.64 and becomes 10 pixels.
     */
    private fun dp(value: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
}
