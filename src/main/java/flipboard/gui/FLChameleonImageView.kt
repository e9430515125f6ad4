/*
 * Tints its image with a color filter chosen by its checked and pressed drawable state. Default,
 * pressed, checked and checked-pressed colors come from XML attributes or the setters.
 * updateColorStateList builds a ColorStateList from them, deriving any missing pressed color with
 * ColorUtils.adjustColor at 0.67. drawableStateChanged then applies the color that matches the
 * current state. In single-state mode only the default color is applied, once, and state changes
 * are ignored; with no default color, all tinting is cleared.
 */
package flipboard.gui

import app.feed.text.UiUtils
import app.math.ColorUtils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import flipboard.core.R
import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView with colors that can adjust to its pressed and checked state.
 *
 * Use xml attributes flipboard:defaultColor for the default state, flipboard:pressedColor for pressed state.
 * checked state check with isChecked
 */
open class FLChameleonImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs), Checkable {

    override fun isChecked(): Boolean {
        return checked
    }
    private var singleState: Boolean = false
    private var checked: Boolean = false

    private var colorStateList: ColorStateList? = null
    /**
     * These flags tell updateColorStateList which colors were set and which it must derive.
     */
    private var hasDefaultColor: Boolean = false
    private var hasPressedColor: Boolean = false
    private var hasCheckedPressedColor: Boolean = false
    private var defaultColor = Color.GRAY
    private var pressedColor = Color.DKGRAY
    private var checkedColor = Color.GRAY
    private var checkedPressedColor = Color.DKGRAY

    /**
     * Runs after the property initializers above, so attribute values replace the gray defaults.
     */
    init {
        readStyledAttributes(context, attrs)
        updateColorStateList()
    }

    private fun updateColorStateList() {
        // With no default color, any earlier tint and state list is dropped.
        if (!hasDefaultColor) {
            clearResetColorStates()
            return
        }

        // Sets the filter directly and leaves colorStateList unchanged; drawableStateChanged skips
        // single-state views.
        if (singleState) {
            setColorFilter(ColorUtils.toColorFilter(defaultColor))
            return
        }


        // A derived color is flagged as set, so later rebuilds keep it until a setter clears the
        // flag.
        if (!hasPressedColor) {
            this.pressedColor = ColorUtils.adjustColor(defaultColor, 0.67f)
            hasPressedColor = true
        }

        if (!hasCheckedPressedColor) {
            this.checkedPressedColor = ColorUtils.adjustColor(this.checkedColor, 0.67f)
            hasCheckedPressedColor = true
        }

        // ColorStateList uses the first entry that matches, so checked+pressed must come before
        // checked and pressed, and the empty set catches every other state.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked, android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf()
        )

        val colors = intArrayOf(checkedPressedColor, checkedColor, pressedColor, defaultColor)

        this.colorStateList = ColorStateList(states, colors)
        // Triggers drawableStateChanged so the new list takes effect at once.
        refreshDrawableState()
    }

    private fun readStyledAttributes(context: Context, attrs: AttributeSet?) {
        attrs?.run {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLChameleonImageView, 0, 0)
            singleState = typedArray.getBoolean(R.styleable.FLChameleonImageView_singleState, false)
            if (typedArray.hasValue(R.styleable.FLChameleonImageView_defaultColor)) {
                defaultColor = typedArray.getColor(R.styleable.FLChameleonImageView_defaultColor, defaultColor)
                hasDefaultColor = true
            }

            if (typedArray.hasValue(R.styleable.FLChameleonImageView_pressedColor)) {
                pressedColor = typedArray.getColor(R.styleable.FLChameleonImageView_pressedColor, pressedColor)
                hasPressedColor = true
            }

            // Set with or without the attribute, falling back to the default color (from XML or
            // gray), so it needs no flag.
            checkedColor = typedArray.getColor(R.styleable.FLChameleonImageView_checkedColor, defaultColor)

            if (typedArray.hasValue(R.styleable.FLChameleonImageView_checkedPressedColor)) {
                checkedPressedColor = typedArray.getColor(R.styleable.FLChameleonImageView_checkedPressedColor, checkedPressedColor)
                hasCheckedPressedColor = true
            }
            typedArray.recycle()
        }
    }

    /**
     * Also clears every has flag, so tinting only returns once a setter supplies a default color.
     */
    fun clearResetColorStates() {
        colorStateList = null
        hasDefaultColor = false
        hasPressedColor = false
        hasCheckedPressedColor = false
        clearColorFilter()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()

        val colorStateList = this.colorStateList

        if (!singleState && colorStateList != null) {
            // defaultColor is the fallback for an unmatched state, though the empty entry matches
            // any state.
            setColorFilter(ColorUtils.toColorFilter(colorStateList.getColorForState(drawableState, defaultColor)))
        }
    }

    /**
     * Sets the color to use in the default and checked states, and the color to use in the pressed
     * and checked pressed states
     *
     * @param defaultColor normal color state
     * @param pressedColor pressed color state
     */
    fun setDefaultAndPressedColors(defaultColor: Int, pressedColor: Int) {
        // The checked states copy the unchecked ones, so checking the view leaves its tint
        // unchanged.
        this.defaultColor = defaultColor
        hasDefaultColor = true
        checkedColor = defaultColor
        this.pressedColor = pressedColor
        hasPressedColor = true
        checkedPressedColor = pressedColor
        hasCheckedPressedColor = true
        updateColorStateList()
    }

    /**
     * Sets the color to use for the default state and the checked state
     */
    fun setDefaultAndCheckedColors(defaultColor: Int, checkedColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true

        this.checkedColor = checkedColor
        // Clearing these makes updateColorStateList derive both pressed colors from the new
        // default and checked colors.
        hasPressedColor = false
        hasCheckedPressedColor = false
        updateColorStateList()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks for one extra slot so state_checked can be merged below; mergeDrawableStates needs
        // free room in the array.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked()) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE)
        }
        return drawableState
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        refreshDrawableState()
    }

    fun setDefaultColor(defaultColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        // The checked color follows the default, and both pressed colors are derived again,
        // replacing any that were set explicitly.
        this.checkedColor = defaultColor
        this.hasPressedColor = false
        this.hasCheckedPressedColor = false
        updateColorStateList()
    }

    fun setDefaultColorResource(defaultColorResId: Int) {
        setDefaultColor(UiUtils.getColorRes(context, defaultColorResId))
    }

    override fun toggle() {
        // Goes through setChecked so the drawable state, and with it the tint, is refreshed.
        setChecked(!checked)
    }

    companion object {
        private val CHECKED_STATE = intArrayOf(android.R.attr.state_checked)
    }
}
