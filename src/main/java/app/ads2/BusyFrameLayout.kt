package app.ads2

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import flipboard.core.AppResources
import flipboard.gui.FLBusyView
import app.math.ColorUtils

class BusyFrameLayout(context: Context) : FrameLayout(context) {
    init {
        // A FrameLayout that contains a centered FLBusyView
        // Add FLBusyView: LayoutParams param with desired size, gravity, and add it to the FrameLayout
        val actualBusyView = FLBusyView(context)
        // Square size taken from the toolbar busy view dimension, centered in the frame.
        val size = actualBusyView.resources.getDimensionPixelSize(AppResources.dimen.fltoolbar_busyview_size)
        actualBusyView.layoutParams = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
        // Tints the indeterminate spinner with the brand color instead of its default.
        actualBusyView.indeterminateDrawable.colorFilter = ColorUtils.createColorFilter(actualBusyView.context, AppResources.color.brand_red)
        addView(actualBusyView)
    }
}
