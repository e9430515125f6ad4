/*
 * Drives a view's y position from a bottom sheet's slide progress.
 */
package flipboard.gui.board

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Moves [view] vertically along with the bottom sheet while it slides.
 */
class BottomSheetSlideCallback internal constructor(private val view: View, private val baseY: Int, private val offset: Int, private val range: Int) : BottomSheetBehavior.BottomSheetCallback() {
    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        // At offset 1 the view sits at baseY - offset, and at 0 it sits range pixels higher. For
        // example, 500, 20 and 100 at offset 0.5 give 430. Negative offsets clamp to the 0
        // position.
        view.y = baseY - offset - range * (1f - slideOffset).coerceIn(0f, 1f)
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {}

}
