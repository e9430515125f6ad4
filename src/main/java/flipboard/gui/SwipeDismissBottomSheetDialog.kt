/*
 * Bottom sheet dialog that keeps its swipe-to-hide setting apart from cancelability, so
 * setCancelable cannot override what setSwipeDismissable chose.
 */
package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.core.R

class SwipeDismissBottomSheetDialog(context: Context, theme: Int = R.style.BottomSheetTheme) :
        BottomSheetDialog(context, theme) {

    private var swipeDismissable: Boolean = true

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        // The base call sets hideable from cancelable; this line puts back the stored choice.
        behavior.setHideable(swipeDismissable)
    }

    fun setSwipeDismissable(dismissable: Boolean) {
        swipeDismissable = dismissable
        behavior.setHideable(dismissable)
    }
}
