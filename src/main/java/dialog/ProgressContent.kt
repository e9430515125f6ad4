/*
 * Builds in code the horizontal row that both progress dialogs show: a spinner, then a message
 * that fills the remaining width. Spacing is given in dp and turned into pixels for the current
 * screen.
 */
package dialog

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.roundToInt

/** The row shown by the progress dialogs: a spinner followed by the message. */
internal class ProgressContent(context: Context) {

    val progressBar = ProgressBar(context)

    val messageView = TextView(context)

    val root = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 24 dp of padding on every side; at density 2.0 that is 48 px.
        val padding = dp(context, 24f)
        setPadding(padding, padding, padding, padding)
        addView(progressBar)
        // Zero width with weight 1 lets the message take all the width the spinner leaves, and
        // long text wraps there.
        addView(messageView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(context, 16f)
        })
    }

    /**
     * Rounds to the nearest pixel, so 16 dp at density 1.5 gives 24 px.
     */
    private fun dp(context: Context, value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).roundToInt()
}
