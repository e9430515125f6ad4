/*
 * A text view that draws itself as the pinned tag. The constructor fixes the text, size, icon and
 * spacing. setTabletColorScheme recolors both text and icon, and can be called again whenever the
 * view moves between the normal and tablet layouts.
 */
package com.flipboard.ui.core.tag

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import flipboard.core.R

/**
 * The "pinned to top" tag shown on an item that its magazine's owner pinned: a pin icon and the
 * label, in the brand color, or in white on the tablet layout's dark attribution bar.
 */
class PinnedItemTag @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle) {

    init {
        gravity = Gravity.CENTER_VERTICAL
        setText(R.string.item_pin_message_success)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        // The gap between icon and label is half the spacing_8 dimension, rounded down by integer
        // division.
        compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.spacing_8) / 2
        setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_blnc_pinned_filled, 0, 0, 0)
        // Runs after the icon is set because the tint only reaches drawables already attached;
        // called earlier, the icon would stay untinted.
        setTabletColorScheme(false)
    }

    /** White text and icon for the tablet's attribution over images; the brand color otherwise. */
    fun setTabletColorScheme(tablet: Boolean) {
        val color = ContextCompat.getColor(context, if (tablet) R.color.white else R.color.brand_red)
        setTextColor(color)
        // mutate keeps the tint from changing the same icon wherever else it is shown;
        // filterNotNull skips the sides with no drawable.
        compoundDrawablesRelative.filterNotNull().forEach { it.mutate().setTint(color) }
    }
}
