/*
 * A text view that shows a lock icon and a hint popover, either when tapped or once automatically
 * through showAutoHint. Its size and colours are applied only by the useSmallVariant and isOverlay
 * setters, so callers must assign them. Both ways of showing the hint go through showHint.
 * showHint first writes false to "pref_key_auto_show_paywall_indicator_hint", so once any hint has
 * been shown, showAutoHint does nothing from then on.
 */
package flipboard.gui.component

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import flipboard.core.R
import flipboard.gui.Popover
import flipboard.service.SettingsPreferences
import flipboard.toolbox.usage.UsageEvent
import app.feed.text.UiUtils

/**
 * AppCompatTextView is used as the base view as it stands; this class adds the lock icon, the size variants, the
 * overlay colouring and a tap-to-show hint popover.
 */
class PaywallIndicatorView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    /**
     * The four dimensions are resolved lazily on first read, which happens in the useSmallVariant
     * setter.
     */
    private val iconSizeRegular: Int by lazy { this.context.resources.getDimensionPixelSize(R.dimen.paywall_indicator_icon_size) }
    private val iconSizeSmall: Int by lazy { this.context.resources.getDimensionPixelSize(R.dimen.paywall_indicator_icon_size_small) }
    private val textSizeRegular: Float by lazy { this.context.resources.getDimension(R.dimen.paywall_indicator_text_size) }
    private val textSizeSmall: Float by lazy { this.context.resources.getDimension(R.dimen.paywall_indicator_text_size_small) }
    /**
     * A property initializer does not run its setter, so the view has no lock icon and keeps its
     * XML text size until this property is assigned at least once.
     */
    var useSmallVariant: Boolean = false
        set(value) {
            field = value
            val icon = UiUtils.getDrawableNonNull(context, R.drawable.ic_paywall_lock)
            val size = if (value) iconSizeSmall else iconSizeRegular
            // Bounds must be set by hand: setCompoundDrawablesRelative draws the drawable with the
            // bounds it already has.
            icon.setBounds(0, 0, size, size)
            setCompoundDrawablesRelative(icon, null, null, null)
            // getDimension already returns pixels, so the size is passed in PX units to avoid a
            // second sp or dp scaling.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, if (value) textSizeSmall else textSizeRegular)
        }

    /**
     * As with useSmallVariant, the colours are applied only on assignment. The lock icon is tinted
     * with the same colour as the text.
     */
    var isOverlay: Boolean = false
        set(value) {
            field = value
            val textColor = if (value) UiUtils.getColorRes(context, R.color.white) else UiUtils.themeColor(context, R.attr.textPrimary)
            setTextColor(textColor)
            TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(textColor))
            val backgroundColor = if (value) UiUtils.getColorRes(context, R.color.gray_dark) else UiUtils.themeColor(context, R.attr.surfaceTertiary)
            // The background tint shows only if the view has a background drawable from its layout
            // or style.
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(backgroundColor))
        }

    companion object {}

    init {
        setOnClickListener(::onClick)
    }

    private fun onClick(view: View) {
        showHint(shownAutomatically = false)
    }

    /**
     * Clearing the preference before showing means that a manual tap also stops any later
     * automatic hint.
     */
    private fun showHint(shownAutomatically: Boolean) {
        val pref = SettingsPreferences.settingsPreferences
        with (pref.edit()) {
            putBoolean("pref_key_auto_show_paywall_indicator_hint", false)
            apply()
        }
        val popover = Popover(
            context,
            this,
            Popover.Orientation.VERTICAL,
            hintText = R.string.paywall_indicator_button_hint_text,
            closeText = R.string.hint_dismiss,
            useHintStyle = true
        )
        // An automatic popover is neither interactive nor dismissed by outside touches; a tapped
        // one is both. Only taps log a usage event.
        popover.interactive = !shownAutomatically
        popover.isOutsideTouchable = !shownAutomatically
        popover.show()
        if (!shownAutomatically) {
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.paywall_indicator)
            }.submit()
        }
    }

    fun showAutoHint() {
        // The hint needs the view to be visible and the flag to be unset or true; a missing key
        // counts as true.
        if (visibility == View.VISIBLE) {
            val pref = SettingsPreferences.settingsPreferences
            if (pref.getBoolean("pref_key_auto_show_paywall_indicator_hint", true)) {
                showHint(shownAutomatically = true)
            }
        }
    }
}
