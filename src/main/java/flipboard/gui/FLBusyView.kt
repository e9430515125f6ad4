/*
 * A ProgressBar in the platform spinner style whose scale runs 0 to 100, so a download fraction
 * maps to a percentage. setProgressPercent switches between indeterminate spinning and a set
 * value.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The app's loading spinner: a ProgressBar in the platform's spinner style that can also show
 * how far a download has come.
 */
class FLBusyView : ProgressBar {

    /**
     * Both short constructors apply the platform's progressBarStyle theme attribute.
     */
    constructor(context: Context) : super(context, null, android.R.attr.progressBarStyle)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, android.R.attr.progressBarStyle)

    /**
     * The third argument is a style resource, such as android.R.style.Widget_Holo_Light_ProgressBar_Large.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, 0, defStyle)

    init {
        max = PERCENT_MAX
    }

    /**
     * Shows the view for a download that is [percent] (0 to 1) done. Until some progress is known
     * (0 or less) it spins indeterminately.
     */
    fun setProgressPercent(percent: Float) {
        // Every call makes the view visible, even one that only spins.
        visibility = VISIBLE
        if (percent <= 0f) {
            isIndeterminate = true
        } else {
            isIndeterminate = false
            // Fractions above 1 are capped, and toInt truncates: 0.425 shows 42, 1.3 shows 100 and
            // 0.999 shows 99.
            progress = (percent.coerceAtMost(1f) * PERCENT_MAX).toInt()
        }
    }

    private companion object {
        const val PERCENT_MAX = 100
    }
}
